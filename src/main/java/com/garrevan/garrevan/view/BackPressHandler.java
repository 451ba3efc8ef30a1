package com.garrevan.garrevan.view;

import android.view.KeyEvent;

/**
 * A screen part (a fragment) that can take the back key before its activity does.
 */
public interface BackPressHandler {
    /** @return true when the key was used */
    boolean handleKeyDown(int keyCode, KeyEvent event);
}
