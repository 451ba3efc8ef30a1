package com.garrevan.garrevan.adapter;

import com.garrevan.base.data.PreferenceUtils;

/**
 * Keeps the last state a device panel showed for each device in the preferences.
 */
public class DeviceStateSync {
    private static final String KEY_PREFIX = "device_state_";

    public static void saveState(String did, String state) {
        // One key per did (prefix plus did), so a new save replaces that device's last state.
        PreferenceUtils.putStrings(new String[]{KEY_PREFIX + did}, new String[]{state});
    }
}
