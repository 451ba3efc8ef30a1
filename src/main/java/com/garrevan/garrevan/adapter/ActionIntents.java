package com.garrevan.garrevan.adapter;

import android.content.Intent;

import com.garrevan.base.define.AppConfig;

/**
 * Builds the intents that open the app's screens by action name ("app_main", "app_login", ...).
 * Each screen declares its action in the manifest with the category added here.
 */
public class ActionIntents {

    public static Intent createActionIntent(String action) {
        Intent intent = new Intent(action);
        // This category must match the one in the screen's manifest intent filter, or no activity
        // resolves the intent.
        intent.addCategory(AppConfig.defaultAppName);
        return intent;
    }
}
