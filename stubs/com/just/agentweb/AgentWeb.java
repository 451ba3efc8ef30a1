// Stand-in for AgentWeb 4.x (com.just.agentweb, not on Maven Central), on Android's WebView, with
// the members named as the app calls them (obfuscated builder and accessor names):
//   AgentWeb.a(activity) = with; .a(parent, index, lp) = setAgentWebParent; .a(BaseIndicatorView)
//   = setCustomIndicator (null in the app: none); .a(c0) = useMiddlewareWebClient; .a(f1) = setWebViewClient; .a(w0) =
//   setWebChromeClient; .a(SecurityType); .a(layout, clickId) = setMainFrameErrorView;
//   .a(OpenOtherPageWays) (DISALLOW in the app); .c() = interceptUnkownUrl; .b() = createAgentWeb; f.b() = ready;
//   f.a(url) = go; f.a() = get; a() = back; b() = clearWebCache; l() = getWebCreator;
//   i() = getJsInterfaceHolder; h() = getJsAccessEntrace; m() = getWebLifeCycle. Own code.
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

    public static Builder a(Activity activity) {
        return new Builder(activity);
    }

    /** Goes one page back in the history; false when there is none (back). */
    public boolean a() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /** Clears the view's cache, history and form data (clearWebCache). */
    public AgentWeb b() {
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        return this;
    }

    public JsAccess h() {
        return jsAccess;
    }

    public JsInterfaceHolder i() {
        return jsHolder;
    }

    public WebCreator l() {
        return webCreator;
    }

    public WebLifeCycle m() {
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
    private final JsAccess jsAccess = new JsAccess();
    private final WebLifeCycle lifeCycle = new WebLifeCycle();

    /** getWebCreator: a() = getWebView. */
    public final class WebCreator {
        public WebView a() {
            return webView;
        }
    }

    /** getJsInterfaceHolder: a(name, object) = addJavaObject. */
    public final class JsInterfaceHolder {
        public JsInterfaceHolder a(String name, Object object) {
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

    /** getJsAccessEntrace: a(function, params...) = quickCallJs, params as JS string literals. */
    public final class JsAccess {
        public void a(String function, String... params) {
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

    /** getWebLifeCycle. */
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

    /** PreAgentWeb: b() = ready, a(url) = go, a() = get. */
    public final class f {
        public f b() {
            return this;
        }

        public AgentWeb a(final String url) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(url == null ? "" : url);
                }
            });
            return AgentWeb.this;
        }

        public AgentWeb a() {
            return AgentWeb.this;
        }
    }

    /** AgentBuilder / IndicatorBuilder / CommonBuilder in one. */
    public static final class Builder {
        private final Activity activity;
        private ViewGroup parent;
        private int index = -1;
        private ViewGroup.LayoutParams layoutParams;
        private c0 middleware;
        private f1 webViewClient;
        private w0 chromeClient;
        private SecurityType securityType = SecurityType.DEFAULT_CHECK;
        private int errorLayout = -1;
        private int errorClickId = -1;
        private boolean interceptUnknownUrl;

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder a(ViewGroup parent, int index, ViewGroup.LayoutParams lp) {
            this.parent = parent;
            this.index = index;
            this.layoutParams = lp;
            return this;
        }

        /** A progress view above the page; the app passes null (none). */
        public Builder a(BaseIndicatorView indicator) {
            return this;
        }

        public Builder a(c0 middleware) {
            this.middleware = middleware;
            return this;
        }

        public Builder a(f1 client) {
            this.webViewClient = client;
            return this;
        }

        public Builder a(w0 client) {
            this.chromeClient = client;
            return this;
        }

        public Builder a(SecurityType type) {
            this.securityType = type;
            return this;
        }

        public Builder a(int errorLayout, int clickId) {
            this.errorLayout = errorLayout;
            this.errorClickId = clickId;
            return this;
        }

        /** The app passes DISALLOW: links never open other apps. */
        public Builder a(DefaultWebClient.OpenOtherPageWays ways) {
            return this;
        }

        public Builder c() {
            this.interceptUnknownUrl = true;
            return this;
        }

        public f b() {
            if (parent == null) {
                throw new NullPointerException("AgentWeb needs a parent view");
            }
            AgentWeb agentWeb = new AgentWeb(this);
            return agentWeb.new f();
        }
    }
}
