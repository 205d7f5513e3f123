/*
 * Hands the application context to Connectivity when the app's process starts, before its
 * activities and services are created.
 */
package com.torrotor.music;

import android.app.Application;

/**
 * The app's process start: hands the application context to Connectivity.
 */
public class MusicApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Connectivity.init(this);
    }
}
