/*
 * Builds a device from one JSON object of the cloud's device list, reading each field once in the
 * constructor. A missing key leaves its default: null for text, 0 for order, false for the flags.
 * Afterwards only online, old and queryFailed can change; queryFailed is never read from the JSON
 * and starts false. isSubDevice decides from pid and did whether the device hangs under a parent.
 */
package com.ixritec.ralvitra.bean.export;

import org.json.JSONObject;

/**
 * A device as the cloud reports it in the account's device list (JSON keys did, pid, name, model, resVer,
 * order, lanPin, mac, online, lanOnline, old, shared). A device with a pid is a sub-device reached through
 * its parent.
 */
public class Device {
    private String did;
    private String pid;
    private String name;
    private String model;
    private String resVer;
    private int order;
    private String lanPin;
    private String mac;
    private boolean online;
    private boolean lanOnline;
    private boolean old;
    private boolean shared;
    /**
     * Not part of the JSON; false until setQueryFailed changes it.
     */
    private boolean queryFailed;

    /**
     * Every field is read with an explicit fallback, so an object with none of the keys still
     * builds a device with null text fields, order 0 and all flags false.
     */
    public Device(JSONObject json) {
        this.did = json.optString("did", null);
        this.pid = json.optString("pid", null);
        this.name = json.optString("name", null);
        this.model = json.optString("model", null);
        this.resVer = json.optString("resVer", null);
        this.order = json.optInt("order", 0);
        this.lanPin = json.optString("lanPin", null);
        this.mac = json.optString("mac", null);
        this.online = json.optBoolean("online", false);
        this.lanOnline = json.optBoolean("lanOnline", false);
        this.old = json.optBoolean("old", false);
        this.shared = json.optBoolean("shared", false);
    }

    public String getDid() {
        return did;
    }

    public String getPid() {
        return pid;
    }

    public boolean isSubDevice() {
        // A pid that is null, empty or equal to the did means the device stands alone: did "a"
        // with pid "a" or "" gives false, pid "b" gives true. With a null did, any non-empty pid
        // gives true.
        return pid != null && pid.length() > 0 && !pid.equals(did);
    }

    public String getName() {
        return name;
    }

    public String getModel() {
        return model;
    }

    public String getResVer() {
        return resVer;
    }

    public int getOrder() {
        return order;
    }

    public String getLanPin() {
        return lanPin;
    }

    public String getMac() {
        return mac;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isLanOnline() {
        return lanOnline;
    }

    public boolean isShared() {
        return shared;
    }

    public boolean isOld() {
        return old;
    }

    public void setIsOld(boolean old) {
        this.old = old;
    }

    public boolean isQueryFailed() {
        return queryFailed;
    }

    public void setQueryFailed(boolean queryFailed) {
        this.queryFailed = queryFailed;
    }
}
