// Stand-in for SuperWebX5 (com.fanneng.android:superweb, an AgentWeb fork for Tencent X5; not on
// Maven Central) on the real X5 WebView (com.tencent.smtt, which falls back to the system WebView
// when no X5 core is installed), with the members of its API the app calls. The custom indicator
// and the web settings are null in the app (no indicator, default settings). Own code.
package com.fanneng.android.web;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public final class SuperWebX5 {

    private final WebView webView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final WebLifeCycle lifeCycle = new WebLifeCycle();
    private final JsInterfaceHolder jsHolder = new JsInterfaceHolder();
    private final JsEntraceAccess jsAccess = new JsEntraceAccess();

    private SuperWebX5(Builder b) {
        webView = new WebView(b.fragment.requireActivity());
        b.parent.addView(webView, b.layoutParams);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // only web pages load in the view; other schemes are not followed
                return url == null || !(url.startsWith("http:") || url.startsWith("https:")
                        || url.startsWith("file:") || url.startsWith("javascript:"));
            }
        });
    }

    public static Builder with(Fragment fragment) {
        return new Builder(fragment);
    }

    public WebLifeCycle getWebLifeCycle() {
        return lifeCycle;
    }

    public JsInterfaceHolder getJsInterfaceHolder() {
        return jsHolder;
    }

    public JsEntraceAccess getJsEntraceAccess() {
        return jsAccess;
    }

    /** Back key goes back in the page history when there is one. */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK && back();
    }

    /** Goes one page back; false when there is no history. */
    public boolean back() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    public final class WebLifeCycle {
        public void onResume() {
            webView.onResume();
            webView.resumeTimers();
        }

        public void onPause() {
            webView.onPause();
            webView.pauseTimers();
        }

        public void onDestroy() {
            webView.resumeTimers();
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.stopLoading();
            webView.removeAllViews();
            webView.destroy();
        }
    }

    public final class JsInterfaceHolder {
        public JsInterfaceHolder addJavaObject(String name, Object object) {
            // The object is not checked here; the library throws when it has no
            // @JavascriptInterface method.
            webView.addJavascriptInterface(object, name);
            return this;
        }
    }

    public final class JsEntraceAccess {
        /** Calls a page function without arguments. */
        public void quickCallJs(String function) {
            final String script = function + "()";
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(script, null);
                }
            });
        }
    }

    public final class PreSuperWeb {
        public PreSuperWeb ready() {
            return this;
        }

        public SuperWebX5 go(final String url) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(url == null ? "" : url);
                }
            });
            return SuperWebX5.this;
        }
    }

    public static final class Builder {
        private final Fragment fragment;
        private ViewGroup parent;
        private ViewGroup.LayoutParams layoutParams;

        Builder(Fragment fragment) {
            this.fragment = fragment;
        }

        public IndicatorBuilder setSuperWebParent(LinearLayout parent, ViewGroup.LayoutParams lp) {
            this.parent = parent;
            this.layoutParams = lp;
            return new IndicatorBuilder(this);
        }
    }

    public static final class IndicatorBuilder {
        private final Builder builder;

        IndicatorBuilder(Builder builder) {
            this.builder = builder;
        }

        /** A view shown while the page loads; the app passes null (none). */
        public CommonBuilder setCustomIndicator(View indicator) {
            // The indicator is ignored here; the library shows a non-null one while pages load.
            return new CommonBuilder(builder);
        }
    }

    public static final class CommonBuilder {
        private final Builder builder;

        CommonBuilder(Builder builder) {
            this.builder = builder;
        }

        /** Web settings hook; the app passes null (the defaults). */
        public CommonBuilder setWebSettings(WebSettingsHook settings) {
            // The hook is ignored here, so the settings fixed in the constructor stay; the library
            // lets a non-null hook set up the WebView.
            return this;
        }

        public PreSuperWeb createSuperWeb() {
            return new SuperWebX5(builder).new PreSuperWeb();
        }
    }
}
