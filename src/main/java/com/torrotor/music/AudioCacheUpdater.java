package com.torrotor.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records in a cache file that is not the current one that KEY was downloaded to PATH
 * (SET_DOWNLOADED, with AUDIO_CACHE_FILENAME naming the file). A map still registered for that
 * file is updated too, so it cannot later overwrite the record. Broadcasts SAVED, ERROR or
 * CANCELLED with every extra of the request, so AUTOPLAY and AUTOPLAY_INTENT come back. Started as
 * a foreground service, so it goes to the foreground as soon as it is started.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST = "com.torrotor.music.AudioCacheUpdater.broadcast.";
    private static final int NOTIFICATION_ID = 2002;

    /** Set when the service is stopped; an update not yet made then ends as CANCELLED. */
    private volatile boolean cancelled = false;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this, R.string.audio_cache_updating));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        if (!"com.torrotor.music.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String fileName = intent.getStringExtra("com.torrotor.music.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.torrotor.music.extra.KEY");
        String path = intent.getStringExtra("com.torrotor.music.extra.PATH");
        String result;
        if (fileName == null || fileName.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            result = "ERROR";
        } else if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.readFile(this, fileName);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                // PATH lies in the cache directory, so the item keeps only its name.
                map.setFileName(key, new File(path).getName());
                map.setCached(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.writeFile(this, fileName, map);
                result = "SAVED";
            } catch (IOException | RuntimeException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
