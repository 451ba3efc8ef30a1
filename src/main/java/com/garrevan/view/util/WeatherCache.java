package com.garrevan.view.util;

import android.app.Activity;
import android.content.Context;

import com.garrevan.base.data.PreferenceUtils;
import com.garrevan.base.util.ActivityHolder;

import org.json.JSONObject;

/**
 * The last weather the home header fetched: the answer itself (preference "weather", which the
 * header shows at once on the next start) and when it was fetched.
 */
public class WeatherCache {
    private static final String KEY_WEATHER = "weather";
    private static final String KEY_TIME = "weather_time";
    private static final WeatherCache instance = new WeatherCache();

    /** The screen showing the weather header. */
    public static Activity currentActivity;

    public static WeatherCache getInstance() {
        return instance;
    }

    /** When the cached weather was fetched (ms), 0 when there is none. */
    public long getUpdateTime() {
        // Reads the preferences file named PreferenceUtils.PREFS_NAME, so
        // ActivityHolder.appContext must already be set.
        return ActivityHolder.appContext.getSharedPreferences(PreferenceUtils.PREFS_NAME, Context.MODE_PRIVATE)
                .getLong(KEY_TIME, 0);
    }

    public void save(JSONObject weather, long time) {
        // Both keys are written in one call: the weather as its JSON text, the time in ms.
        PreferenceUtils.putValues(new String[]{KEY_WEATHER, KEY_TIME}, new Object[]{weather.toString(), time});
    }
}
