package com.garrevan.base.util;

import android.webkit.WebView;

import com.garrevan.base.domain.Device;

/**
 * WebView helpers shared by the web screens.
 */
public class WebViewUtil {

    /** Stops the page's timers and scripts while its screen is hidden. */
    public static void pause(WebView webView) {
        if (webView != null) {
            webView.onPause();
        }
    }

    public static void resume(WebView webView) {
        if (webView != null) {
            webView.onResume();
        }
    }

    /**
     * Has the device's panel page (re)read its device: calls the page's init(), which reads the
     * device through the page's "cloud" object. Pages without init() are left alone.
     */
    public static void loadDevicePage(Device device, WebView webView) {
        if (device != null && webView != null) {
            // A javascript: URL runs in the loaded page instead of navigating away. The typeof
            // guard keeps pages without init() from raising a script error. The device is only
            // checked for null; it is not passed to the page.
            webView.loadUrl("javascript:if(typeof init == 'function') { init() }");
        }
    }
}
