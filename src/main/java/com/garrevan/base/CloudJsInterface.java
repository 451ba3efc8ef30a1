package com.garrevan.base;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.garrevan.base.core.MessageHub;
import com.garrevan.base.domain.Device;
import com.garrevan.base.util.LogUtil;
import com.garrevan.garrevan.service.DeviceManager;
import com.ixritec.ralvitra.RalvitraSDK;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "cloud" object of a device's HTML panel (ShowDevice). The page reads its device
 * (getDevice) and sends it commands (send) through the IoT client; its menu entries and its close
 * reach the panel screen as hub codes. The device's status comes back to the page through the
 * screen's calls of the page's functions (post, offline, updateDeviceName, ...).
 */
public class CloudJsInterface {
    private static final String TAG = CloudJsInterface.class.getSimpleName();

    private final String deviceId;

    /**
     * @param activity the panel screen; the page's menu codes and close reach it through the hub
     */
    public CloudJsInterface(String deviceId, Activity activity) {
        this.deviceId = deviceId;
    }

    /**
     * The device as JSON: {"did", "name", "online", "as": {attribute: value}}; "{}" when the
     * device is not known.
     */
    @JavascriptInterface
    public String getDevice() {
        // The device is looked up on every call, so the page sees its current name, state and
        // attributes.
        Device device = DeviceManager.getInstance().findDevice(deviceId);
        JSONObject json = new JSONObject();
        if (device != null) {
            try {
                json.put("did", device.getDid());
                json.put("name", device.getName());
                // The device counts as online when it is reachable through the cloud or on the
                // LAN.
                json.put("online", device.isOnline() || device.isLanOnline());
                // A device without attributes still gives an "as" object, so the page can read it
                // without a null check.
                json.put("as", device.getAttrs() != null ? device.getAttrs() : new JSONObject());
            } catch (JSONException e) {
                // On a JSON error, the fields put before the failure are still returned.
                LogUtil.logError(TAG, "getDevice: " + e.getMessage());
            }
        }
        return json.toString();
    }

    /**
     * Sends attribute values to the device, e.g. {"101":1}.
     */
    @JavascriptInterface
    public void send(String attrs) {
        try {
            JSONObject command = new JSONObject();
            // attrs must be a JSON object. Text that is not JSON is logged and nothing is sent.
            command.put("as", new JSONObject(attrs));
            RalvitraSDK.getMessageManager().sendData(deviceId, command.toString());
        } catch (JSONException e) {
            LogUtil.logError(TAG, "send: not JSON: " + attrs);
        }
    }

    /**
     * A menu entry of the page (2032-2037, 2039, 2055), handed to the panel screen with the
     * device id.
     */
    @JavascriptInterface
    public void menu(int code) {
        // Any code the page passes is posted as given, with the device id as payload.
        MessageHub.sendMsg(code, deviceId);
    }

    /**
     * Closes the page's screen.
     */
    @JavascriptInterface
    public void close() {
        // 2060 carries the device id, like the menu codes.
        MessageHub.sendMsg(2060, deviceId);
    }
}
