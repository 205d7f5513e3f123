package com.torrotor.music;

import android.app.PendingIntent;

/**
 * The item calls of the audio cache, as AudioCacheService offers them to a bound client. Keys are
 * the URLs of the tracks.
 */
public interface AudioCacheListener {

    /**
     * Told of every status change of an item in the cache map.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    CacheItem getItem(String key);

    void setItemStatus(String key, CacheItem.Status status);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    void markItemSaved(String key, boolean saved);

    void updateProgress(String key, int progress);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent intent);

    boolean downloadDefault(String key);

    boolean delete(String key);
}
