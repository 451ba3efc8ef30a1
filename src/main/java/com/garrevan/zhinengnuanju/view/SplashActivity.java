package com.garrevan.zhinengnuanju.view;

/**
 * The product's start screen. This app has no first-use guide screen, so a new user goes straight
 * to the main screen.
 */
public class SplashActivity extends com.garrevan.garrevan.view.SplashActivity {

    /**
     * The base screen asks this on every launch; false skips the guide even on the first one.
     */
    @Override
    protected boolean showGuide() {
        return false;
    }
}
