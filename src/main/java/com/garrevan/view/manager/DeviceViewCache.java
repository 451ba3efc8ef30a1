package com.garrevan.view.manager;

import com.garrevan.base.domain.Device;
import com.garrevan.view.domain.DeviceView;

import java.util.HashMap;
import java.util.Map;

/**
 * The device views built by the engine, by device id. A view leaving the cache is released.
 */
public class DeviceViewCache {
    private static final Map<String, DeviceView> views = new HashMap<>();

    public static synchronized void put(String did, DeviceView view) {
        DeviceView old = views.put(did, view);
        // Replacing releases the old view. Putting the same view again keeps it following its
        // device.
        if (old != null && old != view) {
            old.release();
        }
    }

    public static void remove(Device device) {
        remove(device.getDid());
    }

    /**
     * Returns the released view, or null when none was cached for the id.
     */
    public static synchronized DeviceView remove(String did) {
        DeviceView view = views.remove(did);
        if (view != null) {
            view.release();
        }
        return view;
    }
}
