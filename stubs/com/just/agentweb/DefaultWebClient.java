// Stand-in for AgentWeb's DefaultWebClient (AgentWeb is not on Maven Central): the last client of
// the chain. http(s) pages load in the view; tel:, mailto:, sms: and geo: links open their apps;
// other schemes (app links, intent://) open another app only when OpenOtherPageWays allows it,
// and are swallowed when unknown URLs are intercepted. A main-frame load error shows the error
// page, a finished load without error hides it. Own code.
package com.just.agentweb;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URISyntaxException;

public class DefaultWebClient extends WebViewClient {

    public enum OpenOtherPageWays {
        DERECT, ASK, DISALLOW
    }

    private final Activity activity;
    private final OpenOtherPageWays openOtherPage;
    private final boolean interceptUnknownUrl;
    private final AgentWeb agentWeb;
    private boolean mainFrameError;

    DefaultWebClient(Activity activity, AgentWeb agentWeb, OpenOtherPageWays openOtherPage,
                     boolean interceptUnknownUrl) {
        this.activity = activity;
        this.agentWeb = agentWeb;
        this.openOtherPage = openOtherPage;
        this.interceptUnknownUrl = interceptUnknownUrl;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase();
        if (lower.startsWith("http:") || lower.startsWith("https:") || lower.startsWith("file:")
                || lower.startsWith("about:") || lower.startsWith("data:") || lower.startsWith("javascript:")) {
            return false;
        }
        if (lower.startsWith("tel:") || lower.startsWith("mailto:") || lower.startsWith("sms:")
                || lower.startsWith("geo:")) {
            Intent intent = new Intent(lower.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW,
                    Uri.parse(url));
            startSafely(intent);
            return true;
        }
        if (openOtherPage != OpenOtherPageWays.DISALLOW) {
            try {
                Intent intent = lower.startsWith("intent:")
                        ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                if (startSafely(intent)) {
                    return true;
                }
            } catch (URISyntaxException e) {
                // not a valid intent: treated as unknown below
            }
        }
        return interceptUnknownUrl;
    }

    private boolean startSafely(Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
        mainFrameError = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        mainFrameError = true;
        agentWeb.showErrorPage();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            mainFrameError = true;
            agentWeb.showErrorPage();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (!mainFrameError) {
            agentWeb.hideErrorPage();
        }
    }
}
