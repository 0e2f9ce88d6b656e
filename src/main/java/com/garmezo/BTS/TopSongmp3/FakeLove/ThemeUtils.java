package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme. Main thread only.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * Returns 0 when the theme leaves the attribute unset.
     */
    static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    static int getPrimaryColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour; without one, the active colour at half alpha.
     */
    static int getSecondaryColor(Context themed, int active) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        int color = a.hasValue(0) ? a.getColor(0, active) : (active & 0x00FFFFFF) | 0x80000000;
        a.recycle();
        return color;
    }
}
