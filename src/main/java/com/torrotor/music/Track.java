/*
 * An immutable value holding listener figures, a bitrate and a never-null description.
 * TrackInfoTask.buildTrack creates instances and hands back the shared empty one when every figure
 * is zero and the description is blank. Callers test for no metadata with ==, so a separately
 * built all-zero Track does not count as empty.
 */
package com.torrotor.music;

/**
 * What a track info lookup found: the Shoutcast server figures shown in the info dialog and a
 * description of the track (the current song, the file's tags or the station's name). The shared
 * instance from empty() means "no metadata" and is compared by identity.
 */
public class Track {

    /**
     * Built once, with all figures 0 and the empty string, not null, as its description.
     */
    private static final Track EMPTY = new Track(0, 0, 0, 0, 0, 0, "");

    /**
     * Non-zero when the server reports the stream as up.
     */
    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /**
     * In kbit/s.
     */
    public final int bitrate;
    private final String description;

    Track(int online, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners,
          int bitrate, String description) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        // A null description is stored as the empty string, which is what lets getDescription
        // promise a non-null result.
        this.description = description != null ? description : "";
    }

    public static Track empty() {
        return EMPTY;
    }

    /**
     * Never null; empty when nothing describes the track.
     */
    public String getDescription() {
        return description;
    }
}
