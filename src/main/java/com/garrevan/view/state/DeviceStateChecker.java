package com.garrevan.view.state;

import com.garrevan.base.domain.Device;
import com.garrevan.view.domain.DeviceType;
import com.garrevan.view.manager.DeviceTypeManager;

/**
 * Whether the view engine can show a device: it is known and its type's panel resources are there.
 */
public class DeviceStateChecker {

    public static boolean isReady(Device device) {
        if (device == null) {
            return false;
        }
        DeviceType deviceType = DeviceTypeManager.getInstance().findDeviceType(device.getDeviceType());
        // Any status other than Normal (loading or unchecked), or a type not registered, means the
        // device can't be shown.
        return deviceType != null && deviceType.getStatus() == DeviceType.Status.Normal;
    }
}
