/*
 * Resolves attributes against a context's theme and reads the two standard text colours of a given
 * theme. loadThemeColors yields a two-entry array that accentFrom and tintFrom take apart. Entry 0
 * is the accent. Entry 1 is the tint unless it holds the -1 marker, in which case the accent
 * stands in.
 */
package com.torrotor.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and themes from the activity's theme.
 */
final class ThemeHelper {

    private ThemeHelper() {}

    /**
     * The colour an attribute of the current theme names, or 0 when it names none.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, attribute and resource references are followed to the final
        // value, so data holds the colour itself when the chain ends in a colour.
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        return value.data;
    }

    /**
     * The theme resource an attribute of the current theme names, or 0 when it names none.
     */
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, a reference is kept, so resourceId names the theme. An attribute
        // holding a plain value has resourceId 0, and its data is returned instead.
        if (!context.getTheme().resolveAttribute(attr, value, false)) return 0;
        return value.resourceId != 0 ? value.resourceId : value.data;
    }

    /**
     * The primary and secondary text colours of a theme, -1 where the theme has none.
     */
    static int[] loadThemeColors(Context context, int themeId) {
        TypedArray ta = context.obtainStyledAttributes(themeId,
                new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
        int[] colors = new int[]{ta.getColor(0, -1), ta.getColor(1, -1)};
        // Both colours are copied into the array before recycle, because a recycled TypedArray
        // must not be read again.
        ta.recycle();
        return colors;
    }

    /**
     * The accent for controls on the theme's background: its primary text colour.
     */
    static int accentFrom(int[] colors) {
        // Expects the array from loadThemeColors; entry 0 may itself be -1 when the theme lacks
        // textColorPrimary.
        return colors[0];
    }

    /**
     * The tint of idle indicators: the theme's secondary text colour, else the accent.
     */
    static int tintFrom(int[] colors, int accent) {
        // For example, {0xFF000000, -1} gives the accent, while {0xFF000000, 0xFF888888} gives
        // 0xFF888888.
        return colors[1] != -1 ? colors[1] : accent;
    }
}
