package com.garrevan.base;

import android.app.Application;

import com.baidu.location.LocationClient;
import com.garrevan.base.data.PreferenceUtils;
import com.garrevan.base.util.ActivityHolder;
import com.garrevan.garrevan.logic.AccountHolder;
import com.ixritec.ralvitra.RalvitraSDK;

/**
 * Application base. On start it sets the storage directories (the product app's initDirectories)
 * before anything reads them (LogUtil's and HttpManager's static setup), fills ActivityHolder with
 * the contexts and the saved account, and starts the IoT client, which binds CloudService. The
 * location client is created once the user has agreed to the privacy terms.
 */
public class CloudWindowApp extends Application {
    /** The app is in front and the IoT client has been told so. */
    public static boolean inFront = false;
    /** The splash screen has started the main screen once in this process. */
    public static boolean launched = false;
    /** The devices' states are to be queried again when a screen comes to the front. */
    public static boolean needsStatusQuery = false;

    protected String rootDir;
    public LocationService locationService;

    @Override
    public void onCreate() {
        super.onCreate();
        ActivityHolder.appContext = getApplicationContext();
        // Until a screen is known, the application context serves as the current one.
        ActivityHolder.currentActivity = getApplicationContext();
        // Runs before the account is restored and the IoT client starts, so both find the
        // directories set.
        initDirectories();
        AccountHolder.restore();
        RalvitraSDK.init(this, null);
        // Read after init, since the user comes from the IoT client.
        AccountHolder.user = RalvitraSDK.getCurrentUser();
        ActivityHolder.user = AccountHolder.user;
        // Without the stored agreement, no location client is created at start.
        if (PreferenceUtils.getBoolean("read_and_agree_protocol", false)) {
            onPrivacyAgreed();
        }
    }

    /** Sets rootDir and the directories under it (Constant, ActivityHolder.htmlRootPath). */
    protected void initDirectories() {
    }

    /** The user agreed to the privacy terms: the location SDK may run. */
    public void onPrivacyAgreed() {
        LocationClient.setAgreePrivacy(true);
        // Calling this again, for example after a later agreement, keeps the one existing service.
        if (locationService == null) {
            locationService = new LocationService(getApplicationContext());
        }
    }
}
