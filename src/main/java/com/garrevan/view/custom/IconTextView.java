package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A tab indicator of the main screen: a text with its icon on top. The icon alpha says how much the
 * tab is selected (0 not at all, 1 fully, in between while the pages are swiped); the icon and the
 * text go from grey to the theme colour with it.
 */
public class IconTextView extends TextView {
    /**
     * Colours are ARGB; blend() mixes only the RGB channels and always gives full opacity.
     */
    private static final int COLOR_NORMAL = 0xFF9E9E9E;
    private static final int COLOR_SELECTED = 0xFF2E8BE6;

    private float iconAlpha = 0f;

    public IconTextView(Context context) {
        super(context);
        setIconAlpha(0f);
    }

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIconAlpha(0f);
    }

    public void setIcon(int resId) {
        Drawable icon = getContext().getDrawable(resId);
        setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        // A new icon gets the current alpha at once.
        setIconAlpha(iconAlpha);
    }

    public void setIconAlpha(float alpha) {
        iconAlpha = alpha;
        int color = blend(COLOR_NORMAL, COLOR_SELECTED, alpha);
        setTextColor(color);
        Drawable icon = getCompoundDrawables()[1];
        if (icon != null) {
            // mutate() keeps the tint off other users of the same drawable.
            icon.mutate().setTint(color);
        }
    }

    private static int blend(int from, int to, float ratio) {
        int color = 0xFF000000;
        // Shifts 0, 8 and 16 take the blue, green and red bytes. With ratio 0.5, red goes from
        // 0x9E to 0x2E: 158 + (46 - 158) × 0.5 = 102, which is 0x66.
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = (from >> shift) & 0xFF;
            int b = (to >> shift) & 0xFF;
            // The & 0xFF keeps each channel in its byte; the ratio should stay between 0 and 1.
            color |= ((int) (a + (b - a) * ratio) & 0xFF) << shift;
        }
        return color;
    }
}
