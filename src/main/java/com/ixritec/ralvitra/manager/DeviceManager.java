package com.ixritec.ralvitra.manager;

import com.ixritec.ralvitra.bean.export.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * The account's devices as the cloud reported them on the current session.
 */
public class DeviceManager {

    private static final DeviceManager instance = new DeviceManager();

    private final List<Device> devices = new ArrayList<Device>();

    public static DeviceManager getInstance() {
        return instance;
    }

    public Device getDevice(String did) {
        if (did == null) {
            return null;
        }
        synchronized (devices) {
            for (Device device : devices) {
                if (did.equalsIgnoreCase(device.getDid())) {
                    return device;
                }
            }
        }
        return null;
    }

    /** A copy, so callers may iterate while the list is replaced. */
    public List<Device> getDevices() {
        synchronized (devices) {
            return new ArrayList<Device>(devices);
        }
    }

    public void setDevices(List<Device> list) {
        synchronized (devices) {
            devices.clear();
            devices.addAll(list);
        }
    }

    public void removeDevice(String did) {
        synchronized (devices) {
            devices.remove(getDevice(did));
        }
    }

    void setAllOffline() {
        synchronized (devices) {
            for (Device device : devices) {
                device.setOnline(false);
            }
        }
    }
}
