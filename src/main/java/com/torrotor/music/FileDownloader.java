/*
 * Downloads one file per queued request on the IntentService worker thread and reports each stage
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) as a local broadcast. A CANCEL is recorded
 * in cancels on the main thread as soon as it arrives and is also queued like any request. Each
 * download checks that map before connecting and after every buffer. The request's TIMESTAMP
 * decides which downloads a cancel covers. Only a complete body whose byte count matches the
 * content length replaces the target file.
 */
package com.torrotor.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on the worker thread, and reports
 * through local broadcasts that carry the request's extras. The data goes to TO_PATH + ".part"
 * and is renamed only when complete, so TO_PATH never holds part of a file.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.torrotor.music.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.torrotor.music.FileDownloader.broadcast.";
    private static final String EXTRA = "com.torrotor.music.extra.";
    /**
     * The copy loop reads and writes up to 16 KB per step, and a cancel is noticed within one such
     * step.
     */
    private static final int BUFFER_SIZE = 16384;
    /**
     * Caps PROGRESS broadcasts at about two per second.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Pending cancels, URL -> time of the latest cancel. A download of that URL requested at or
     * before that time is dropped. Written by onStartCommand on the main thread; an entry goes
     * when its CANCEL comes up in the queue, since every request queued before it is done by then.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL is noted here on the main thread, so the running download sees it at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // A cancel with no TIMESTAMP counts as Long.MAX_VALUE, which covers every download
                // of that URL until that cancel comes up in the queue.
                long time = intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE);
                Long old = cancels.get(uri);
                // Only the latest cancel time is kept for a URL.
                if (old == null || old.longValue() < time) cancels.put(uri, Long.valueOf(time));
            }
        }
        // super queues every intent, CANCEL too, so the cancel reaches onHandleIntent after the
        // requests queued before it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // remove(key, value) removes the entry only if it still holds this cancel's time, so a
            // later cancel of the same URL stays in force.
            if (uri != null) cancels.remove(uri, Long.valueOf(intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE)));
            return;
        }
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP counts as 0, so any cancel of its URL covers it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (uri == null || uri.length() == 0 || path == null || path.length() == 0) {
            sendError(intent, getString(R.string.audio_cache_error_download, uri));
            return;
        }
        // Checked before connecting, so a queued download that was cancelled never opens a
        // connection.
        if (isCancelled(uri, timestamp)) {
            broadcastManager.sendBroadcast(reply("CANCELLED", intent));
            return;
        }
        File target = new File(path);
        // Without OVERWRITE a complete file already at TO_PATH is kept and reported as downloaded.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            broadcastManager.sendBroadcast(reply("DOWNLOADED", intent));
            return;
        }
        broadcastManager.sendBroadcast(reply("DOWNLOADING", intent));

        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Any status but 200, a redirect left unfollowed or a 206 included, is reported as
                // an error.
                sendError(intent, getString(R.string.audio_cache_error_http, code, uri));
                return;
            }
            // The type is compared without its parameters, ignoring case.
            String type = connection.getContentType();
            if (type != null) {
                int i = type.indexOf(';');
                // Example: "Audio/MPEG; charset=x" becomes "Audio/MPEG", which matches a refused
                // "audio/mpeg".
                type = ((i >= 0) ? type.substring(0, i) : type).trim();
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (refused != null) {
                    for (String mimeType : refused) {
                        if (type.equalsIgnoreCase(mimeType)) {
                            sendError(intent, getString(R.string.audio_cache_error_mime_type, type, uri));
                            return;
                        }
                    }
                }
            }
            // -1 when the server sends no length; the completeness check below is then skipped.
            long total = connection.getContentLengthLong();
            File dir = target.getParentFile();
            // The result of mkdirs is not checked; a directory that cannot be made shows up as an
            // IOException when the .part file is opened.
            if (dir != null) dir.mkdirs();
            long done = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                long lastReport = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled(uri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first buffer always sends a PROGRESS.
                    if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                        lastReport = now;
                        sendProgress(intent, done, total);
                    }
                }
            } finally {
                // Both streams are closed before the .part file is deleted or renamed.
                out.close();
                in.close();
            }
            if (cancelled) {
                // A cancelled download leaves the target as it was and removes only the partial
                // data.
                part.delete();
                broadcastManager.sendBroadcast(reply("CANCELLED", intent));
                return;
            }
            // Example: a length of 1000 with 900 bytes read throws, and the catch deletes the
            // .part file and reports ERROR.
            if (total >= 0 && done != total) throw new IOException("Got " + done + " of " + total + " bytes");
            // Sent once more after the loop, so receivers always see the final count even when the
            // last timed report was skipped.
            sendProgress(intent, done, total);
            // Reached when OVERWRITE replaces an existing file; the old file goes only once the
            // new one is complete.
            if (target.exists() && !target.delete()) throw new IOException("Unable to replace " + path);
            if (!part.renameTo(target)) throw new IOException("Unable to write " + path);
            broadcastManager.sendBroadcast(reply("DOWNLOADED", intent));
        } catch (IOException | RuntimeException e) {
            part.delete();
            // Every failure gets the same generic message; the exception's text is not passed on.
            sendError(intent, getString(R.string.audio_cache_error_download, uri));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long time = cancels.get(uri);
        // Example: a cancel at time 100 covers requests stamped 90 or 100, but not one stamped
        // 120.
        return time != null && timestamp <= time.longValue();
    }

    /**
     * A broadcast with every extra of the request, since the receivers forward them.
     */
    private Intent reply(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) intent.putExtras(request.getExtras());
        return intent;
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent intent = reply("PROGRESS", request);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        // An unknown length (-1) goes out as 0.
        intent.putExtra(EXTRA + "TOTAL_BYTES", Math.max(total, 0));
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(Intent request, String message) {
        Intent intent = reply("ERROR", request);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }
}
