package com.torrotor.music;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache: track URL (the key) -> CacheItem. The downloaded files live in getDirectory()
 * on external storage under the item's fileName. The service, the sync task and the cache
 * services use a map from different threads, so every access locks the map; listeners are called
 * outside the lock.
 */
public class AudioCacheMap {

    /**
     * Told when a merge drops a file.
     */
    public interface MapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** Shared empty map, for callers that need a map but have none. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Version written at the start of a cache file. */
    private static final int FILE_VERSION = 1;

    public volatile AudioCacheListener.StatusListener itemListener = null;
    public volatile MapListener mapListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /**
     * The folder of the cached files, the app's own folder on external storage.
     */
    public static String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.torrotor.music/files/audio_cache").getAbsolutePath();
    }

    /**
     * The item for key, or CacheItem.empty() when the map has none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    /**
     * Adds the item when missing. A status that differs from the old one goes to itemListener.
     */
    public void setStatus(String key, CacheItem.Status status) {
        if (key == null || status == null) return;
        CacheItem.Status old;
        synchronized (this) {
            CacheItem item = obtain(key);
            old = item.status;
            item.status = status;
        }
        AudioCacheListener.StatusListener listener = itemListener;
        if (old != status && listener != null) listener.onStatusChanged(key, status);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return item != null && item.pinned;
    }

    public synchronized void setCached(String key, boolean cached) {
        if (key == null) return;
        obtain(key).pinned = cached;
    }

    public synchronized void setFileName(String key, String fileName) {
        if (key == null) return;
        obtain(key).fileName = (fileName != null) ? fileName : "";
    }

    public synchronized void setProgress(String key, int progress) {
        if (key == null) return;
        obtain(key).progress = progress;
    }

    /**
     * Absolute path of the key's file, or "" when the key has no file name.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        if (item == null || item.fileName == null || item.fileName.length() == 0) return "";
        return new File(getDirectory(), item.fileName).getAbsolutePath();
    }

    /**
     * A file name for the URL: its last path segment in safe characters behind a hash of the whole
     * URL, so one URL always gets the same name and two URLs ending alike get different ones.
     */
    public String createFileName(String key) {
        String name = (key != null) ? key : "";
        int end = name.length();
        int i = name.indexOf('?');
        if (i >= 0) end = i;
        i = name.indexOf('#');
        if (i >= 0 && i < end) end = i;
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end);
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64) name = name.substring(name.length() - 64);
        if (name.length() == 0) name = "audio";
        return String.format(Locale.US, "%08x_%s", (key != null) ? key.hashCode() : 0, name);
    }

    /**
     * Folds other into this map. For a key in both, other's entry wins unless only this map's
     * entry is saved in the cache. A file named by the losing entry and by no winner is deleted
     * and reported to mapListener; status changes go to itemListener.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) return;
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine;
            CacheItem kept;
            synchronized (this) {
                mine = items.get(key);
                kept = (mine != null && mine.pinned && !theirs.pinned) ? mine : theirs;
                items.put(key, kept);
            }
            CacheItem dropped = (kept == theirs) ? mine : theirs;
            if (dropped != null && dropped.fileName.length() > 0 && !dropped.fileName.equals(kept.fileName)) {
                File file = new File(getDirectory(), dropped.fileName);
                if (file.exists()) {
                    boolean success = file.delete();
                    MapListener listener = mapListener;
                    if (listener != null) listener.onFileDeleted(key, file.getAbsolutePath(), success);
                }
            }
            CacheItem.Status old = (mine != null) ? mine.status : CacheItem.Status.NONE;
            AudioCacheListener.StatusListener listener = itemListener;
            if (kept.status != old && listener != null) listener.onStatusChanged(key, kept.status);
        }
    }

    /**
     * Writes the map as a cache file: version, count, then key, status, mark, file name and
     * progress of each item.
     */
    void write(DataOutputStream out) throws IOException {
        Map<String, CacheItem> copy = snapshot();
        out.writeInt(FILE_VERSION);
        out.writeInt(copy.size());
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.pinned);
            out.writeUTF(item.fileName);
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /**
     * Reads what write wrote into this map, without telling the listeners.
     */
    void read(DataInputStream in) throws IOException {
        int version = in.readInt();
        if (version != FILE_VERSION) throw new IOException("Unknown cache file version " + version);
        int count = in.readInt();
        if (count < 0) throw new IOException("Bad cache file item count " + count);
        Map<String, CacheItem> loaded = new LinkedHashMap<String, CacheItem>();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            try {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Bad cache item status", e);
            }
            item.pinned = in.readBoolean();
            item.fileName = in.readUTF();
            item.progress = in.readInt();
            loaded.put(key, item);
        }
        synchronized (this) {
            items.putAll(loaded);
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Copies of the items, so another map or a writer never shares an item with this one.
     */
    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            CacheItem clone = new CacheItem();
            clone.status = item.status;
            clone.pinned = item.pinned;
            clone.fileName = item.fileName;
            clone.progress = item.progress;
            copy.put(entry.getKey(), clone);
        }
        return copy;
    }
}
