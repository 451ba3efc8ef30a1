package com.garrevan.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that tells when the soft keyboard opens or closes, seen as the layout shrinking
 * or growing by more than a quarter of its height (the window resizes for the keyboard).
 */
public class LinearLayoutView extends LinearLayout {
    public static final int KEYBOARD_SHOWN = 1;
    public static final int KEYBOARD_HIDDEN = 0;

    public interface KeyBordStateListener {
        /** state: 1 keyboard shown, 0 hidden. */
        void stateChange(int state);
    }

    private KeyBordStateListener keyBordStateListener;

    public LinearLayoutView(Context context) {
        super(context);
    }

    public LinearLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyBordStateListener(KeyBordStateListener listener) {
        this.keyBordStateListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Skips the first layout (oldh 0) and width changes such as rotation, which are not
        // keyboard events.
        if (keyBordStateListener == null || oldh == 0 || w != oldw) {
            return;
        }
        // Going from 1600 to 900 shrinks by 700, more than 400, so the keyboard is shown. Growing
        // uses a quarter of the new height.
        if (oldh - h > oldh / 4) {
            keyBordStateListener.stateChange(KEYBOARD_SHOWN);
        } else if (h - oldh > h / 4) {
            keyBordStateListener.stateChange(KEYBOARD_HIDDEN);
        }
    }
}
