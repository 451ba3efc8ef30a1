package com.garrevan.garrevan.helper;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Setup for screens with a form under an immersive status bar: there the window does not resize
 * for the soft keyboard, so the content view is resized to the visible area by hand. That keeps
 * the form above the keyboard and lets keyboard-watching layouts see the change.
 */
public class ActivityHelper {

    public static void initActivity(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        // Nothing to do before setContentView has added a child.
        if (content == null || content.getChildCount() == 0) {
            return;
        }
        final View child = content.getChildAt(0);
        child.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private int lastVisibleHeight;

            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                child.getWindowVisibleDisplayFrame(visible);
                int visibleHeight = visible.bottom;
                // Each resize causes another layout pass; skipping an unchanged height keeps this
                // from looping.
                if (visibleHeight <= 0 || visibleHeight == lastVisibleHeight) {
                    return;
                }
                lastVisibleHeight = visibleHeight;
                int fullHeight = child.getRootView().getHeight();
                // With a 2000 px root and a visible bottom of 1200, the 800 px gap exceeds 500, so
                // the content becomes 1200 tall; a 100 px gap leaves MATCH_PARENT.
                ViewGroup.LayoutParams params = child.getLayoutParams();
                // the keyboard takes more than a quarter of the screen: fit the content above it
                params.height = fullHeight - visibleHeight > fullHeight / 4 ? visibleHeight : ViewGroup.LayoutParams.MATCH_PARENT;
                child.requestLayout();
            }
        });
    }
}
