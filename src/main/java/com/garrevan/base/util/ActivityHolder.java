package com.garrevan.base.util;

import android.content.Context;

import com.garrevan.base.domain.AppVersion;
import com.garrevan.base.domain.Device;
import com.garrevan.base.domain.User;

import java.util.Locale;

/**
 * Process-wide state shared by the screens: the current activity, the application context,
 * the newest app version and a set of flags.
 */
public class ActivityHolder {
    public static final int LIST_STATE_LOADING = 1;
    public static final int LIST_STATE_ERROR = 2;

    /** The activity in front (RootActivity sets it on create and resume). */
    public static Context currentActivity;
    /** The application context, set by the application at start. */
    public static Context appContext;

    /** The signed-in user (kept equal to AccountHolder.user by the account code). */
    public static User user;
    /** The user profile saved at the last login, read back at start. */
    public static User userInfo;

    /** In device mode (deviceMode), the device this app signs its requests as. */
    public static Device deviceInfo;

    /** The newest app version reported by the server, null until checked. */
    public static AppVersion appVersion;

    public static boolean upgradeInstallPending;
    /**
     * The only flag here that starts true; every other flag starts false.
     */
    public static boolean immersionEnabled = true;
    public static boolean immersiveTitleBar;
    public static boolean fullScreenEnabled;
    public static boolean loginOnStart;
    public static boolean dialogPending;
    public static boolean splashStarted;
    public static boolean logoutOnDisconnect;
    public static boolean localeDisabled;
    public static boolean forceOffline;
    public static boolean deviceMode;
    public static boolean created;
    public static boolean needRefresh;
    /** Close the waiting dialog when the server's reply comes in. */
    public static boolean closeDialogOnResponse;

    /**
     * One of LIST_STATE_LOADING or LIST_STATE_ERROR once set. Its initial 0 is neither of them.
     */
    public static int deviceListState;
    public static int regionMode;

    /** Sender name; a 9009 message from it closes every RootActivity. */
    public static String exitFrom;
    /** The device whose panel is open, null when none. */
    public static String currentDeviceId;
    /** Last known position, as text (set by the location listeners). */
    public static String longitude;
    public static String latitude;
    /** Folder of the device types' unpacked panel resources (the storage folder). */
    public static String htmlRootPath;

    /**
     * Before appContext is set this falls back to the JVM default, so the result can change once
     * the application starts.
     */
    public static Locale getLocale() {
        if (appContext != null) {
            return appContext.getResources().getConfiguration().locale;
        }
        return Locale.getDefault();
    }
}
