package com.garrevan.base.util;

import java.util.List;

/**
 * Process-wide state of the infrared (remote-control) devices.
 */
public class IRDeviceGlobal {
    /** The remove-timer-tasks tip (message 2078) has been shown in this process. */
    public static boolean removeTimerTipShown = false;

    /** Told of the current device list; this app has no infrared devices, so nothing is kept. */
    public static void updateDevices(List<?> list) {
    }
}
