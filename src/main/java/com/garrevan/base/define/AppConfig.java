package com.garrevan.base.define;

import android.content.Intent;

/**
 * Build-time settings of the app on the base library.
 */
public class AppConfig {
    /** Channel the server knows the app by (version check, news, connection setup). */
    public static String channelName = "zhinengnuanju";
    /** Product-tree id (tid) of the devices this app handles. */
    public static String appChannel = "zhinengnuanju";
    /** Folder names under the storage root: Constant.baseDir and its cloudWindow folder. */
    public static final String BASE_DIR = "garrevan";
    public static final String SUB_DIR = "cloudWindow";
    /** Devices can be shared with other accounts (Home with the share menu). */
    public static boolean shareEnabled = true;
    /** Logs in again on start with the saved account. */
    public static boolean autoLogin = true;
    /** Category of the intents that open the app's screens by action name. */
    public static String defaultAppName = Intent.CATEGORY_DEFAULT;
    /** Page where the app can be downloaded, put in shared texts. */
    public static String downloadPageUrl = "https://www.example.com/download";
    /** The product's WeChat app id; none is part of this source. */
    public static String wechatAppId = "";
}
