/*
 * Registration front for two subscriber registries: handlers for the current method type go to
 * one, deprecated compat handlers to the other. The registries are supplied by the caller, and
 * this class only forwards register calls without dispatching anything itself.
 */
package com.youzan.jsbridge;

import androidx.annotation.NonNull;

import com.youzan.jsbridge.c.SubscriberRegistry;
import com.youzan.jsbridge.f.JsMethodCompatHandler;
import com.youzan.jsbridge.f.JsMethodHandler;
import com.youzan.jsbridge.method.JsMethod;
import com.youzan.jsbridge.method.JsMethodCompat;

public final class JsBridgeRegistry {
    private SubscriberRegistry<JsMethod> jsMethodRegistry;
    private SubscriberRegistry<JsMethodCompat> jsMethodCompatRegistry;

    public JsBridgeRegistry(SubscriberRegistry<JsMethod> jsMethodRegistry,
            SubscriberRegistry<JsMethodCompat> jsMethodCompatRegistry) {
        this.jsMethodRegistry = jsMethodRegistry;
        this.jsMethodCompatRegistry = jsMethodCompatRegistry;
    }

    /**
     * A handler whose subscribe name is already taken replaces the earlier one after a warning.
     */
    public void register(@NonNull final JsMethodHandler handler) {
        this.jsMethodRegistry.register(handler);
    }

    @Deprecated
    public void registerCompat(@NonNull final JsMethodCompatHandler handler) {
        this.jsMethodCompatRegistry.register(handler);
    }
}
