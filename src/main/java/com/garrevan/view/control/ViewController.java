package com.garrevan.view.control;

import android.view.View;

import com.garrevan.view.widget.BaseContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the panel screen in front and the views the engine lays over the panel (the mask shown
 * while a command waits for the device's answer).
 */
public class ViewController {
    /** The panel screen in front. */
    public static BaseContainer currentActivity;

    /**
     * One instance for the app; its list of views lives as long as the process.
     */
    private static final ViewController instance = new ViewController();
    private final List<View> views = new ArrayList<>();

    public static ViewController getInstance() {
        return instance;
    }

    public void registerView(View view) {
        // The same view can be added twice; it stays until clearAll().
        views.add(view);
    }

    /**
     * Shows or hides the registered views.
     */
    public void showViews(boolean show) {
        for (View view : views) {
            // Hidden views use GONE, so they also give up their space.
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void releaseContainer() {
        // Only the static reference is dropped; registered views stay.
        currentActivity = null;
    }

    public void clearAll() {
        views.clear();
    }
}
