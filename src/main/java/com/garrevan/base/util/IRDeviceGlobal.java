package com.garrevan.base.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide state of the infrared (remote-control) devices.
 */
public class IRDeviceGlobal {
    /** The remove-timer-tasks tip (message 2078) has been shown in this process. */
    public static boolean removeTimerTipShown = false;

    private static final List<Object> devices = new ArrayList<>();

    /** Keeps a copy of the current device list. */
    public static void updateDevices(List<?> list) {
        synchronized (devices) {
            devices.clear();
            if (list != null) {
                devices.addAll(list);
            }
        }
    }
}
