/*
 * Keeps subscribers keyed by the name each returns from subscribe, and routes an incoming method
 * to the one with a matching name, while subclasses decide in onDispatch how the call is
 * delivered. A subscriber must be registered before dispatch for its call to be handled.
 */
package com.youzan.jsbridge.c;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.youzan.jsbridge.f.JsSubscriber;
import com.youzan.jsbridge.g.Logger;
import com.youzan.jsbridge.method.JsMethodBase;

import java.util.HashMap;
import java.util.Map;

public abstract class SubscriberRegistry<T extends JsMethodBase> {
  protected Map<String, JsSubscriber<T>> subscribers;

  public SubscriberRegistry() {
    subscribers = new HashMap<>();
  }

  /**
   * Returns true only when a subscriber was found and handed the method; an empty, null or unknown
   * name returns false without calling onDispatch.
   */
  public final boolean dispatch(@NonNull final T jsMethod) {
    final String name = jsMethod.getName();
    if (TextUtils.isEmpty(name)) {
      return false;
    }
    final JsSubscriber<T> subscriber = subscribers.get(name);
    if (subscriber != null) {
      onDispatch(jsMethod, subscriber);
      return true;
    }
    return false;
  }

  public abstract void onDispatch(@NonNull final T jsMethod, @NonNull final JsSubscriber<T> subscriber);

  public final void register(@NonNull JsSubscriber<T> subscriber) {
    // A duplicate name is logged as a warning but still overwrites the previous subscriber;
    // subscribe() is called up to three times here, so its value must not change between calls.
    if (subscribers.get(subscriber.subscribe()) != null) {
      Logger.logWarn("Subscriber named " + subscriber.subscribe() + " has already existed.");
    }
    subscribers.put(subscriber.subscribe(), subscriber);
  }
}
