package com.garrevan.garrevan.util;

import android.content.Context;

public class StatusBarUtil {

    /** Height in pixels of the system status bar, 0 when the system does not say. */
    public static int getStatusBarHeight(Context context) {
        // The dimension is looked up by name among the platform's resources; id 0 means it is not
        // defined.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
