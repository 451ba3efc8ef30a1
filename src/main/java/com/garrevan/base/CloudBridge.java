package com.garrevan.base;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.garrevan.base.core.MessageHub;
import com.garrevan.base.define.ServerConfig;
import com.garrevan.base.request.ApiRequest;
import com.garrevan.base.util.HttpHelper;
import com.garrevan.base.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "cloud" object of the charging-centre page (ChargingCenterWebActivity). The page has the app
 * make its server calls (signed like the app's own API calls) and open the app's screens; the
 * answers reach the screen as hub codes, which hands them back to the page's updateHttpResult:
 * 9048 the server's answer, 9049 a failure {"code":-1,"msg":...}, 9050 choose a device, 9051 open
 * the charging records.
 */
public class CloudBridge {
    private static final String TAG = CloudBridge.class.getSimpleName();

    /**
     * Sends a request for the page: POST of {@code params} (JSON) when given, else GET. A url
     * without scheme is taken relative to the API server.
     */
    @JavascriptInterface
    public void asyncReq(String url, String params) {
        if (TextUtils.isEmpty(url)) {
            MessageHub.sendMsg(9049, failure("no url"));
            return;
        }
        // A url with a scheme is used as given. Both "pay/x" and "/pay/x" become API_BASE_URL +
        // "/pay/x".
        String fullUrl = Uri.parse(url).getScheme() != null ? url
                : ServerConfig.API_BASE_URL + (url.startsWith("/") ? "" : "/") + url;
        // An empty params string counts as none: the request is a GET with no body.
        String method = TextUtils.isEmpty(params) ? "GET" : "POST";
        HttpHelper.sendRequest(new ApiRequest(method, fullUrl, TextUtils.isEmpty(params) ? null : params) {
            @Override
            public void onSuccess(String body) {
                LogUtil.logDebug(TAG, "onAsyncReqSuccess: " + getUrl());
                // The server's body goes to the page unchanged, even when it reports an error of
                // its own.
                MessageHub.sendMsg(9048, body);
            }

            @Override
            public void onError(String msg) {
                MessageHub.sendMsg(9049, failure(msg));
            }

            @Override
            public void onNetworkError() {
                MessageHub.sendMsg(9049, failure("network error"));
            }
        });
    }

    /** The page asks the user to choose the device to charge. */
    @JavascriptInterface
    public void selectDevice() {
        MessageHub.sendMsg(9050);
    }

    /** The page opens the charging records. */
    @JavascriptInterface
    public void openChargingRecord() {
        MessageHub.sendMsg(9051);
    }

    /**
     * Builds the 9049 payload {"code":-1,"msg":msg}. A null msg becomes "".
     */
    private static String failure(String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", -1);
            json.put("msg", msg == null ? "" : msg);
        } catch (JSONException e) {
            // JSONObject.put only throws for a null name or a non-finite number, so this is not
            // expected with these constant keys.
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
