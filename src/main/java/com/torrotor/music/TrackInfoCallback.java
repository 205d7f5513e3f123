package com.torrotor.music;

/**
 * Receives the tags found for a track; Audio545580$17 implements it.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
