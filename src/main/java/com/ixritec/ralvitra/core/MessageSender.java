package com.ixritec.ralvitra.core;

import com.ixritec.ralvitra.bean.export.Device;
import com.ixritec.ralvitra.manager.DeviceManager;
import com.ixritec.ralvitra.manager.request.CloudRequest;
import com.ixritec.ralvitra.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Commands for devices: put queues a command (JSON, e.g. {"as":{"101":1}} to set attribute 101)
 * for a device, send(did) sends what is queued for it as "set" requests through the cloud. The
 * device's new status comes back as a status push ("post").
 */
public class MessageSender {

    private static final String TAG = "MessageSender";

    private static final MessageSender instance = new MessageSender();

    private final Map<String, List<JSONObject>> queued = new ConcurrentHashMap<String, List<JSONObject>>();

    public static MessageSender getInstance() {
        return instance;
    }

    public void put(String did, String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        synchronized (queued) {
            List<JSONObject> list = queued.get(did);
            if (list == null) {
                list = new ArrayList<JSONObject>();
                queued.put(did, list);
            }
            list.add(json);
        }
    }

    public void send(String did) {
        List<JSONObject> list;
        synchronized (queued) {
            list = queued.remove(did);
        }
        if (list == null) {
            return;
        }
        for (JSONObject data : list) {
            MessageManager.getInstance().sendRequest(new DeviceSetMessage(did, data));
        }
    }

    private static class DeviceSetMessage extends CloudRequest {
        DeviceSetMessage(String did, JSONObject data) {
            this.cmd = "set";
            this.body = data;
            Device device = DeviceManager.getInstance().getDevice(did);
            if (device != null && device.isSubDevice()) {
                to = device.getPid();
                sid = did;
            } else if (device != null) {
                to = did;
            }
        }

        @Override
        protected void onFail() {
            Logger.error(TAG, "command to " + to + " failed: " + body);
        }

        @Override
        protected void onSuccess(JSONObject json) {
            Logger.info(TAG, "command to " + to + " done");
        }

        @Override
        public void timeout() {
            Logger.error(TAG, "command to " + to + " timed out");
        }
    }
}
