package com.torrotor.music;

/**
 * Holds the listener type TrackInfoLoadListener implements.
 */
public class TrackLoader {

    public interface ResultListener {
        void onTrackLoaded(Track track);

        void onStatus(String url, int status);
    }
}
