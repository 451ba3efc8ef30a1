/*
 * Marks a subscriber of JsMethod calls; it adds no members beyond JsSubscriber.
 */
package com.youzan.jsbridge.f;

import com.youzan.jsbridge.method.JsMethod;

public interface JsMethodHandler extends JsSubscriber<JsMethod> {

}
