package com.garrevan.base.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The phone's Wi-Fi as the network config screens need it: the connected network's name and
 * whether it is a 2.4 GHz network (the devices' modules work on 2.4 GHz only).
 */
public class WifiUtil {
    private final Context context;
    private WifiManager wifiManager;

    public WifiUtil(Context context) {
        this.context = context;
    }

    /**
     * Must run before startScan and is24GHz; until then both return false.
     */
    public void init() {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** Refreshes the scan results is24GHz falls back on. */
    public boolean startScan() {
        return wifiManager != null && wifiManager.startScan();
    }

    public boolean isWifiEnabled(Context ctx) {
        return NetworkUtil.isWifiEnabled(ctx);
    }

    /**
     * The name of the network the phone is on, without quotes (empty for a network without a
     * name); null when Wi-Fi is off, not connected, or the name is withheld (no location
     * permission or location off).
     */
    public String getConnectedSsid(Context ctx) {
        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null || !wm.isWifiEnabled()) {
            return null;
        }
        WifiInfo info = wm.getConnectionInfo();
        return info == null ? null : plainSsid(info.getSSID());
    }

    /** Frequency of the connected network when it is this one, else of a scan result with this name. */
    public boolean is24GHz(String ssid) {
        if (ssid == null || wifiManager == null) {
            return false;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        // A frequency of 0 or less means the connection reports none, so the scan results are
        // tried instead.
        if (info != null && ssid.equals(plainSsid(info.getSSID())) && info.getFrequency() > 0) {
            return is24GHzFrequency(info.getFrequency());
        }
        List<ScanResult> results = wifiManager.getScanResults();
        if (results != null) {
            // The first scan result with this name decides. A name heard on both bands counts as
            // whichever band is listed first.
            for (ScanResult result : results) {
                if (ssid.equals(result.SSID)) {
                    return is24GHzFrequency(result.frequency);
                }
            }
        }
        return false;
    }

    private static boolean is24GHzFrequency(int mhz) {
        // Open bounds around 2400–2500 MHz, so the 2.4 GHz channels (2412–2484 MHz) pass while 5
        // GHz values such as 5180 do not.
        return mhz > 2400 && mhz < 2500;
    }

    private static String plainSsid(String ssid) {
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return null;
        }
        // The length check keeps a lone '"' from reaching substring(1, 0), which would throw.
        // Names that are not quoted are returned as they are.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
