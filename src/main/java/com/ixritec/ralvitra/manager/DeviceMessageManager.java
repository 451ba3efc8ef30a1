package com.ixritec.ralvitra.manager;

import com.garrevan.base.core.MessageHub;
import com.ixritec.ralvitra.bean.export.Device;
import com.ixritec.ralvitra.manager.message.channel.UpdateProgressMessage;
import com.ixritec.ralvitra.manager.message.device.DeviceInfoReportMessage;
import com.ixritec.ralvitra.util.AppState;
import com.ixritec.ralvitra.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles, on the app side, the messages the cloud pushes about devices (JSON with "cmd"):
 * "devices" the account's device list, "post" a device's new status (onStatus),
 * "online" a device coming online / going offline (2005 / 2006 with the did), "unbind" a device
 * taken from the account (9017 with the notice {"officialId":"unbind","deviceId":did}).
 * What a device sends its users: "upgrade" firmware progress (9009 with an UpdateProgressMessage),
 * "info" its info report (2064 with a DeviceInfoReportMessage), "fault" (9035 with the did) and
 * "notice" (9018 with the notice JSON, {"deviceId":did,"type":...}).
 */
public class DeviceMessageManager {

    private static final String TAG = "DeviceMessageManager";

    private static final DeviceMessageManager instance = new DeviceMessageManager();

    public static DeviceMessageManager getInstance() {
        return instance;
    }

    /** Brings one device's status up to date by querying it. */
    public void syncDevice(String did) {
        if (AppState.cloudClient != null) {
            AppState.cloudClient.queryDeviceStatus(did);
        }
    }

    /**
     * A device's status, pushed ("post") or answering a query: kept on the app's device
     * (service.DeviceManager), whose screens read it, then to the app as 2061.
     */
    public void onStatus(String content) {
        try {
            JSONObject json = new JSONObject(content);
            com.garrevan.base.domain.Device item = com.garrevan.garrevan.service.DeviceManager.getInstance()
                    .findDevice(json.has("sid") ? json.optString("sid") : json.optString("from"));
            if (item != null) {
                item.updateStatus(json);
            }
        } catch (JSONException e) {
            Logger.error(TAG, "bad status: " + content);
        }
        MessageHub.sendMsg(2061, content);
    }

    public void handleMessage(String content) throws JSONException {
        Logger.info(TAG, "device message: " + content);
        JSONObject json = new JSONObject(content);
        String cmd = json.optString("cmd");
        String from = json.optString("from", null);
        if ("devices".equals(cmd)) {
            JSONArray array = json.getJSONArray("devices");
            List<Device> list = new ArrayList<Device>();
            for (int i = 0; i < array.length(); i++) {
                list.add(new Device(array.getJSONObject(i)));
            }
            DeviceManager.getInstance().setDevices(list);
        } else if ("post".equals(cmd)) {
            onStatus(content);
        } else if ("online".equals(cmd)) {
            boolean online = json.optBoolean("online");
            Device device = DeviceManager.getInstance().getDevice(from);
            if (device != null) {
                device.setOnline(online);
            }
            // the screens read the state from the app's device (service.DeviceManager)
            com.garrevan.base.domain.Device item = com.garrevan.garrevan.service.DeviceManager.getInstance().findDevice(from);
            if (item != null) {
                item.setOnline(online);
            }
            MessageHub.sendMsg(online ? 2005 : 2006, from);
        } else if ("unbind".equals(cmd)) {
            DeviceManager.getInstance().removeDevice(from);
            JSONObject notice = new JSONObject();
            notice.put("officialId", "unbind");
            notice.put("deviceId", from);
            MessageHub.sendMsg(9017, notice.toString());
        } else if ("upgrade".equals(cmd)) {
            MessageHub.sendMsg(9009, new UpdateProgressMessage(from, json.optInt("status")));
        } else if ("info".equals(cmd)) {
            MessageHub.sendMsg(2064, new DeviceInfoReportMessage(json.optString("product"), json.optString("key"),
                    json.optInt("result")));
        } else if ("fault".equals(cmd)) {
            MessageHub.sendMsg(9035, from);
        } else if ("notice".equals(cmd)) {
            MessageHub.sendMsg(9018, json.getJSONObject("notice").toString());
        }
    }
}
