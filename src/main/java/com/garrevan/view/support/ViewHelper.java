package com.garrevan.view.support;

import android.content.Context;

/**
 * Holds the application context the device views are built with, from the main screen's start
 * to its end.
 */
public class ViewHelper {
    private static Context context;

    public static void init(Context ctx) {
        // Keeps the application context, not the one passed, so no screen is held after it closes.
        context = ctx.getApplicationContext();
    }

    public static void release() {
        context = null;
    }
}
