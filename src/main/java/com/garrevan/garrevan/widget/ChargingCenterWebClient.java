package com.garrevan.garrevan.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.just.agentweb.MiddlewareWebClientBase;

/**
 * First web client of the charging-centre page. The page pays top-ups through the WeChat and
 * Alipay cashiers, which hand over to their apps with weixin:// and alipays:// links; those open
 * the app here (the page's own client lets no other app open). Everything else goes on to the
 * page's client.
 */
public class ChargingCenterWebClient extends MiddlewareWebClientBase {

    private final Activity activity;

    public ChargingCenterWebClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Covers the request-based callback used from API 24 on.
        if (openPayApp(request.getUrl().toString())) {
            return true;
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Covers the string-based callback of older Android versions.
        if (openPayApp(url)) {
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    private boolean openPayApp(String url) {
        if (url == null || !(url.startsWith("weixin://") || url.startsWith("alipays://")
                || url.startsWith("alipay://"))) {
            return false;
        }
        try {
            // ACTION_VIEW on the link lets the system pick the app that registered the scheme.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // the pay app is not installed: the cashier page stays and offers its other ways
        }
        // Returned even when no app took the link, so the WebView never tries to load a scheme it
        // cannot show.
        return true;
    }
}
