/*
 * Thin wrappers over android.util.Log. Each passes the message through String.valueOf, so a null
 * message is logged as the text null. log() always uses the fixed tag.
 */
package com.ixritec.ralvitra.util;

import android.util.Log;

/**
 * Log output of the cloud client (logcat).
 */
public class Logger {

    private static final String TAG = "ralvitra";

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}
