// Part of the SuperWebX5 stand-in (com.fanneng.android.web, not on Maven Central): the web settings
// hook the builder takes (obfuscated d_2); a(view) sets up the X5 view, null keeps the defaults.
package com.fanneng.android.web;

import com.tencent.smtt.sdk.WebView;

public interface d_2 {
    void a(WebView webView);
}
