package com.garrevan.view.manager;

import com.garrevan.base.util.LogUtil;
import com.ixritec.ralvitra.RalvitraSDK;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud menu of a device (its recipe page, SuperWebX5Fragment): passes the page's menu
 * commands to the device through the IoT client.
 */
public class CloudMenuManager {
    private static final String TAG = CloudMenuManager.class.getSimpleName();
    /**
     * One shared instance; it keeps no state.
     */
    private static final CloudMenuManager INSTANCE = new CloudMenuManager();

    public static CloudMenuManager getInstance() {
        return INSTANCE;
    }

    /** A command the page built whole (the device's JSON command) goes to the device as it is. */
    public void transmitMenuCommand(String command, String deviceId) {
        // Nothing is checked or wrapped; the string goes to the device unchanged.
        RalvitraSDK.getMessageManager().sendData(deviceId, command);
    }

    /**
     * Runs menu {@code menuId} on the device: its exec code (the attributes to set, JSON) goes to
     * the device as {"as": execCode}.
     */
    public void execMenuCommand(String deviceId, String modelId, String menuId, String execCode) {
        try {
            JSONObject command = new JSONObject();
            // The exec code must be the text of a JSON object: {"101":1} goes out as
            // {"as":{"101":1}}. Any other text is logged and nothing is sent.
            command.put("as", new JSONObject(execCode));
            LogUtil.logInfo(TAG, "menu " + menuId + " on " + deviceId + " (" + modelId + ")");
            RalvitraSDK.getMessageManager().sendData(deviceId, command.toString());
        } catch (JSONException e) {
            LogUtil.logError(TAG, "menu " + menuId + ": exec code is not JSON: " + execCode);
        }
    }

    /** The page tells whether its menu loaded; nothing here depends on it. */
    public void setMenuLoaded(boolean loaded) {
    }
}
