package com.garrevan.view.manager;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen's size and density, read once at start for the device views.
 */
public class DisplayHelper {
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Density starts at 1 so sizes scale 1:1 before init. Width and height stay 0 until then.
     */
    public static float density = 1f;

    public static void init(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        density = dm.density;
    }
}
