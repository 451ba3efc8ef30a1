package com.garrevan.garrevan.adapter;

import com.garrevan.base.core.MessageHub;
import com.garrevan.base.define.ServerConfig;
import com.garrevan.base.request.ApiRequest;
import com.garrevan.base.util.HttpHelper;
import com.garrevan.bean.IMEICardInfo;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Device data the charging centre shows.
 */
public class SimCardApi {

    /**
     * Asks the server for the SIM card of the device with this product key. Posts 2104 with the
     * IMEICardInfo ({"code":0,"data":{"imei","ccid","expireDate"}}; null when the device has no
     * card), or 2105 with the reason.
     */
    public static void querySimCard(String productKey) {
        String url;
        try {
            // A null key is sent as an empty parameter; encoding keeps characters like & or spaces
            // in the key from breaking the query.
            url = ServerConfig.DEVICE_URL + "/imeiCard?productKey="
                    + URLEncoder.encode(productKey == null ? "" : productKey, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
        HttpHelper.sendRequest(new ApiRequest("GET", url, null) {
            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject json = new JSONObject(body);
                    // A missing code reads as -1 and counts as a failure, posting the server's msg
                    // with 2105.
                    if (json.optInt("code", -1) != 0) {
                        onError(json.optString("msg"));
                        return;
                    }
                    JSONObject data = json.optJSONObject("data");
                    MessageHub.sendMsg(2104, data == null ? null : IMEICardInfo.fromJson(data));
                } catch (Exception e) {
                    // Any unparsable body, including a failure in IMEICardInfo.fromJson, ends as
                    // 2105.
                    onError("bad answer");
                }
            }

            @Override
            public void onError(String msg) {
                MessageHub.sendMsg(2105, msg);
            }

            @Override
            public void onNetworkError() {
                MessageHub.sendMsg(2105, "network error");
            }
        });
    }
}
