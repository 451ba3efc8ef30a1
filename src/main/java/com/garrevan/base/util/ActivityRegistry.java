package com.garrevan.base.util;

import android.app.Activity;

/**
 * Named references to activities that must be reachable while a flow is open (e.g. the splash
 * screen while its protocol dialog waits). Nothing in this app looks them up, so nothing is kept.
 */
public class ActivityRegistry {

    /**
     * Holds no reference, so a registered activity can still be garbage collected.
     */
    public static void register(String name, Activity activity) {
    }

    public static void release() {
    }
}
