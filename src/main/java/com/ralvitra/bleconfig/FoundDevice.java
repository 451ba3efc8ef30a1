/*
 * Parses the scanned device's advertised name into model fields once, in the constructor. After
 * that only wifiMac changes, through its package-private setter.
 */
package com.ralvitra.bleconfig;

/**
 * 扫描到的配网设备。广播名为 "MTLINK_<型号>[_<旧型号>]"，仅 "MTLINK" 的是通用模组（燃气热水器型号）。
 */
public class FoundDevice {
    private final String deviceName;
    private final String deviceMac;
    private String deviceModel;
    private String deviceOldModel;
    private String wifiMac;

    public FoundDevice(String deviceName, String deviceMac, int rssi, boolean connectable, String matchedPrefix) {
        this.deviceName = deviceName;
        this.deviceMac = deviceMac;
        // With no matched prefix, the default prefix constant is used. A name that does not start
        // with the prefix leaves both models null.
        String prefix = matchedPrefix != null ? matchedPrefix : Constant.BLE_DEVICE_FIX_PRE;
        if (deviceName != null && deviceName.startsWith(prefix)) {
            String rest = deviceName.substring(prefix.length());
            if (rest.startsWith("_")) {
                // Splits the text after the underscore, so "_A_B" gives model A and old model B,
                // and "_A" gives model A with no old model. Extra text that does not start with an
                // underscore sets nothing.
                String[] parts = rest.substring(1).split("_");
                deviceModel = parts[0];
                deviceOldModel = parts.length > 1 ? parts[1] : null;
            } else if (rest.isEmpty()) {
                // A name that is exactly the prefix gets the fixed model constant.
                deviceModel = Constant.WJL_RANRE_FIX_MODEL;
            }
        }
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceOldModel() {
        return deviceOldModel;
    }

    public String getWifiMac() {
        return wifiMac;
    }

    void setWifiMac(String wifiMac) {
        this.wifiMac = wifiMac;
    }
}
