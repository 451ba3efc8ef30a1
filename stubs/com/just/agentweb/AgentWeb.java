// Stand-in for AgentWeb 4.x (com.just.agentweb, not on Maven Central), on Android's WebView, with
// the members of its API the app calls (builder, PreAgentWeb, web creator, JS interface holder,
// JS access and life cycle). Own code.
package com.just.agentweb;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.lang.reflect.Method;

public final class AgentWeb {

    public enum SecurityType {
        DEFAULT_CHECK, STRICT_CHECK
    }

    private final Activity activity;
    private final FrameLayout webParent;
    private final WebView webView;
    private final SecurityType securityType;
    private final int errorLayout;
    private final int errorClickId;
    private View errorView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AgentWeb(Builder b) {
        activity = b.activity;
        securityType = b.securityType;
        errorLayout = b.errorLayout;
        errorClickId = b.errorClickId;

        webParent = new FrameLayout(activity);
        webView = new WebView(activity);
        webParent.addView(webView, new FrameLayout.LayoutParams(-1, -1));
        b.parent.addView(webParent, b.index, b.layoutParams);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setTextZoom(100);
        settings.setSavePassword(false);
        if (securityType == SecurityType.STRICT_CHECK) {
            // interfaces old system WebViews expose to every page
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
        }

        DefaultWebClient defaultClient = new DefaultWebClient(activity, this, b.interceptUnknownUrl);
        android.webkit.WebViewClient first = defaultClient;
        if (b.webViewClient != null) {
            b.webViewClient.setNext(first);
            first = b.webViewClient;
        }
        if (b.middleware != null) {
            b.middleware.setNext(first);
            first = b.middleware;
        }
        webView.setWebViewClient(first);
        webView.setWebChromeClient(b.chromeClient);
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    /** Goes one page back in the history; false when there is none. */
    public boolean back() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /** Clears the view's cache, history and form data. */
    public AgentWeb clearWebCache() {
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        return this;
    }

    public JsAccessEntrace getJsAccessEntrace() {
        return jsAccessEntrace;
    }

    public JsInterfaceHolder getJsInterfaceHolder() {
        return jsHolder;
    }

    public WebCreator getWebCreator() {
        return webCreator;
    }

    public WebLifeCycle getWebLifeCycle() {
        return lifeCycle;
    }

    void showErrorPage() {
        if (errorLayout == 0 || errorLayout == -1) {
            return;
        }
        if (errorView == null) {
            errorView = LayoutInflater.from(activity).inflate(errorLayout, webParent, false);
            View clickTarget = errorClickId == -1 ? errorView : errorView.findViewById(errorClickId);
            if (clickTarget != null) {
                clickTarget.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webView.reload();
                    }
                });
            }
            webParent.addView(errorView);
        }
        errorView.setVisibility(View.VISIBLE);
    }

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    private final WebCreator webCreator = new WebCreator();
    private final JsInterfaceHolder jsHolder = new JsInterfaceHolder();
    private final JsAccessEntrace jsAccessEntrace = new JsAccessEntrace();
    private final WebLifeCycle lifeCycle = new WebLifeCycle();

    public final class WebCreator {
        public WebView getWebView() {
            return webView;
        }
    }

    public final class JsInterfaceHolder {
        public JsInterfaceHolder addJavaObject(String name, Object object) {
            boolean exposed = false;
            for (Method m : object.getClass().getMethods()) {
                if (m.isAnnotationPresent(JavascriptInterface.class)) {
                    exposed = true;
                    break;
                }
            }
            if (!exposed) {
                throw new IllegalArgumentException(object.getClass().getName()
                        + " has no @JavascriptInterface method for the page to call");
            }
            webView.addJavascriptInterface(object, name);
            return this;
        }
    }

    /** quickCallJs passes the params as JS string literals. */
    public final class JsAccessEntrace {
        public void quickCallJs(String function, String... params) {
            StringBuilder js = new StringBuilder(function).append('(');
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    if (i > 0) {
                        js.append(',');
                    }
                    if (params[i] == null) {
                        js.append("null");
                    } else {
                        js.append('\'').append(params[i].replace("\\", "\\\\").replace("'", "\\'")
                                .replace("\n", "\\n").replace("\r", "\\r")).append('\'');
                    }
                }
            }
            js.append(')');
            final String script = js.toString();
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(script, null);
                }
            });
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
            webView.setWebChromeClient(null);
            webView.setWebViewClient(new android.webkit.WebViewClient());
            webView.removeAllViews();
            webView.destroy();
        }
    }

    public final class PreAgentWeb {
        /**
         * The call does nothing here; in AgentWeb, ready() finishes setting up the view before
         * go(), while this stub does all of that setup in createAgentWeb().
         */
        public PreAgentWeb ready() {
            return this;
        }

        public AgentWeb go(final String url) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(url == null ? "" : url);
                }
            });
            return AgentWeb.this;
        }

        public AgentWeb get() {
            return AgentWeb.this;
        }
    }

    /** AgentBuilder / IndicatorBuilder / CommonBuilder in one. */
    public static final class Builder {
        private final Activity activity;
        private ViewGroup parent;
        private int index = -1;
        private ViewGroup.LayoutParams layoutParams;
        private MiddlewareWebClientBase middleware;
        private WebViewClient webViewClient;
        private WebChromeClient chromeClient;
        private SecurityType securityType = SecurityType.DEFAULT_CHECK;
        private int errorLayout = -1;
        private int errorClickId = -1;
        private boolean interceptUnknownUrl;

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setAgentWebParent(ViewGroup parent, int index, ViewGroup.LayoutParams lp) {
            this.parent = parent;
            this.index = index;
            this.layoutParams = lp;
            return this;
        }

        /** A progress view above the page; the app passes null (none). */
        public Builder setCustomIndicator(BaseIndicatorView indicator) {
            // The indicator argument is ignored, so no progress view ever appears above the page,
            // unlike AgentWeb, which shows the given view while a page loads.
            return this;
        }

        public Builder useMiddlewareWebClient(MiddlewareWebClientBase middleware) {
            this.middleware = middleware;
            return this;
        }

        public Builder setWebViewClient(WebViewClient client) {
            this.webViewClient = client;
            return this;
        }

        public Builder setWebChromeClient(WebChromeClient client) {
            this.chromeClient = client;
            return this;
        }

        public Builder setSecurityType(SecurityType type) {
            this.securityType = type;
            return this;
        }

        public Builder setMainFrameErrorView(int errorLayout, int clickId) {
            this.errorLayout = errorLayout;
            this.errorClickId = clickId;
            return this;
        }

        /** The app passes DISALLOW: links never open other apps. */
        public Builder setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays ways) {
            return this;
        }

        public Builder interceptUnkownUrl() {
            this.interceptUnknownUrl = true;
            return this;
        }

        public PreAgentWeb createAgentWeb() {
            if (parent == null) {
                throw new NullPointerException("AgentWeb needs a parent view");
            }
            AgentWeb agentWeb = new AgentWeb(this);
            return agentWeb.new PreAgentWeb();
        }
    }
}
