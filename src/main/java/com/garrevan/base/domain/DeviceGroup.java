package com.garrevan.base.domain;

import java.util.HashSet;

/**
 * A user's group of devices: id, name and the device ids (dids) in it.
 */
public class DeviceGroup {
    private int id;
    private String name;
    private HashSet<String> deviceIds = new HashSet<>();

    public DeviceGroup(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live set, not a copy, so adding or removing dids through it changes the group. A
     * did added twice is kept once.
     */
    public HashSet<String> getDeviceIds() {
        return deviceIds;
    }
}
