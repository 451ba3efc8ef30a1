// Stand-in for the Youzan SDK's systemweb.SystemWebSubscriber: a subscriber of compat JS calls made
// from a system WebView, named by subscribe().
package com.youzan.systemweb;

import android.webkit.WebView;

import com.youzan.jsbridge.method.JsMethodCompat;

public abstract class SystemWebSubscriber {
    public abstract void onCall(WebView webView, JsMethodCompat jsMethod, JsResponse jsResponse);

    public abstract String subscribe();
}
