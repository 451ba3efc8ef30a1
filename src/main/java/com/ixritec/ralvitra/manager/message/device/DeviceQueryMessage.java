/*
 * Sends a "query" cloud request for one device and turns the reply into events. The constructor
 * looks up the device and addresses the request: a sub-device goes to its parent's pid, with its
 * own did in sid. The reply handlers look the device up again from to and sid, while timeout uses
 * the device cached at construction. A reply from an old module that was not sent over WAN is
 * rewritten into the "as"/"acts"/"fids" shape before it is checked and posted.
 */
package com.ixritec.ralvitra.manager.message.device;

import android.text.TextUtils;

import com.ixritec.ralvitra.bean.export.Device;
import com.ixritec.ralvitra.manager.DeviceManager;
import com.ixritec.ralvitra.manager.request.CloudRequest;
import com.ixritec.ralvitra.service.MessageHandler;
import com.ixritec.ralvitra.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceQueryMessage extends CloudRequest {

    private final static String LOG_TAG = "DeviceQueryMessage";

    private Device device = null;

    public DeviceQueryMessage(String did) {
        super();
        this.cmd = "query";
        this.needResend = true;
        // When the did is unknown the device stays null, so to and sid keep whatever CloudRequest
        // set them to, and getTargetDevice may later return null.
        this.device = DeviceManager.getInstance().getDevice(did);
        if (this.device != null) {
            if (this.device.isSubDevice()) {
                to = this.device.getPid();
                sid = this.device.getDid();
            } else {
                to = this.device.getDid();
            }
        }
    }

    /**
     * Prefers sid over to, because for a sub-device to holds the parent. For example, sub-device
     * "B" under parent "A" gives to="A" and sid="B", so the lookup returns B.
     */
    private Device getTargetDevice() {
        String did = to;
        if (sid != null) {
            did = sid;
        }
        if (did != null) {
            return DeviceManager.getInstance().getDevice(did);
        } else {
            return null;
        }
    }

    @Override
    protected void onFail() {
        Device device = getTargetDevice();
        if (device != null) {
            device.setQueryFailed(true);
        }
        MessageHandler.postEvent(2009);
    }

    @Override
    protected void onSuccess(JSONObject json) throws JSONException {

        Device device = getTargetDevice();
        if (device == null) {
            return;
        }

        // isWan is inherited from CloudRequest; a reply without "wan" counts as 0, which is not
        // WAN.
        isWan = json.optInt("wan", 0) == 1;

        if (device.isOld() && !isWan && json.has("values")) { // 旧模组
            JSONObject as = new JSONObject();
            JSONArray values = json.getJSONArray("values");
            // Each entry holds dvid and value. For example, [{"dvid":"1","value":"on"}] becomes as
            // {"1":"on"}. A repeated dvid overwrites the earlier one, and a missing key throws
            // JSONException out of onSuccess.
            for (int i = 0; i < values.length(); i++) {
                JSONObject value = (JSONObject) values.get(i);
                as.put(value.getString("dvid"), value.getString("value"));
            }
            json.remove("values");
            json.put("as", as);
            if (json.has("acts")) {
                JSONObject acts = json.getJSONObject("acts");
                // optString gives "" when a key is absent, so did and left are always written,
                // possibly empty.
                acts.put("did", acts.optString("actsid"));
                acts.put("left", acts.optString("leftTime"));
                acts.remove("actsid");
                acts.remove("leftTime");
            }
            String fids = json.optString("fids");
            if (!TextUtils.isEmpty(fids)) { // update fids
                // A string such as "1,2,3" is rebuilt as "[1,2,3]" and parsed by JSONArray, so
                // each piece is read as a JSON value; a piece that is not one makes the
                // constructor throw.
                String[] fs = fids.split(",");
                StringBuilder sb = new StringBuilder();
                sb.append("[");
                for (int i = 0; i < fs.length; i++) {
                    sb.append(fs[i]);
                    if (i < fs.length - 1) {
                        sb.append(",");
                    }
                }
                sb.append("]");
                json.put("fids", new JSONArray(sb.toString()));
            }
        }

        // Every device reaches this check, old or not; a reply that still lacks "as" is treated
        // like onFail and posts 2009.
        if (!json.has("as")) {
            Logger.error(LOG_TAG, "无效的查询结果返回.");
            device.setQueryFailed(true);
            MessageHandler.postEvent(2009);
            return;
        }

        // Success posts 2004 first, then 2061 with the whole normalized reply as a string.
        MessageHandler.postEvent(2004);
        MessageHandler.postEvent(2061, json.toString());
    }

    @Override
    public void timeout() {
        // Acts only while sendCount is below 1. It flags the device cached in the constructor and
        // posts 2010 rather than the 2009 posted on failure.
        if (this.sendCount < 1) {
            if (this.device != null) {
                this.device.setQueryFailed(true);
            }
            MessageHandler.postEvent(2010);
        }
    }
}
