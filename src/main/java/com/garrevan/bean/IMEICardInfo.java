package com.garrevan.bean;

import org.json.JSONObject;

/**
 * The SIM card of a cellular device: its IMEI, the card's ICCID and the date its service ends.
 */
public class IMEICardInfo {
    private String imei;
    private String ccid;
    private String expireDate;

    public static IMEICardInfo fromJson(JSONObject json) {
        IMEICardInfo info = new IMEICardInfo();
        // optString gives "" for a missing key, so after fromJson no field is null. json itself
        // must not be null.
        info.imei = json.optString("imei");
        info.ccid = json.optString("ccid");
        info.expireDate = json.optString("expireDate");
        return info;
    }

    public String getImei() {
        return imei;
    }

    public String getCcid() {
        return ccid;
    }

    public String getExpireDate() {
        return expireDate;
    }
}
