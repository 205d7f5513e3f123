/*
 * A mutable holder for three tag strings. Unset fields stay null, and TrackInfoTagsCallback copies
 * them as they are.
 */
package com.torrotor.music;

/**
 * A track's tags as handed to TrackInfoCallback.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
