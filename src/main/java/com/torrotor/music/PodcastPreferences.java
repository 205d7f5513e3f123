/*
 * Reads the streaming mode from the default shared preferences and falls back to STREAM when the
 * preference is unset.
 */
package com.torrotor.music;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the user's playback preferences from the default shared preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {}

    static StreamingMode getStreamingMode(Context context) {
        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // StreamingMode constant.
        return StreamingMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("streaming_mode", StreamingMode.STREAM.name()));
    }
}
