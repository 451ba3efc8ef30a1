/*
 * Bridges a JavaScript call from a system WebView to a wrapped Event, which receives the call's
 * parameter string and the WebView's Context. subscribe reports the event's name so a registry can
 * key it, and auth events only ever receive one of two fixed login payloads.
 */
package com.youzan.androidsdk.event;

import android.text.TextUtils;
import android.webkit.WebView;

import com.youzan.jsbridge.method.JsMethodCompat;
import com.youzan.systemweb.JsResponse;
import com.youzan.systemweb.SystemWebSubscriber;

public class EventSubscriber extends SystemWebSubscriber {
    private Event event;

    public EventSubscriber(final Event event) {
        this.event = event;
    }

    @Override
    public void onCall(final WebView webView, final JsMethodCompat jsMethod, final JsResponse jsResponse) {
        if (event == null) {
            return;
        }

        String params = jsMethod.getParams();
        // Only the exact text {"need_login":false} passes through; {"need_login": false} with a
        // space, or any extra field, becomes need_login true.
        if (event instanceof AbsAuthEvent) {
            if (TextUtils.isEmpty(params) || params.trim().equals("{}")) {
                //如果参数为空或者没有need_login字段，统一保持需要登录
                params = "{\"need_login\":true}";
            } else if (!params.equals("{\"need_login\":false}")) {
                params = "{\"need_login\":true}";
            }
        }
        this.event.call(webView.getContext(), params);

    }

    @Override
    public String subscribe() {
        // A null event gives a null name.
        return event != null ? event.subscribe() : null;
    }
}
