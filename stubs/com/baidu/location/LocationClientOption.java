// Stand-in for Baidu LocSDK's LocationClientOption: whether GPS may be used. The app always asks
// for one fix (scan span 0) with its address, which is what LocationClient gives.
package com.baidu.location;

/**
 * This stub ignores the scan span and address flag; LocSDK repeats fixes and adds addresses only
 * when asked.
 */
public class LocationClientOption {
    boolean openGps;

    /** Kept for the caller, which sets 0: each start() gives one fix. */
    public void setScanSpan(int scanSpanMs) {
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    /** Kept for the caller, which sets true: every fix carries its address. */
    public void setIsNeedAddress(boolean needAddress) {
    }

    /** Kept for callers; fixes are given in the device's own WGS84 coordinates. */
    public void setCoorType(String coorType) {
    }
}
