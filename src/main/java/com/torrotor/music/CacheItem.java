/*
 * Holds one cache entry's download status, saved mark, file name and playback position as public
 * fields with defaults.
 */
package com.torrotor.music;

/**
 * One entry of an AudioCacheMap. pinned is the "saved in cache" mark: the file named fileName in
 * the cache directory holds the complete download. progress is the saved playback position.
 */
public class CacheItem {

    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    public Status status = Status.NONE;
    public boolean pinned = false;
    /**
     * Empty rather than null when no file is named.
     */
    public String fileName = "";
    public int progress = 0;

    /**
     * A new item every time, so a caller that changes it cannot change anyone else's.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
