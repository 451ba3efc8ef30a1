// Stand-in for Baidu LocSDK's LocationClientOption: scan span (0 = one fix), GPS use, address.
package com.baidu.location;

public class LocationClientOption {
    int scanSpan;
    boolean openGps;
    boolean needAddress;
    String coorType = "gcj02";

    public void setScanSpan(int scanSpanMs) {
        this.scanSpan = scanSpanMs;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    /** Kept for callers; fixes are given in the device's own WGS84 coordinates. */
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }
}
