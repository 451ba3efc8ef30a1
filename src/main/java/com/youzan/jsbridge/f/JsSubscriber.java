/*
 * Handler contract: subscribe names the method served, and onCall receives each matching call.
 */
package com.youzan.jsbridge.f;

import com.youzan.jsbridge.method.JsMethodBase;

public interface JsSubscriber<T extends JsMethodBase> {
  String subscribe();

  void onCall(final T jsMethod);
}
