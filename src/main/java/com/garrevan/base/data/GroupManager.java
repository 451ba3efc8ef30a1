package com.garrevan.base.data;

import com.garrevan.base.domain.DeviceGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The current user's device groups, as last loaded from the server.
 */
public class GroupManager {
    private static GroupManager instance;
    private final List<DeviceGroup> groups = new ArrayList<>();

    public static synchronized GroupManager getInstance() {
        if (instance == null) {
            instance = new GroupManager();
        }
        return instance;
    }

    /** The group with this id, null if there is none. */
    public synchronized DeviceGroup getGroup(int id) {
        // Returns the first group with the id if ids repeat.
        for (DeviceGroup g : groups) {
            if (g.getId() == id) {
                return g;
            }
        }
        return null;
    }

    /** A copy of the groups, in server order. */
    public synchronized List<DeviceGroup> getGroups() {
        // A copy, so callers can change it without touching the loaded groups or the lock.
        return new ArrayList<>(groups);
    }

    /** Replaces the groups with a freshly loaded list. */
    public synchronized void setGroups(List<DeviceGroup> list) {
        groups.clear();
        // list must not be null. A failure leaves the groups already cleared.
        groups.addAll(list);
    }

    public synchronized void clear() {
        groups.clear();
    }
}
