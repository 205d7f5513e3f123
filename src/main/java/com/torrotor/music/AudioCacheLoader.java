package com.torrotor.music;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files into a new AudioCacheMap, registers it with
 * AudioCacheService under that name and then broadcasts LOADED; otherwise FILE_NOT_FOUND, ERROR or
 * CANCELLED. Every broadcast echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.torrotor.music.AudioCacheLoader.broadcast.";

    /** Set when the service is stopped; a load still running then ends as CANCELLED. */
    private volatile boolean cancelled = false;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Throws FileNotFoundException when the file does not exist.
     */
    static AudioCacheMap readFile(Context context, String fileName) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(
                new FileInputStream(context.getFileStreamPath(fileName))));
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(in);
            return map;
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra("com.torrotor.music.extra.FILENAME");
        String result;
        if (fileName == null || fileName.length() == 0) {
            result = "ERROR";
        } else {
            try {
                AudioCacheMap map = readFile(this, fileName);
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    // Registered first: the service looks the map up when LOADED arrives.
                    AudioCacheService.registerCacheMap(fileName, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | RuntimeException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.torrotor.music.extra.FILENAME", fileName);
        reply.putExtra("com.torrotor.music.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.torrotor.music.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
