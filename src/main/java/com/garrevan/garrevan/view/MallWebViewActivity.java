/*
 * Shows a mall web page, whose address comes from the "url" intent extra, in a progress web view
 * that takes the place of the base activity's web view. The view has JavaScript, DOM storage and
 * app cache turned on, and it exposes a pay bridge object to pages as "WebViewJavascriptBridge".
 * LoggingWebViewClient sends each link to one of three places: links on the starting url's host
 * stay in the view, other http/https links go to an outside activity, and other schemes are
 * dropped. The back button and the hardware back key walk the page history before they finish the
 * activity. On destroy, the cache, the history and every cookie are wiped before the view is
 * destroyed.
 */
package com.garrevan.garrevan.view;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanvovo.sdk.activity.MallActivity;

import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.WebViewUtil;
import com.garrevan.garrevan.logic.AccountHolder;
import com.garrevan.baseapp.R;
import com.garrevan.view.custom.ProgressWebView;

public class MallWebViewActivity extends MallActivity implements View.OnClickListener {
    /**
     * Set true in onResume and false in onPause, so it tells whether the activity is in the
     * foreground.
     */
    private boolean resumed = false;
    public ProgressWebView webView2;
    protected static String logTag = MallWebViewActivity.class.getSimpleName();
    private String loginToken;
    /**
     * The start page, and also the reference host that shouldOverrideUrlLoading matches links
     * against.
     */
    private String url;
    private ImageView closeImage;

    /**
     * Uses the process-wide CookieManager, so cookies of every web view in the app are removed,
     * not only this page's. From API 22, removeAllCookies runs asynchronously with no callback,
     * and flush then writes the result to storage. Older versions need CookieSyncManager started
     * around the removal and synced afterwards so the deletion is saved.
     */
    private void clearWebCache() {
        webView2.clearCache(true);
        webView2.clearHistory();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies( null );
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance( this);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Handles only the close image and finishes the activity at once; the back image has its own
     * listener.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.close_img) {
            finish();
        }

    }


@SuppressLint("SetJavaScriptEnabled")
@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mall_webview_activity_layout);
    Intent intent=getIntent();
    if (intent != null) {
        this.url = intent.getStringExtra("url");
    }
    TextView textTitle = findViewById(R.id.title);
    textTitle.setText(getString(R.string.tab_mall));
    // the SDK's own web view is discarded in favour of the progress web view
    sdkWebView.removeAllViews();
    sdkWebView.destroy();
    webView2 = findViewById(R.id.progressWebView);
    // Points the inherited webView field at the view that is actually shown, so both fields refer
    // to the same instance.
    webView = webView2;
    WebSettings settings = webView2.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    // An app-private directory; it becomes the app cache path below.
    String dir=getApplicationContext().getDir("database", MODE_PRIVATE).getPath();
    settings.setDatabaseEnabled(true);
    settings.setDomStorageEnabled(true);
    // 5 * 1024 * 1024 = 5,242,880 bytes of app cache.
    settings.setAppCacheMaxSize(5 * 1024 * 1024);
    settings.setAppCachePath(dir);
    settings.setAppCacheEnabled(true);
    // A fixed 100% zoom, so page text ignores the system font scale unless the block below lowers
    // it.
    settings.setTextZoom(100);
    webView2.setWebChromeClient(new WebChromeClient());
    webView2.addJavascriptInterface(new cn.lanvovo.sdk.pay.PayJsBridge(this), "WebViewJavascriptBridge");
    webView2.setWebViewClient(new LoggingWebViewClient());

    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
        try {
            float fontScale = Settings.System.getFloat(getContentResolver(), Settings.System.FONT_SCALE);
            LogUtil.logError(logTag, "fontScale=" + fontScale);
            // For example, a fontScale of 1.1 gives 95, 1.3 gives 90, and 1.0 or less keeps 100.
            if (fontScale > 1.0f && fontScale < 1.15) {
                settings.setTextZoom(95);
            } else if (fontScale >= 1.15) {
                settings.setTextZoom(90);
            }
        } catch (Settings.SettingNotFoundException e) {
            LogUtil.logMessage(logTag, e.getMessage());
        }
    }
    // A missing or empty extra leaves the view blank with nothing loaded.
    if (!TextUtils.isEmpty(url)) {
        webView2.loadUrl(url);
    }
    ImageButton backButton = findViewById(R.id.back_img);
    backButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (webView2.canGoBack()) {
                webView2.goBack();
            }else {
                finish();
            }
        }
    });
    closeImage= findViewById(R.id.close_img);
    closeImage.setOnClickListener(this);
}

    @Override
    protected void onDestroy() {
        // The null check and the reset to null keep a repeat call from touching a view that has
        // already been destroyed.
        super.onDestroy();
        if (webView2 != null) {
            clearWebCache();
            webView2.removeAllViews();
            webView2.destroy();
            webView2 = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With history, the key goes back one page and is consumed; otherwise the default handling
        // runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView2.canGoBack()) {
            webView2.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        webView2.clearFocus();
        WebViewUtil.pause(webView2);
    }

    @Override
    public void onResume() {
        super.onResume();
        WebViewUtil.resume(webView2);
        // A login token held from an earlier session is dropped once the account is logged out.
        if (!AccountHolder.isLoggedIn()) {
            loginToken = null;
        }
        resumed = true;
    }

    class LoggingWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LogUtil.logError(logTag, "OnPageFinished url: " + url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            LogUtil.logDebug(logTag, "onPageStarted url: " + url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            super.onReceivedError(view, request, error);
            LogUtil.logDebug(logTag, "onReceivedError error: " + error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.logDebug(logTag, "shouldOverrideUrlLoading url: " + url);
            // Only pages of the mall's own site load in this view, which carries the pay bridge; other
            // web pages open in the browser, other schemes not at all.
            Uri uri = Uri.parse(url);
            // Only http and https count as web links, and the scheme match ignores case.
            boolean web = "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
            // The null check on the host covers http or https URIs that carry no host; the host
            // comparison ignores case.
            if (web && uri.getHost() != null && uri.getHost().equalsIgnoreCase(Uri.parse(MallWebViewActivity.this.url).getHost())) {
                view.loadUrl(url);
            } else if (web) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    LogUtil.logMessage(logTag, e.getMessage());
                }
            }
            // Returning true for every link means the WebView never navigates by itself; same-host
            // pages load only through the explicit loadUrl above.
            return true;
        }
    }

}
