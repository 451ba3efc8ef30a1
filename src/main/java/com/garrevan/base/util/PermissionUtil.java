/*
 * Checks single runtime permissions and asks the system for groups of them, tagging each request
 * with one of the codes below so the activity's result callback can tell the requests apart; the
 * BLE request picks its permissions by Android version.
 */
package com.garrevan.base.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks and requests. The results come back to the activity's
 * onRequestPermissionsResult under these request codes.
 */
public class PermissionUtil {
    /**
     * The codes are distinct (1, 2, 4), so a result's request code maps back to one kind of
     * request.
     */
    public static final int REQUEST_STORAGE = 1;
    public static final int REQUEST_PERMISSION = 2;
    /** Location, and the BLE scan permissions (which include location before Android 12). */
    public static final int REQUEST_LOCATION = 4;

    public static boolean hasPermission(Context context, String permission) {
        // A null context answers false instead of reaching checkSelfPermission.
        return context != null
                && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestStoragePermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                REQUEST_STORAGE);
    }

    public static void requestLocationPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                REQUEST_LOCATION);
    }

    /** The permissions a BLE scan needs: the Bluetooth ones from Android 12 on, location before. */
    public static void requestBlePermission(Activity activity) {
        String[] permissions;
        // 31 is Android 12, from which BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist; fine location
        // is still asked alongside them.
        if (Build.VERSION.SDK_INT >= 31) {
            permissions = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION};
        } else {
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION};
        }
        // Both branches use REQUEST_LOCATION, so the result callback handles BLE and plain
        // location requests alike.
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_LOCATION);
    }

    public static void requestPermission(Activity activity, String permission) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_PERMISSION);
    }
}
