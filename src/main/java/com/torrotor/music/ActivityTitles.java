package com.torrotor.music;

import android.content.Context;

/**
 * Titles of the app's activities by their index in R.array.activity_000_classes. The title of
 * class X is the string resource X_activity_title.
 */
final class ActivityTitles {

    private ActivityTitles() {}

    /**
     * Returns "" for an index outside the array or a class without a title string.
     */
    static String getTitle(Context context, int idx) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (idx < 0 || idx >= classes.length) return "";
        int id = context.getResources().getIdentifier(classes[idx] + "_activity_title", "string",
                context.getPackageName());
        return id != 0 ? context.getString(id) : "";
    }
}
