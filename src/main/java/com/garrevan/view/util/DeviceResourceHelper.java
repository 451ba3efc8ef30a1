package com.garrevan.view.util;

import com.garrevan.base.core.MessageHub;
import com.garrevan.view.domain.DeviceType;
import com.garrevan.view.manager.DeviceTypeManager;
import com.garrevan.view.resource.ResourceChecker;

/**
 * The Home tab's checks of a device type's panel resources before a panel opens. The resources
 * ship with the app (assets) or lie under the type's resPath; the project has no resource server,
 * so fetching them (download) is looking for them again, reported with code 2097.
 */
public class DeviceResourceHelper {

    /**
     * Whether the resources registered for the type (model) are of the version the device reports
     * and in its folder.
     */
    public static boolean checkResourceVersion(String resVer, String folder, String model) {
        DeviceType deviceType = DeviceTypeManager.getInstance().findDeviceType(model);
        return deviceType != null
                && (resVer == null || resVer.equals(deviceType.getResVer()))
                && (folder == null || folder.equals(deviceType.getFolder()));
    }

    public static boolean exists(String folder, DeviceType deviceType) {
        return ResourceChecker.exists(deviceType.getResPath(), folder, deviceType.getType());
    }

    public static void download(DeviceType deviceType) {
        deviceType.setStatus(DeviceType.Status.Loading);
        deviceType.localCheck();
        MessageHub.sendMsg(2097, deviceType.getType());
    }
}
