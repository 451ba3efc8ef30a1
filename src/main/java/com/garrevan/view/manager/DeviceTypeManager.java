package com.garrevan.view.manager;

import com.garrevan.base.domain.Device;
import com.garrevan.view.domain.DeviceType;

import java.util.HashMap;
import java.util.Map;

/**
 * The device types the view engine knows, by type code (the device's model code), with the state
 * of their panel resources.
 */
public class DeviceTypeManager {
    private static final DeviceTypeManager instance = new DeviceTypeManager();

    /**
     * Keyed by type code. All access is synchronized on the single instance.
     */
    private final Map<String, DeviceType> types = new HashMap<>();

    public static DeviceTypeManager getInstance() {
        return instance;
    }

    public synchronized DeviceType findDeviceType(String type) {
        return type == null ? null : types.get(type);
    }

    public synchronized void addDeviceType(DeviceType deviceType) {
        // A type with the same code replaces the one registered before.
        types.put(deviceType.getType(), deviceType);
    }

    /**
     * Registers the device's type, checking its resources, and points the device at them: a
     * device without a resource folder takes its type's, which is the type code unless set, one
     * without a resource path takes its type's (downloaded resources), and one still without a
     * resource path has its page in the app's assets.
     */
    public synchronized void addDevice(Device device) {
        String type = device.getDeviceType();
        if (type == null) {
            // A device without a type code is neither registered nor pointed at resources.
            return;
        }
        DeviceType deviceType = types.get(type);
        // The first device of a type fixes the type's resource version, folder and path. Later
        // devices of that type don't change them.
        if (deviceType == null) {
            String folder = device.getFolder() != null ? device.getFolder() : type;
            deviceType = new DeviceType(type, device.getResVer(), folder, DeviceType.Status.None, false);
            deviceType.setResPath(device.getResPath());
            deviceType.localCheck();
            types.put(type, deviceType);
        }
        if (device.getFolder() == null) {
            device.setFolder(deviceType.getFolder());
        }
        // An empty path counts as missing.
        if (device.getResPath() == null || device.getResPath().length() == 0) {
            device.setResPath(deviceType.getResPath());
        }
        // The page comes from assets only when neither the device nor its type has a path.
        if (device.getResPath() == null || device.getResPath().length() == 0) {
            device.setLocalHtml(true);
        }
    }

    /**
     * Checks the resources of every type again.
     */
    public synchronized void refresh() {
        for (DeviceType deviceType : types.values()) {
            deviceType.localCheck();
        }
    }

    public synchronized void clear() {
        types.clear();
    }
}
