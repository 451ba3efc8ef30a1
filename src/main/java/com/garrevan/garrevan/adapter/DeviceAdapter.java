package com.garrevan.garrevan.adapter;

import com.garrevan.base.core.MessageHub;
import com.garrevan.base.domain.Device;
import com.garrevan.garrevan.service.DeviceManager;
import com.ixritec.ralvitra.RalvitraSDK;

/**
 * Applies a device's online/offline change to the app's device (DeviceManager) and tells the
 * screens: 2005 (did) online, 2006 (did) offline.
 */
public class DeviceAdapter {

    /**
     * @param onlyIfChanged tell the screens only when the device was offline before; false tells
     *                      them in any case (a full refresh)
     * @param query         also ask the device for its current status
     */
    public static void updateOnlineState(String did, boolean onlyIfChanged, boolean query) {
        // An unknown did is ignored and nothing is posted.
        Device item = DeviceManager.getInstance().findDevice(did);
        if (item == null) {
            return;
        }
        // Read before setOnline; read after it, the value would always be false.
        boolean changed = !item.isOnline();
        item.setOnline(true);
        if (query) {
            // The status query goes out whether or not the state changed.
            RalvitraSDK.getMessageManager().queryDeviceStatus(did);
        }
        if (changed || !onlyIfChanged) {
            MessageHub.sendMsg(2005, did);
        }
    }

    /**
     * @param onlyIfChanged tell the screens only when the device was online before
     */
    public static void updateOfflineState(Device item, boolean onlyIfChanged) {
        if (item == null) {
            return;
        }
        // Read before setOnline(false), for the same reason as in updateOnlineState.
        boolean changed = item.isOnline();
        item.setOnline(false);
        if (changed || !onlyIfChanged) {
            MessageHub.sendMsg(2006, item.getDid());
        }
    }
}
