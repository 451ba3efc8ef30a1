package com.garrevan.base.domain;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The app's device: one entry of the account's device list as the screens, the device cache
 * (service.DeviceManager) and the database know it, with its last reported status.
 * Callers use two naming schemes for some members; both are kept: getDid = getDeviceId = getId,
 * getResVer = getResourceVersion, getFolder = getResourceId = getHtmlDir, isLanOnline = isConnected,
 * getDeviceType = getModelId (the model code), getAttrs / needsRefresh = the "as" part of
 * getStatus / isStatusExpired.
 */
public class Device {

    /** a status older than this is queried again */
    public static final long STATUS_EXPIRE_MS = 60 * 1000;

    private String did;
    private String pid;
    private String name;
    private String resVer;
    private int order;
    private String lanPin;
    private String firm;
    private String product;
    private String model;
    private String deviceType;
    private String extra;
    private String mac;
    private String deviceKey;
    private String resPath;
    private String folder;
    private boolean isNew;
    private boolean old;
    private boolean online;
    private boolean lanOnline;
    private boolean nameChanged;
    private boolean group;
    private boolean shared;
    private boolean localOnly;
    private boolean localHtml;
    private boolean loading;
    private boolean upgrading;
    private JSONObject status;
    private JSONObject attrs;
    private long statusTime;

    public String getDid() {
        return did;
    }

    public String getDeviceId() {
        return did;
    }

    public String getId() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    /** the device's secret key, which signs its requests in device mode */
    public String getDeviceKey() {
        return deviceKey;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getResVer() {
        return resVer;
    }

    public String getResourceVersion() {
        return resVer;
    }

    public void setResVer(String resVer) {
        this.resVer = resVer;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getLanPin() {
        return lanPin;
    }

    public void setLanPin(String lanPin) {
        this.lanPin = lanPin;
    }

    public String getFirm() {
        return firm;
    }

    public void setFirm(String firm) {
        this.firm = firm;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getModelId() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    /** directory the device type's resources are unpacked under */
    public String getResPath() {
        return resPath;
    }

    public void setResPath(String resPath) {
        this.resPath = resPath;
    }

    /** name of the device type's resource folder (its panel / H5 page) */
    public String getFolder() {
        return folder;
    }

    public String getResourceId() {
        return folder;
    }

    public String getHtmlDir() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean isOld() {
        return old;
    }

    public void setOld(boolean old) {
        this.old = old;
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

    public boolean isConnected() {
        return lanOnline;
    }

    public void setLanOnline(boolean lanOnline) {
        this.lanOnline = lanOnline;
    }

    public void setNameChanged(boolean nameChanged) {
        this.nameChanged = nameChanged;
    }

    /** a group device standing for several member devices */
    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    /** a device reached through a parent (its pid) */
    public boolean isGroupMember() {
        // A pid equal to the device's own did does not count as a parent. A null or empty pid
        // means a top-level device.
        return pid != null && pid.length() > 0 && !pid.equals(did);
    }

    /** shared to the current user by its host */
    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    /** the current user is the device's host */
    public boolean isOwner() {
        // Derived only from shared, so every device not marked shared counts as owned, local-only
        // ones included.
        return !shared;
    }

    /** known only on this phone, not bound on the cloud */
    public boolean isLocalOnly() {
        return localOnly;
    }

    /** its page ships in the app's assets */
    public boolean isLocalHtml() {
        return localHtml;
    }

    public void setLocalHtml(boolean localHtml) {
        this.localHtml = localHtml;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isUpgrading() {
        return upgrading;
    }

    public void setUpgrading(boolean upgrading) {
        this.upgrading = upgrading;
    }

    /** last status message of the device ({"cmd":"post","from":did,"as":{...}}), or null */
    public JSONObject getStatus() {
        return status;
    }

    /** attribute values (dvid → value) merged from all status messages, or null before the first */
    public JSONObject getAttrs() {
        return attrs;
    }

    public boolean isStatusExpired() {
        // statusTime is 0 until the first updateStatus, so a device that has never been updated is
        // always expired. A status read at t and checked at t+61 s gives 61000 > 60000, so it is
        // expired; exactly 60 s is not.
        return System.currentTimeMillis() - statusTime > STATUS_EXPIRE_MS;
    }

    public boolean needsRefresh() {
        return isStatusExpired();
    }

    /**
     * Replaces status as a whole but merges the "as" values into attrs. Keys missing from this
     * message keep their earlier values, and keys present are overwritten. json must not be null.
     */
    public void updateStatus(JSONObject json) {
        this.status = json;
        JSONObject as = json.optJSONObject("as");
        if (as != null) {
            // attrs is created on first use, so it stays null until a message with an "as" object
            // arrives.
            if (attrs == null) {
                attrs = new JSONObject();
            }
            Iterator<String> keys = as.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // When put throws, for example for a non-finite number, that key is skipped and
                // the rest are still merged.
                try {
                    attrs.put(key, as.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The time is refreshed even when the message has no "as" part, so any status message
        // restarts the expiry.
        this.statusTime = System.currentTimeMillis();
    }
}
