package com.garrevan.garrevan.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.BaseIndicatorView;
import com.just.agentweb.DefaultWebClient;
import com.just.agentweb.MiddlewareWebClientBase;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;
import com.garrevan.base.CloudBridge;
import com.garrevan.base.domain.Device;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.bean.IMEICardInfo;
import com.garrevan.garrevan.adapter.SimCardApi;
import com.garrevan.garrevan.adapter.ActionIntents;
import com.garrevan.garrevan.service.DeviceManager;
import com.garrevan.garrevan.widget.ChargingCenterWebClient;

public class ChargingCenterWebActivity extends BaseActivity {

    private static final String TAG = ChargingCenterWebActivity.class.getSimpleName();

    /**
     * Request code for the device selector, checked again in onActivityResult.
     */
    private static final int REQUEST_SELECT_DEVICE = 1;

    /**
     * Set from the selector's result. Its id is sent back to the selector when it is reopened, and
     * its fields are read when card data is pushed to the page.
     */
    private Device selectedDevice;
    /**
     * True from onResume until onStop, so it is false while the screen is stopped. Both
     * shouldOverrideUrlLoading variants read it.
     */
    private boolean resumed;

    private String pageUrl;

    /**
     * Names of functions on the page. callJsFunction checks typeof before calling, so if the page
     * lacks one, the call only logs to the console.
     */
    private final String httpResultFunction = "updateHttpResult";
    private final String selectDeviceInfoFunction = "updateSelectDeviceInfo";

    /**
     * Null until findViewById builds it, and null again after onDestroy, which is why most callers
     * check it first.
     */
    private AgentWeb.PreAgentWeb agentWeb;

    private RotateAnimation rotateAnimation;

    @Override
    protected void setListener() {
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_charging_certer_web);
    }

    @Override
    protected void processLogic() {

        pageUrl = getResources().getString(R.string.charging_center_web);
        // The load is queued on the handler instead of running inline, so it happens on a later
        // turn of the message loop.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadUrl(pageUrl);
            }
        });
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.logDebug(TAG, "onActivityResult : " + requestCode + "," + resultCode + "," + data);
        // If the selection is cancelled or returns no data, selectedDevice keeps its previous
        // value.
        if (requestCode == REQUEST_SELECT_DEVICE && resultCode == Activity.RESULT_OK && data != null) {
            String deviceId = data.getStringExtra("deviceId");
            selectedDevice = DeviceManager.getInstance().findDevice(deviceId);
            LogUtil.logDebug(TAG, "onActivityResult : selectedDevice" + selectedDevice);
            // Card data reaches the page only through onImeiCardInfo, which handleMsg calls for an
            // IMEICardInfo message.
            SimCardApi.querySimCard(selectedDevice.getPid());
        }
    }

    private void showToast(String msg) {
        ToastUtil.showToast(msg);
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        // No indicator is used, because createIndicatorView returns null. Opening other pages is
        // disallowed, unknown URL schemes are intercepted, and main-frame errors show
        // agentweb_error_page. ready() does not load anything; loadUrl later calls go on the
        // returned object.
        agentWeb = AgentWeb.with(this)
                .setAgentWebParent((FrameLayout) findViewById(R.id.fragment_root_layout), -1, new LinearLayout.LayoutParams(-1, -1))
                .setCustomIndicator(createIndicatorView())
                .useMiddlewareWebClient(createWebClient())
                .setWebViewClient(webViewClient)
                .setWebChromeClient(chromeClient)
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                .setMainFrameErrorView(R.layout.agentweb_error_page, -1)
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.DISALLOW)
                .interceptUnkownUrl()
                .createAgentWeb()
                .ready();
        if (agentWeb != null) {
            // Hardware back is sent to web history first; see BackKeyListener.
            agentWeb.get().getWebCreator().getWebView().setOnKeyListener(new BackKeyListener());
            // Page scripts can reach the CloudBridge object as the global "cloud".
            agentWeb.get().getJsInterfaceHolder().addJavaObject("cloud", new CloudBridge());
        }
    }

    /**
     * Subclasses may override this method to supply a loading indicator.
     */
    protected BaseIndicatorView createIndicatorView() {
        return null;
    }

    @Nullable
    protected MiddlewareWebClientBase createWebClient() {
        return new ChargingCenterWebClient(this);
    }

    @Override
    public void handleMsg(Message msg) {

        // Each case casts msg.obj to the type it expects, and a mismatched object throws
        // ClassCastException. Codes not listed here fall through to the base class.
        switch (msg.what) {
            case 2060:
                finish();
                break;
            case 2104:
                onImeiCardInfo((IMEICardInfo) msg.obj);
                break;
            case 2105:
                showToast((String) msg.obj);
                break;
            case 9048:
                // This path strips backslashes from the string before passing it to the page,
                // while 9049 passes the string unchanged.
                handleHttpResponse((String) msg.obj);
                break;
            case 9049:
                sendHttpResult((String) msg.obj);
                break;
            case 9050:
                openDeviceSelector();
                break;
            case 9051:
                openChargingRecord();
                break;
            default:
                super.handleMsg(msg);
        }

    }

    class BackKeyListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only a back-key press is handled. The return value of back() means the event is
            // consumed only when the WebView had history to go back to. Otherwise false lets the
            // activity handle it.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (agentWeb != null && agentWeb.get() != null) {
                        return agentWeb.get().back();
                    }
                }
            }
            return false;
        }
    }


    private void openDeviceSelector() {
        // When a device is already chosen, its id goes along as the "deviceId" extra.
        Intent intent = ActionIntents.createActionIntent("app_device_charging_sel_device");
        if (selectedDevice != null) {
            intent.putExtra("deviceId", selectedDevice.getDeviceId());
        }
        startActivityForResult(intent, REQUEST_SELECT_DEVICE);
    }

    private void sendSelectDeviceInfo(IMEICardInfo cardInfo) {
        if (selectedDevice != null) {
            // The page function receives six positional arguments: mac, imei, expiry date, device
            // id, imei again, and ccid. If no device has been selected, nothing is sent.
            agentWeb.get().getJsAccessEntrace()
                    .quickCallJs(selectDeviceInfoFunction,
                            selectedDevice.getMac(),
                            cardInfo.getImei(),
                            cardInfo.getExpireDate(),
                            selectedDevice.getDeviceId(),
                            cardInfo.getImei(),
                            cardInfo.getCcid()
                    );
        }
    }

    private void openChargingRecord() {
        startActivity(ActionIntents.createActionIntent("app_device_charging_record"));
    }

    private void sendHttpResult(String msg) {
        callJsFunction(httpResultFunction, msg);
    }

    private void handleHttpResponse(String msg) {
        if (msg == null) {
            return;
        }
        // The Java regex "\\\\" matches a single backslash, so every backslash is removed. For
        // example, {\"a\":1} becomes {"a":1}.
        String result = msg.replaceAll("\\\\", "");
        LogUtil.logDebug(TAG, "onAsyncReqSuccess 2: " + result);
        if (agentWeb != null) {
            callJsFunction(httpResultFunction, result);
        }
    }

    private void loadUrl(String url) {
        agentWeb.go(url);
    }

    protected void callJsFunction(String function, String msg) {
        // escape the argument so it stays inside the single-quoted JS string literal
        String safeMsg = msg == null ? null : msg.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        // The call is built as a javascript: URL. For function updateHttpResult and msg it's, the
        // call inside is updateHttpResult('it\'s'). A null msg is concatenated as the text null,
        // so the page receives the string 'null'.
        String func = "javascript:if(typeof " + function + " == 'function') { " + function + "('" + safeMsg + "') } else { console.log('function: " + function + " not defined') }";
        if (agentWeb != null) {
            agentWeb.go(func);
        }
    }

    private void initRotateAnimation() {
        // The animation makes one full turn around the view's centre in one second. It plays once
        // and does not hold its end state.
        rotateAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setFillAfter(false);
        rotateAnimation.setRepeatCount(0);
    }

    protected WebViewClient webViewClient = new WebViewClient() {


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LogUtil.logInfo(TAG, "OnPageFinished url: " + url);
            // The cache is cleared only when the finished URL exactly matches the configured page
            // URL. Redirected or otherwise different URLs leave the cache alone.
            if (pageUrl != null && pageUrl.equals(url) && agentWeb != null) {
                agentWeb.get().clearWebCache();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            super.onReceivedError(webView, webResourceRequest, webResourceError);
        }

        @Override
        public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
            super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            // Cancelling before super means a page with a certificate error is never loaded.
            sslErrorHandler.cancel();
            super.onReceivedSslError(webView, sslErrorHandler, sslError);
        }

        /**
         * 禁止跳转其他app
         */
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            if (resumed) {
                return super.shouldOverrideUrlLoading(view, request);
            } else {
                if (request.getUrl() != null && request.getUrl().toString().startsWith("intent://") && request.getUrl().toString().contains("com.youku.phone")) {
                    return true;
                }
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // This is the same rule as the WebResourceRequest variant, for the String-URL form of
            // the callback.
            if (resumed) {
                return super.shouldOverrideUrlLoading(webView, url);
            } else {
                // url is not null-checked here, unlike the request variant.
                if (url.startsWith("intent://") && url.contains("com.youku.phone")) {
                    return true;
                }
            }
            return super.shouldOverrideUrlLoading(webView, url);
        }

        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

    };

    private WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        @Deprecated
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            super.onConsoleMessage(message, lineNumber, sourceID);
            LogUtil.logDebug(TAG, "onConsoleMessage : " + message);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, final String message, JsResult result) {
            LogUtil.logDebug(TAG, "onJsAlert : " + message);
            // The alert text is shown as a toast on the UI thread. Cancelling the result and
            // returning true means no native dialog appears and the page's alert returns at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showToast(message);
                }
            });

            result.cancel();//按取消按钮后的操作,可以在取消的重载方法中实现
            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            LogUtil.logDebug(TAG, "onConsoleMessage : " + consoleMessage.message());
            return super.onConsoleMessage(consoleMessage);
        }
    };

    @Override
    public void onDestroy() {

        // Teardown order: clear the cache, stop loading, detach child views, then run AgentWeb's
        // destroy. Nulling agentWeb makes later callJsFunction and back calls do nothing. Any
        // Throwable is caught, and super.onDestroy still runs in finally.
        try {
            if (agentWeb != null && agentWeb.get() != null) {
                WebView webView = agentWeb.get().getWebCreator().getWebView();
                agentWeb.get().clearWebCache();
                if (webView != null) {
                    webView.stopLoading();
                    webView.removeAllViewsInLayout();
                    webView.removeAllViews();
                }
                agentWeb.get().getWebLifeCycle().onDestroy();
                agentWeb = null;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            super.onDestroy();
        }
    }

    @Override
    public void back(View v) {
        if (agentWeb != null && agentWeb.get() != null) {
            // When the web history has no earlier page, the activity closes.
            if (!agentWeb.get().back()) {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (agentWeb != null && agentWeb.get() != null) {
            // With no web history left, normal activity back handling runs.
            if (!agentWeb.get().back()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        resumed = false;
    }

    private void onImeiCardInfo(IMEICardInfo cardInfo) {
        // A null cardInfo is logged only when a device is selected; otherwise it is silently
        // ignored.
        if (cardInfo != null) {
            sendSelectDeviceInfo(cardInfo);
        } else {
            if (selectedDevice != null) {
                LogUtil.logError(TAG, "onGetIMEICardInfoSuccess cardInfo null");
            }
        }
    }

}
