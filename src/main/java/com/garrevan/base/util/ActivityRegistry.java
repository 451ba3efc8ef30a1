package com.garrevan.base.util;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Named references to activities that must be reachable while a flow is open (e.g. the splash
 * screen while its protocol dialog waits). release() drops them all.
 */
public class ActivityRegistry {
    private static final Map<String, Activity> activities = new HashMap<>();

    public static synchronized void register(String name, Activity activity) {
        activities.put(name, activity);
    }

    public static synchronized void release() {
        activities.clear();
    }
}
