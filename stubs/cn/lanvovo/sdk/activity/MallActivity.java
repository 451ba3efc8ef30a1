// Stand-in for the mall SDK's MallActivity (cn.lanvovo.sdk, no public artifact): a screen showing the
// mall page given as extra "url" in its own WebView (sdkWebView, also public as webView, the view the pay
// bridge goes back in), with the pay bridge PayJsBridge registered as "WebViewJavascriptBridge",
// and a loading dialog unless extra "showDialog" is 0. It also carries the
// WeChat leg of the pay flow: it receives the bridge's "cn.lanvovo.sdk.wxpay" broadcast, sends the
// PayReq through the WeChat SDK, and on the result (MessageHub 1052 paid / 1053 not paid, from
// WXPayEntryActivity) opens the successUrl / failUrl the broadcast carried. Own code.
package cn.lanvovo.sdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrevan.base.core.MessageHub;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

import cn.lanvovo.sdk.pay.PayJsBridge;

@SuppressWarnings("deprecation")
public class MallActivity extends Activity {

    public static final String ACTION_WXPAY = "cn.lanvovo.sdk.wxpay";
    private static final String TAG = "MallActivity";
    private static final int MSG_WXPAY_OK = 1052;
    private static final int MSG_WXPAY_FAIL = 1053;

    /** The SDK's own web view. */
    protected WebView sdkWebView;
    /** The web view the mall page is shown in; the pay bridge goes back in it. */
    public WebView webView;

    private ProgressDialog loadingDialog;
    /** Only the mall screen in front (the one whose page asked to pay) takes the pay broadcast. */
    private boolean inFront;
    private String wxSuccessUrl;
    private String wxFailUrl;
    private final MessageHub payResultHub = new MessageHub() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_WXPAY_OK || msg.what == MSG_WXPAY_FAIL) {
                onWxPayResult(msg.what == MSG_WXPAY_OK);
            }
        }
    };

    private final BroadcastReceiver wxPayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (inFront) {
                sendWxPayReq(intent.getStringExtra("data"));
            }
        }
    };

    @SuppressLint({"SetJavaScriptEnabled", "UnspecifiedRegisterReceiverFlag"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sdkWebView = new WebView(this);
        webView = sdkWebView;
        sdkWebView.getSettings().setJavaScriptEnabled(true);
        sdkWebView.getSettings().setDomStorageEnabled(true);
        sdkWebView.addJavascriptInterface(new PayJsBridge(this), "WebViewJavascriptBridge");
        sdkWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                dismissLoadingDialog(true);
            }
        });
        setContentView(sdkWebView);

        IntentFilter filter = new IntentFilter(ACTION_WXPAY);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(wxPayReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(wxPayReceiver, filter);
        }
        payResultHub.addSelf(payResultHub);

        Intent intent = getIntent();
        String url = intent == null ? null : intent.getStringExtra("url");
        if (intent == null || intent.getIntExtra("showDialog", 1) != 0) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(true);
            loadingDialog.show();
        }
        if (!TextUtils.isEmpty(url)) {
            sdkWebView.loadUrl(url);
        }
    }

    /** Closes the loading dialog; may be called from the JavaScript bridge thread. */
    public void dismissLoadingDialog(final boolean dismiss) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog(dismiss);
                }
            });
            return;
        }
        if (dismiss && loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /** Takes the page's share data (JSON of title, link, picture and text); the app shares nothing. */
    public void saveShareData(String json) {
    }

    /** Sends the WeChat PayReq of the bridge's pay data (WeChat app-pay parameters, plus urls). */
    void sendWxPayReq(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(data);
            PayReq req = new PayReq();
            req.appId = json.optString("appid");
            req.partnerId = json.optString("partnerid");
            req.prepayId = json.optString("prepayid");
            req.packageValue = json.optString("package", "Sign=WXPay");
            req.nonceStr = json.optString("noncestr");
            req.timeStamp = json.optString("timestamp");
            req.sign = json.optString("sign");
            wxSuccessUrl = json.optString("successUrl", null);
            wxFailUrl = json.optString("failUrl", null);
            IWXAPI api = createWxApi(req.appId);
            api.registerApp(req.appId);
            if (!api.sendReq(req)) {
                Log.w(TAG, "WeChat pay request not sent");
                onWxPayResult(false);
            }
        } catch (Exception e) {
            Log.e(TAG, "bad WeChat pay data: " + e.getMessage());
        }
    }

    /** The WeChat SDK entry for the pay's app id (no signature check, as WXPayEntryActivity). */
    protected IWXAPI createWxApi(String appId) {
        return WXAPIFactory.createWXAPI(this, appId, false);
    }

    private void onWxPayResult(boolean paid) {
        String url = paid ? wxSuccessUrl : wxFailUrl;
        if (url == null) {
            return;
        }
        wxSuccessUrl = null;
        wxFailUrl = null;
        Intent intent = new Intent(this, MallActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("showDialog", 0);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        inFront = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        inFront = true;
    }

    @Override
    protected void onDestroy() {
        payResultHub.removeSelf(payResultHub);
        unregisterReceiver(wxPayReceiver);
        dismissLoadingDialog(true);
        super.onDestroy();
    }
}
