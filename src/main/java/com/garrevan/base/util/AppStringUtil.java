package com.garrevan.base.util;

import android.content.Context;
import android.os.Build;

/**
 * Short texts about the app, used as file name suffixes.
 */
public class AppStringUtil {

    /**
     * "_" + version name; withDevice adds "_" + device model. "" without a context.
     */
    public static String getAppInfo(boolean withDevice, Context context) {
        if (context == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder("_").append(ToastUtil.getVersionName(context));
        if (withDevice) {
            sb.append("_").append(Build.MODEL);
        }
        // Removes every character other than letters, digits, dot, underscore and dash, so spaces
        // in a model name vanish: "_1.2_Model X" gives "_1.2_ModelX".
        return sb.toString().replaceAll("[^A-Za-z0-9._-]", "");
    }
}
