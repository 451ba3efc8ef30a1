/*
 * Plain holder for a device model and PIN that BleNetConfig.sendDeviceModelInfo hands to the
 * manager; both fields start null and nothing is validated.
 */
package com.ralvitra.bleconfig;

/**
 * 设备型号信息
 */
public class DeviceModelInfo {
    private String deviceModel;
    private String devicePin;

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDevicePin() {
        return devicePin;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDevicePin(String devicePin) {
        this.devicePin = devicePin;
    }
}
