package com.garrevan.base.domain;

/**
 * A pushed notice, e.g. that a device was unbound ("unbind") or reset ("reset").
 */
public class Msg {
    private String officialId;
    private String deviceId;
    private String type;

    /**
     * Any of the three may be null when the notice leaves that field out (see MsgParser.parse).
     */
    public Msg(String officialId, String deviceId, String type) {
        this.officialId = officialId;
        this.deviceId = deviceId;
        this.type = type;
    }

    public String getOfficialId() {
        return officialId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getType() {
        return type;
    }
}
