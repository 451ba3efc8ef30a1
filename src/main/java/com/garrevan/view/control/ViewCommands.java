package com.garrevan.view.control;

import com.garrevan.base.util.LogUtil;
import com.garrevan.view.domain.DeviceView;
import com.garrevan.view.manager.DeviceViewCache;

/**
 * Commands on the device views the engine has built.
 */
public class ViewCommands {
    private static final String TAG = ViewCommands.class.getSimpleName();

    /**
     * Closes the device's view: it stops following the device's status and leaves the cache.
     *
     * @param reason "0" when the panel was closed by the user
     */
    public static void closeDeviceView(String did, String reason) {
        // Removing the view from the cache is the whole close. A did with no cached view is only
        // logged, with "(none)".
        DeviceView view = DeviceViewCache.remove(did);
        LogUtil.logDebug(TAG, "close device view " + did + " reason " + reason + (view == null ? " (none)" : ""));
    }

    /**
     * The device is gone: its view is closed.
     */
    public static void onDeviceRemoved(String did) {
        // "1" marks a close not made by the user.
        closeDeviceView(did, "1");
    }
}
