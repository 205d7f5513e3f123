/*
 * A one-method callback for tag results; the implementation shown also accepts a null argument.
 */
package com.torrotor.music;

/**
 * Receives the tags found for a track; TrackInfoTagsCallback implements it.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
