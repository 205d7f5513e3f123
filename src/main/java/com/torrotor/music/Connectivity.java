/*
 * Answers network questions through static methods, using the Context stored by init; init must
 * run before either query.
 */
package com.torrotor.music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for callers without a Context. MusicApplication hands over the application
 * context once, when the app's process starts.
 */
final class Connectivity {

    private static Context context;

    private Connectivity() {}

    static void init(Context appContext) {
        context = appContext;
    }

    private static NetworkInfo activeNetwork() {
        // A missing ConnectivityManager counts as no network.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * True while an active network is connected.
     */
    static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * True when the active network is Wi-Fi, so queued downloads may run.
     */
    static boolean isWifiAllowed() {
        NetworkInfo info = activeNetwork();
        // Mobile data and any other network type count as not allowed, even when connected.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
