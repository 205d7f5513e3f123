package com.torrotor.music;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ad. The ad container stays hidden so the screen runs
 * without one.
 */
final class AdHelper {

    private AdHelper() {}

    static void loadAd(Activity activity, LinearLayout layout) {
        if (layout != null) layout.setVisibility(View.GONE);
    }

    static void refresh() {
    }
}
