package com.garrevan.garrevan.logic;

import com.ixritec.ralvitra.RalvitraSDK;

/**
 * Online state of a device as the IoT client's message service knows it.
 */
public class DeviceChecker {

    /** Online remotely or in the LAN (service state 1 or 2). */
    public static boolean isOnline(String did) {
        // Any non-zero state counts as online; with no message manager, every device reads
        // offline.
        return RalvitraSDK.getMessageManager() != null && RalvitraSDK.getMessageManager().getStatus(did) != 0;
    }
}
