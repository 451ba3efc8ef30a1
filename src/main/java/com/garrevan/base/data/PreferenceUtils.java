/*
 * Every read and write goes through prefs(). It opens the file on first use and opens it again
 * whenever ActivityHolder.appContext has been replaced, so settings always come from the current
 * context's file. Writes are gathered in one editor and applied asynchronously.
 */
package com.garrevan.base.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrevan.base.util.ActivityHolder;

/**
 * The app's settings, in one SharedPreferences file of ActivityHolder.appContext. It opens
 * itself on first use; init() opens it again.
 */
public class PreferenceUtils {
    public static final String PREFS_NAME = "cloudwindow_prefs";
    private static SharedPreferences prefs;
    private static Context context;

    public static synchronized void init() {
        // ActivityHolder.appContext must already be set; if it is null, the getSharedPreferences
        // call throws a NullPointerException.
        context = ActivityHolder.appContext;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static synchronized SharedPreferences prefs() {
        // This compares references, so a different appContext object causes a reopen even when it
        // belongs to the same application.
        if (prefs == null || context != ActivityHolder.appContext) {
            init();
        }
        return prefs;
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void putBooleans(String[] keys, Boolean[] values) {
        putValues(keys, values);
    }

    public static void putStrings(String[] keys, String[] values) {
        putValues(keys, values);
    }

    /** Stores keys[i] = values[i] by the value's type (String, Boolean, Integer, Long, Float). */
    public static void putValues(String[] keys, Object[] values) {
        SharedPreferences.Editor editor = prefs().edit();
        // Keys and values are paired by index, so values must be at least as long as keys. For
        // example, keys {"a","b"} with values {true, null} store a=true and remove b. Any other
        // type is stored through toString().
        for (int i = 0; i < keys.length; i++) {
            Object v = values[i];
            if (v == null) {
                editor.remove(keys[i]);
            } else if (v instanceof Boolean) {
                editor.putBoolean(keys[i], (Boolean) v);
            } else if (v instanceof Integer) {
                editor.putInt(keys[i], (Integer) v);
            } else if (v instanceof Long) {
                editor.putLong(keys[i], (Long) v);
            } else if (v instanceof Float) {
                editor.putFloat(keys[i], (Float) v);
            } else {
                editor.putString(keys[i], v.toString());
            }
        }
        editor.apply();
    }
}
