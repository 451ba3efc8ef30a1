/*
 * Adds a horizontal ProgressBar as a child of the WebView and keeps it tied to the page's load
 * progress. setWebChromeClient always installs a wrapping client that drives the bar. It forwards
 * to the given client only progress, title, JS alert, JS confirm and console message callbacks.
 * The constructor installs the wrapper with a null client, so the bar works even if no client is
 * ever set.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * A WebView with a thin progress bar along its top edge while a page loads. The chrome client set
 * on it is wrapped so the bar follows the load progress.
 */
public class ProgressWebView extends WebView {

    private final ProgressBar progressBar;

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setVisibility(GONE);
        // WebView's LayoutParams take width, height, x and y; the bar is pinned at (0, 0) and is 3
        // dp tall, for example 3 × 2.75 = 8.25, rounded to 8 px.
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT,
                Math.round(3 * getResources().getDisplayMetrics().density), 0, 0));
        // A null client still installs the wrapper, so progress updates reach the bar from the
        // start.
        setWebChromeClient(null);
    }

    @Override
    public void setWebChromeClient(final WebChromeClient client) {
        super.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar hides at 100 and shows again on the next load's first progress below
                // 100.
                progressBar.setVisibility(newProgress >= 100 ? GONE : VISIBLE);
                if (client != null) {
                    client.onProgressChanged(view, newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (client != null) {
                    client.onReceivedTitle(view, title);
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // With no client, false lets the WebView handle the dialog its default way.
                return client != null && client.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return client != null && client.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return client != null && client.onConsoleMessage(consoleMessage);
            }
        });
    }
}
