package com.garrevan.view.manager;

import com.ixritec.ralvitra.RalvitraSDK;

/**
 * Brings the shown state of the devices up to date: the IoT client queries the status of every
 * online device; the answers come back as status pushes (code 2061).
 */
public class DeviceStatusChecker {
    private static final DeviceStatusChecker instance = new DeviceStatusChecker();

    public static DeviceStatusChecker getInstance() {
        return instance;
    }

    public void checkAll() {
        // This only starts the queries. The answers arrive later as 2061 pushes, which each open
        // DeviceView handles.
        RalvitraSDK.getMessageManager().queryAllDevStatus();
    }
}
