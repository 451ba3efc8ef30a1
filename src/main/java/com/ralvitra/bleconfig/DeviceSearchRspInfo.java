/*
 * A mutable holder that is filled field by field from a device-search reply. Nothing is checked,
 * so any string may stay null and the timestamp zero until its setter runs. toString prints all
 * four fields in declaration order.
 */
package com.ralvitra.bleconfig;

/**
 * 设备搜索回复（0x08）中的设备信息；timestamp 为搜索请求发出时的秒数。
 */
public class DeviceSearchRspInfo {
    private String deviceId;
    private String deviceModel;
    private String key;
    /**
     * Held as an int, so the seconds count must fit in 32 bits.
     */
    private int timestamp;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "DeviceSearchRspInfo{deviceId=" + deviceId + ", deviceModel=" + deviceModel
                + ", key=" + key + ", timestamp=" + timestamp + "}";
    }
}
