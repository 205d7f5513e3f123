/*
 * Keeps one active cache map, switches it between saved cache files, starts downloads into it and
 * deletes cached files. Commands arrive through onStartCommand, or through direct calls from bound
 * clients. The work itself runs in the loader, saver, updater and downloader services, and their
 * results come back as local broadcasts to the four inner receivers. The receivers update the map,
 * forward results as AudioCache broadcasts and keep shared counters: activeDownloads controls the
 * foreground notification, and lastActivityTime against lastSaveTime decides whether a save is
 * needed. Maps are handed to the saver through the static registry, keyed by cache file name.
 */
package com.torrotor.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps the audio cache map, starts downloads into the cache and deletes cached
 * files. The cache map is loaded and saved by separate services; results of the asynchronous
 * operations are passed back via local broadcasts.
 */

public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * The cache file the screen switches this service to; AudioService plays its saved files.
     */
    public static final String SHARED_CACHE_FILE = "audio_cache.dat";

    /**
     * Registry of cache maps keyed by cache file name, shared by every instance because it is
     * static. It is created on the first registerCacheMap call and stays null until then, so
     * getCacheMap returns null before any registration.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps = null;

    /**
     * Set when the saver reports SAVED. isChanged compares it with lastActivityTime.
     */
    private long lastSaveTime = 0;
    /**
     * Bumped on every item status change, on a completed load and on a merge. A value above
     * lastSaveTime marks the map as unsaved.
     */
    private long lastActivityTime = 0;

    LocalBroadcastManager localBroadcastManager;

    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    /**
     * Name of the cache file the active map belongs to. It is empty until setCurrentFile runs, and
     * save requests, downloads and downloader broadcasts are matched against it.
     */
    String currentFileName = "";

	/**
	 * Reports the result of a file deletion done by the map itself: a DELETED broadcast on
	 * success, or an ERROR broadcast carrying a formatted message on failure.
	 */
	private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
		@Override
		public void onFileDeleted(String key, String path, boolean success) {
			if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastFailure(key, getString(R.string.unable_to_delete_file, path));
            }
		}
	};

    /**
     * Starts as an empty map so the accessors have something to read before any file is loaded.
     * setCurrentFile and mergeCurrentAndDelete replace it, and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * File name the saver is working on, or empty. It guards against starting a second save of the
     * same file, and saver broadcasts for any other name are ignored.
     */
    private String savingFileName;
    /**
     * File name the loader is working on, or empty. Loader CANCELLED, FILE_NOT_FOUND and ERROR
     * broadcasts count only when they match it.
     */
    private String loadingFileName;
    /**
     * A load requested while the same file was being saved. It is started once the saver reports
     * SAVED, CANCELLED or ERROR for that file.
     */
    private String queuedFileName = "";
    private StatusListener statusListener = null;
    /**
     * Number of downloads that currently hold the foreground notification. Each terminal event
     * decrements it, it is clamped at zero, and reaching zero triggers saveIfChanged and
     * stopForeground.
     */
    private int activeDownloads = 0;
    private NotificationCompat.Builder notificationBuilder = null;
    private NotificationManager notificationManager = null;
    /**
     * Keys of downloads started or reported by this service that have not finished yet. It is
     * created lazily and set back to null when it empties, so isPending also treats null as
     * "none".
     */
    private Set<String> pendingDownloads = null;

    /**
     * Handles AudioCacheLoader results. A plain load is applied only to the current file. A load
     * flagged MERGE_AND_DELETE folds the loaded file into the current map instead.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {}
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torrotor.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.torrotor.music.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // MERGE_AND_DELETE loads are not checked against loadingFileName; they go
                    // straight to mergeCurrentAndDelete.
                    if (intent.getBooleanExtra("com.torrotor.music.extra.MERGE_AND_DELETE", false)) {
                        mergeCurrentAndDelete(fileName);
                    } else {
                        // A load for any name other than currentFileName is dropped here, and
                        // loadingFileName keeps its value.
                        if (fileName.equals(currentFileName)) {
                            // The loader is expected to have registered the loaded map under
                            // fileName, so setCurrentFile picks it up and merges the previous map
                            // into it. If nothing was registered, the new empty map's startLoader
                            // call returns early because loadingFileName still equals fileName at
                            // this point.
                            setCurrentFile(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            // Counts as activity, so the next saveIfChanged writes the merged
                            // result back.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.torrotor.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.torrotor.music.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.torrotor.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // A missing file in a merge load is only remembered in preferences. A missing file
                // in a normal load is reported as a generic error when it is the file being
                // loaded.
                String fileName = intent.getStringExtra("com.torrotor.music.extra.FILENAME");
                if (intent.getBooleanExtra("com.torrotor.music.extra.MERGE_AND_DELETE", false)) {
                    // Remember that this file was not found.
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.torrotor.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors from merge loads are not reported at all.
                String fileName = intent.getStringExtra("com.torrotor.music.extra.FILENAME");
                if (!intent.getBooleanExtra("com.torrotor.music.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the file in savingFileName. Each of SAVED, CANCELLED and
     * ERROR frees the saver slot and starts any load that was queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {}
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torrotor.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.torrotor.music.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a successful save moves lastSaveTime. After a cancel or an error,
                    // isChanged stays true and a later saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // startLoader clears queuedFileName itself when the names match, so the
                        // assignment on the next line only matters if they differ.
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.torrotor.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save still lets the queued load run, so a queued LOAD_CACHE request
                // is not lost.
                String fileName = intent.getStringExtra("com.torrotor.music.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.torrotor.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Same cleanup as CANCELLED, but it reports a generic error instead.
                String fileName = intent.getStringExtra("com.torrotor.music.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results. The updater is started for downloads that finished for a
     * cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {}
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torrotor.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.torrotor.music.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.torrotor.music.extra.PATH");
                    // Autoplay is fired before the pending check, so it runs even for keys this
                    // service never tracked. A cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.torrotor.music.extra.AUTOPLAY", false)) {
                        PendingIntent pending = intent.getParcelableExtra("com.torrotor.music.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // Only keys still in pendingDownloads give back their activeDownloads slot.
                    // Untracked keys just get the DOWNLOADED broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // Example: with two pending downloads, the first update takes
                        // activeDownloads to 1 and keeps the notification. The second takes it to
                        // 0, which saves the map if changed and removes the notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.torrotor.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only releases the pending slot; nothing is broadcast.
                String key = intent.getStringExtra("com.torrotor.music.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.torrotor.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An update error is handled like a cancel: the slot is released silently.
                String key = intent.getStringExtra("com.torrotor.music.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A key is acted on when the download was made for the
     * current cache file or the key is already in the active map. A DOWNLOADED for another cache
     * file is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {}
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The downloader echoes back the AUDIO_CACHE_FILENAME that download() put into its
            // intent. That value tells downloads for the current file apart from those started
            // under an earlier file.
            String fileName = intent.getStringExtra("com.torrotor.music.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (fileName != null && fileName.equals(currentFileName));

            // This check is a separate if rather than part of the else-if chain that follows. Both
            // blocks test the same action string, so no intent matches both.
            if ("com.torrotor.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.torrotor.music.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.contains(key))) {
                    String path = intent.getStringExtra("com.torrotor.music.extra.TO_PATH");
                    // A DOWNLOADING report also adds the key to pendingDownloads, so it is tracked
                    // even if this instance did not start it. activeDownloads is not incremented
                    // here.
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    addPending(key);
                    broadcastDownloading(key, path);
                }
            }
            if ("com.torrotor.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.torrotor.music.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.torrotor.music.extra.TO_PATH");
                        // The cached flag is set before the status changes, so the status-change
                        // broadcast already sees the item as cached.
                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.torrotor.music.extra.AUTOPLAY", false)) {
                            PendingIntent pending = intent.getParcelableExtra("com.torrotor.music.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // This is computed before the key is removed from pendingDownloads,
                        // because the removal would otherwise make isPending false.
                        boolean decrement = isCurrent || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download to another cache file, the full original extras are copied
                    // into an intent for the updater. The file name, key and path are then set
                    // explicitly. All three must be non-empty.
                    if (!isCurrent) {
                        // to a different cache - pass it on for updating
                        String path = intent.getStringExtra("com.torrotor.music.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent msg = new Intent("com.torrotor.music.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) msg.putExtras(intent.getExtras());
                            msg.putExtra("com.torrotor.music.extra.AUDIO_CACHE_FILENAME", fileName);
                            msg.putExtra("com.torrotor.music.extra.KEY", key);
                            msg.putExtra("com.torrotor.music.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, msg);
                        }
                    }
                }
            } else if ("com.torrotor.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.torrotor.music.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.contains(key))) {
                    long progress = intent.getLongExtra("com.torrotor.music.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.torrotor.music.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.torrotor.music.extra.TO_PATH");
                    // Only the last path segment is shown, whichever separator is used. Example:
                    // "/music/a/song.mp3" becomes "song.mp3", "C:\\m\\b.mp3" has no '/' and
                    // becomes "b.mp3", and a name with no separator stays as it is.
                    if (path == null) path = "";
                    else {
                        int i = path.lastIndexOf('/');
                        if (i < 0) i = path.lastIndexOf('\\');
                        if (i >= 0) path = path.substring(i + 1);
                    }
                    // The shared builder is updated in place and re-posted under the same id as
                    // the foreground notification. Because it is built with setOnlyAlertOnce,
                    // progress updates do not alert again.
                    getNotificationBuilder().setContentText(path).setProgress((int)total, (int)progress, false);
                    Notification notification = getNotificationBuilder().build();
                    // notificationManager is set in onCreate, so progress broadcasts rely on
                    // onCreate having run.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.torrotor.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.torrotor.music.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.contains(key))) {
                    // The status is set for any matching key, but the activeDownloads slot is
                    // released only for downloads to the current file or keys still pending.
                    cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.torrotor.music.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.torrotor.music.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.contains(key))) {
                    cacheMap.setStatus(key, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.torrotor.music.extra.ERROR_MESSAGE");
                    // The downloader's message is forwarded with the key when it has one.
                    // Otherwise a generic ERROR with an empty FILE extra is sent.
                    if (message != null && message.length() > 0) {
                        Intent localError = new Intent();
                        localError.setAction("com.torrotor.music.AudioCache.broadcast.ERROR");
                        localError.addCategory(Intent.CATEGORY_DEFAULT);
                        localError.putExtra("com.torrotor.music.extra.ERROR_MESSAGE", message);
                        localError.putExtra("com.torrotor.music.extra.FILE", key);
                        localBroadcastManager.sendBroadcast(localError);
                    }
                    else broadcastError();
                    // Same release rule as CANCELLED. Without it, a failed download would keep the
                    // foreground notification up.
                    if (isCurrent || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores a "notfound_" + name flag in the service's private preferences. isFileNotFound reads
     * that flag back. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String name) {
        if (name == null || name.length() <= 0) return;
        SharedPreferences data = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (data == null) return;
        SharedPreferences.Editor editor = data.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + name, true);
        editor.apply();
    }

    /**
     * Lazily creates the pending set. Adding a key that is already present leaves the set
     * unchanged.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Builds the notification once, on the "audio_cache" channel, and reuses it for the foreground
     * start and for every progress update. Callers change only the content text and the progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * True once any activity has happened after the last successful save. Both times start at 0,
     * so a fresh service reports no change until activity occurs.
     */
    private boolean isChanged() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Bound clients get this instance through ServiceBinder and can call its public methods
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // Called by the system when the service is first created.

        super.onCreate();
        // All four receivers below are local receivers, so they see only broadcasts sent through
        // LocalBroadcastManager inside this process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on. Before that the channel id passed to
        // the builder is ignored. The channel is low importance, silent and hidden on the lock
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the shared EMPTY sentinel so that status changes have a real map to go to, then
        // attaches the listener that turns them into broadcasts and activity time.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.itemListener = itemListener;

        // Set up the FileDownloader receiver.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torrotor.music.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.torrotor.music.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.torrotor.music.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.torrotor.music.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.torrotor.music.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Each receiver is created and registered only if the field is still null, so a
            // repeated onCreate on the same instance does not register a receiver twice.
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Set up the AudioCacheSaver receiver.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torrotor.music.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.torrotor.music.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.torrotor.music.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The saver slot is reset together with the receiver that clears it.
                savingFileName = "";
            }
        }

        // Set up the AudioCacheLoader receiver.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torrotor.music.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.torrotor.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.torrotor.music.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.torrotor.music.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // The loader slot is reset together with its receiver.
                loadingFileName = "";
            }
        }

        // Set up the AudioCacheUpdater receiver.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torrotor.music.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.torrotor.music.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.torrotor.music.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    @Override
    public void onDestroy() {
        // The system calls this method when the service is no longer used and is being destroyed.
        if (downloaderReceiver != null) {
            // Receivers are removed before the final save, so any broadcast from that save or from
            // downloads still running is no longer handled by this instance.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run while cacheMap is still set: startSaving returns early for a null map. The
        // map stays reachable for the saver through the static registry.
        saveIfChanged();
        // The listeners are detached so that later changes to a map that stays in the static
        // registry do not reach this destroyed service.
        if (cacheMap != null) {
            cacheMap.itemListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. The action is read without a null check, so every start
     * intent must carry one.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system calls this method when something calls startService.
        String action = intent.getAction();
        if (action.equals("com.torrotor.music.AudioCache.action.START")) {
            // nothing to do here
        } else if (action.equals("com.torrotor.music.AudioCache.action.SAVE_CACHE")) {
            // Without a FILENAME extra the save goes to currentFileName. If both are empty,
            // startSaving ignores the request.
            String cacheFileName = intent.getStringExtra("com.torrotor.music.extra.FILENAME");
            if (cacheFileName == null || cacheFileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    cacheFileName = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, nothing is saved unless activity happened after the last
            // successful save. Without it, the save always starts unless the same file is already
            // being saved.
            boolean onlyIfChanged = intent.getBooleanExtra("com.torrotor.music.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged) {
                if (isChanged()) saveFile(cacheFileName);
            } else {
                saveFile(cacheFileName);
            }
        } else if (action.equals("com.torrotor.music.AudioCache.action.LOAD_CACHE")) {
            // Same defaulting as SAVE_CACHE. startLoader ignores empty names and names already
            // being loaded.
            String cacheFileName = intent.getStringExtra("com.torrotor.music.extra.FILENAME");
            if (cacheFileName == null || cacheFileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    cacheFileName = currentFileName;
                }
            }
            // A file still being saved is queued and loaded once its save ends.
            if (cacheFileName != null && cacheFileName.equals(savingFileName)) queuedFileName = cacheFileName;
            else startLoader(cacheFileName);
        } else if (action.equals("com.torrotor.music.AudioCache.action.SET_ITEM")) {
            // nothing to do here
        } else if (action.equals("com.torrotor.music.AudioCache.action.DOWNLOAD")) {
            // Passes the extras straight to download(); its boolean result is not used here.
            String key = intent.getStringExtra("com.torrotor.music.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.torrotor.music.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.torrotor.music.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.torrotor.music.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.torrotor.music.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.torrotor.music.extra.FROM_URI");
            delete(key);
        }

        // Do not restart the service if the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after all clients
     * had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Registers or replaces the map for a file name, or removes the entry when cache is null. The
     * saver gets only the file name in its intent, so it relies on this entry.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) return;
        if (audioCacheMaps == null) {
            audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (audioCacheMaps == null) return;
        // ConcurrentHashMap rejects null values, so a null cache is turned into a removal instead.
        if (cache != null) audioCacheMaps.put(fileName, cache);
        else audioCacheMaps.remove(fileName);
    }

    /**
     * Returns null for an empty name, before any registration, or when the name has no entry.
     */
    public static AudioCacheMap getCacheMap(String name) {
        if (name == null || name.length() <= 0) return null;
        if (audioCacheMaps == null) return null;
        return audioCacheMaps.get(name);
    }

    /**
     * Reads the flag that markNotFound stores. name must not be null, because its length is read
     * before anything else.
     */
    static boolean isFileNotFound(Context context, String name) {
        if (name.length() <= 0) return false;
        SharedPreferences data =
                context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (data != null) return data.getBoolean("notfound_" + name, false);
        return false;
    }

    /**
     * Saves the active map under the given file name.
     */
    void saveFile(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * Starts AudioCacheSaver for one file at a time per name. A second request for the file
     * already in savingFileName is dropped rather than queued. Requests for a different name
     * overwrite savingFileName, so saver results for the earlier name are then ignored.
     */
    private void startSaving(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) return;
        if (map == null) return;
        if (fileName.equals(savingFileName)) return;
        Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // The map is registered before the saver starts, so it can be found under fileName when
        // the saver runs.
        registerCacheMap(fileName, map);
        saveIntent.putExtra("com.torrotor.music.extra.FILENAME", fileName);
        savingFileName = fileName;
        ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
    }

    private void saveIfChanged() {
        if (isChanged()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    void startLoader(String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        // A second load of the file already loading is dropped. Loader results carry the file name
        // and are matched against loadingFileName.
        if (fileName.equals(loadingFileName)) return;
        Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loadIntent.putExtra("com.torrotor.music.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(loadIntent);
        // Clears the queue entry when this load is the queued one.
        if (fileName.equals(queuedFileName)) queuedFileName = "";
    }

    /**
     * Makes fileName the current cache file. With a registered map, that map becomes active, and
     * the previous map is merged into it when mergeIfNeeded is set. Without one, a new empty map
     * is registered and a load is started to fill it. currentFileName is updated in both cases.
     */
    void setCurrentFile(String fileName, boolean mergeIfNeeded) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            // No map registered for this file: start with an empty one and load the file.
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.itemListener = itemListener;
            registerCacheMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            // Use the registered map, merging the current one into it if asked to.
            map.mapListener = mapListener;
            map.itemListener = itemListener;
            // Merging is skipped when the registered map is already the active one, so a map is
            // never merged into itself.
            if (mergeIfNeeded && cacheMap != null && map != cacheMap) map.merge(cacheMap);
            cacheMap = map;
        }
        currentFileName = fileName;
    }

    /**
     * Merges the active map into the map loaded from fileName and makes that map the current one
     * under currentFileName. It then deletes fileName's file, marks the name as not found and
     * drops it from the registry. Nothing happens when fileName is the current file or no map was
     * registered for it.
     */
    private void mergeCurrentAndDelete(final String fileName) {
        boolean success = false;
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap map = getCacheMap(fileName);
            if (map != null) {
                map.mapListener = mapListener;
                map.itemListener = itemListener;
                if (map != cacheMap && cacheMap != null) {
                    map.merge(cacheMap);
                }
                cacheMap = map;
                // Re-registering under currentFileName means the next save of the current file
                // writes the merged map.
                registerCacheMap(currentFileName, cacheMap);
                // The deletion runs in the background and its result is ignored. The not-found
                // mark and the registry removal below happen whether or not the file exists or the
                // delete succeeds.
                String path = getFileStreamPath(fileName).getAbsolutePath();
                if (getFileStreamPath(fileName).exists())
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleteFinished(boolean success) {}
                }).execute(path);
                markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0 && audioCacheMaps != null) {
                    audioCacheMaps.remove(fileName);
                }
                success = true;
            }
        }
        // A successful merge counts as unsaved activity and is announced as a LOADED of fileName.
        if (success) {
            lastActivityTime = System.currentTimeMillis();
            broadcastLoaded(fileName);
        }
    }

	/**
	 * Attached to every map that becomes active. Each status change marks the map as unsaved,
	 * broadcasts STATUS_CHANGE and notifies the optional statusListener.
	 */
	private AudioCacheListener.StatusListener itemListener = new AudioCacheListener.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.Status status) {
			lastActivityTime = System.currentTimeMillis();
		    broadcastStatusChange(key, status);
			if (statusListener != null) statusListener.onStatusChanged(key, status);
		}
	};

    /**
     * The accessors below read from or write to whichever map is current. They return neutral
     * values (an empty item, false, "") when cacheMap is null after onDestroy.
     */
    public CacheItem getItem(String key) {
	    if (cacheMap != null) return cacheMap.getItem(key);
	    return CacheItem.empty();
    }

    public void setItemStatus(String key, CacheItem.Status status) {
	    if (cacheMap != null) cacheMap.setStatus(key, status);
    }

    public boolean hasItem(String key) {
        boolean result = false;
	    if (cacheMap != null) result = cacheMap.contains(key);
	    return result;
    }

    public boolean isCached(String key) {
        boolean result = false;
        if (cacheMap != null) result = cacheMap.isCached(key);
        return result;
    }

    public String getFilePath(String key) {
        String result = "";
        if (cacheMap != null) result = cacheMap.getFilePath(key);
        return result;
    }

    public void markItemSaved(String key, boolean saved) {
	    if (cacheMap != null) cacheMap.setCached(key, saved);
    }

    public void updateProgress(String key, int progress) {
	    if (cacheMap != null) cacheMap.setProgress(key, progress);
    }

    /**
     * Null-safe membership test. A null set or a null key gives false.
     */
    boolean isPending(String key) {
	    return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

	/**
	 * Takes a foreground slot, then either reports the file as already cached or starts
	 * FileDownloader and tracks the key. It returns true when a download is already pending, the
	 * file is already present, or the download was started. It returns false and gives the slot
	 * back otherwise.
	 */
	public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key that is already pending returns without taking another slot, so repeated requests
        // do not inflate activeDownloads.
        if (isPending(key)) return true;
        Notification notification = getNotificationBuilder().setContentText("").build();
	    // The slot is taken before any check so the service is in the foreground while it works.
	    // Every early exit below must decrement it again.
	    activeDownloads++;
	    startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null && key != null && key.length() > 0) {
            // A cached entry is used only if its file still exists on disk. A cached flag whose
            // file is gone falls through to a fresh download.
            if (!overwrite && cacheMap.isCached(key)) {
                String path = cacheMap.getFilePath(key);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);
                    // Example: with no other downloads running, the count goes from 1 back to 0
                    // and the notification is removed straight away.
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        stopForeground(true);
                    }
                    return true;
                }
            }
            // With no network, nothing is queued and the method falls through to return false.
            if (Connectivity.isAvailable()) {
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                // The destination name is created and stored in the map before the intent is
                // built, so TO_PATH reads the new path back through getFilePath.
                String destination = cacheMap.createFileName(key);
                cacheMap.setFileName(key, destination);
                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.torrotor.music.extra.FROM_URI", key);
                downloadIntent.putExtra("com.torrotor.music.extra.TO_PATH", cacheMap.getFilePath(key));
                downloadIntent.putExtra("com.torrotor.music.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.torrotor.music.extra.AUTOPLAY", autoplay);
                // The downloader echoes this file name back. FileDownloaderReceiver compares it
                // with currentFileName to tell whether the result belongs to the active map or
                // must go to the updater.
                downloadIntent.putExtra("com.torrotor.music.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.torrotor.music.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) downloadIntent.putExtra("com.torrotor.music.extra.AUTOPLAY_INTENT", autoplayIntent);
                downloadIntent.putExtra("com.torrotor.music.extra.OVERWRITE", false);
                ArrayList<String> html = new ArrayList<String>();
                html.add("text/html");
                downloadIntent.putStringArrayListExtra("com.torrotor.music.extra.UNACCEPTABLE_MIME_TYPES", html);
                startService(downloadIntent);
                // The key is marked pending only after the downloader has been started. The slot
                // taken above is released when a DOWNLOADED, CANCELLED or ERROR broadcast arrives
                // for it.
                addPending(key);
			    return true;
            }
        }
		// Returns false when there is no map, the key is empty, or Connectivity reports no
		// network; the count and notification taken above are given back.
		if (--activeDownloads <= 0) {
			// Clamped so that an extra decrement can never leave the count negative.
			activeDownloads = 0;
			stopForeground(true);
		}
		return false;
	}

	/**
	 * Download with no overwrite and no autoplay.
	 */
	public boolean downloadDefault(String key) {
		return download(key, false, false, null);
	}

	/**
	 * Deletes the cached file for a key in the background. It returns true when the key was marked
	 * cached, even if there is no path or no file to remove.
	 */
	public boolean delete(final String key) {
		boolean started = false;
		if (cacheMap != null && key != null && key.length() > 0) {
			// Deletion starts only when Connectivity reports a network; otherwise false is
			// returned and nothing changes.
			if (Connectivity.isAvailable()) {
				if (cacheMap.isCached(key)) {
					started = true;
					final String localPath = cacheMap.getFilePath(key);
					// An empty path leaves the item untouched, though the method still returns
					// true.
					if (localPath != null && localPath.length() > 0) {
						File file = new File(localPath);
						// For an existing file, the map is updated only after FileDeleter reports
						// success. A failure leaves the item cached and broadcasts an error with a
						// formatted message.
						if (file.exists()) {
							FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
								@Override
								public void onDeleteFinished(boolean success) {
									if (success) {
										cacheMap.setCached(key, false);
										cacheMap.setStatus(key, CacheItem.Status.READY);
										broadcastDeleted(key, localPath);
									} else {
										broadcastFailure(key, getString(R.string.unable_to_delete_file, localPath));
									}
								}
							});
							deleter.execute(localPath);
						} else {
							// A missing file is cleared straight away, with no DELETED broadcast.
							cacheMap.setCached(key, false);
							cacheMap.setStatus(key, CacheItem.Status.READY);
						}
					}
				}
			}
		}
		return started;
	}

    /**
     * The broadcast helpers below all send local intents with the DEFAULT category, matching the
     * category the service's own receivers require. Results are keyed by FILENAME for cache files
     * and by FROM_URI or FILE for items.
     */
    void broadcastLoaded(String fileName) {
	    Intent localLoaded = new Intent();
	    localLoaded.setAction("com.torrotor.music.AudioCache.broadcast.LOADED");
	    localLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	    localLoaded.putExtra("com.torrotor.music.extra.FILENAME", fileName);
	    localBroadcastManager.sendBroadcast(localLoaded);
    }

	void broadcastDownloaded(String key, String path) {
		Intent localDownloaded = new Intent();
	    localDownloaded.setAction("com.torrotor.music.AudioCache.broadcast.DOWNLOADED");
	    localDownloaded.addCategory(Intent.CATEGORY_DEFAULT);
	    localDownloaded.putExtra("com.torrotor.music.extra.FROM_URI", key);
	    localDownloaded.putExtra("com.torrotor.music.extra.TO_PATH", path);
	    localBroadcastManager.sendBroadcast(localDownloaded);
	}

	void broadcastDeleted(String key, String path) {
		Intent localDeleted = new Intent();
		localDeleted.setAction("com.torrotor.music.AudioCache.broadcast.DELETED");
		localDeleted.addCategory(Intent.CATEGORY_DEFAULT);
		localDeleted.putExtra("com.torrotor.music.extra.FROM_URI", key);
		localDeleted.putExtra("com.torrotor.music.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(localDeleted);
	}

    void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent localStatusChange = new Intent();
        localStatusChange.setAction("com.torrotor.music.AudioCache.broadcast.STATUS_CHANGE");
        localStatusChange.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, so receivers must turn it back with valueOf.
        localStatusChange.putExtra("com.torrotor.music.extra.STATUS", status.name());
        localStatusChange.putExtra("com.torrotor.music.extra.FILE", key);
        localBroadcastManager.sendBroadcast(localStatusChange);
    }

    void broadcastDownloading(String key, String path) {
	    Intent localDownloading = new Intent();
	    localDownloading.setAction("com.torrotor.music.AudioCache.broadcast.DOWNLOADING");
	    localDownloading.addCategory(Intent.CATEGORY_DEFAULT);
	    localDownloading.putExtra("com.torrotor.music.extra.FROM_URI", key);
	    localDownloading.putExtra("com.torrotor.music.extra.TO_PATH", path);
	    localBroadcastManager.sendBroadcast(localDownloading);
    }

    /**
     * Sent instead of DOWNLOADED when download() finds the file already on disk; no downloader
     * broadcast follows.
     */
    void broadcastAlreadyInCache(String key, String path) {
	    Intent localAlreadyInCache = new Intent();
	    localAlreadyInCache.setAction("com.torrotor.music.AudioCache.broadcast.ALREADY_IN_CACHE");
	    localAlreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
	    localAlreadyInCache.putExtra("com.torrotor.music.extra.FROM_URI", key);
	    localAlreadyInCache.putExtra("com.torrotor.music.extra.TO_PATH", path);
	    localBroadcastManager.sendBroadcast(localAlreadyInCache);
	}

    void broadcastSaved(String fileName) {
	    Intent localSaved = new Intent();
	    localSaved.setAction("com.torrotor.music.AudioCache.broadcast.SAVED");
	    localSaved.addCategory(Intent.CATEGORY_DEFAULT);
	    localSaved.putExtra("com.torrotor.music.extra.FILENAME", fileName);
	    localBroadcastManager.sendBroadcast(localSaved);
    }

    /**
     * Used for both load and save cancellations; the file name is the only detail carried.
     */
    void broadcastCancelled(String fileName) {
	    Intent localCancelled = new Intent();
	    localCancelled.setAction("com.torrotor.music.AudioCache.broadcast.CANCELLED");
	    localCancelled.addCategory(Intent.CATEGORY_DEFAULT);
	    localCancelled.putExtra("com.torrotor.music.extra.FILENAME", fileName);
	    localBroadcastManager.sendBroadcast(localCancelled);
    }

    /**
     * Same action as broadcastError, but it carries a message and the item key.
     */
    void broadcastFailure(String key, String message) {
	    Intent localError = new Intent();
	    localError.setAction("com.torrotor.music.AudioCache.broadcast.ERROR");
	    localError.addCategory(Intent.CATEGORY_DEFAULT);
	    localError.putExtra("com.torrotor.music.extra.ERROR_MESSAGE", message);
	    localError.putExtra("com.torrotor.music.extra.FILE", key);
	    localBroadcastManager.sendBroadcast(localError);
    }

    void broadcastError() {
	    Intent localError = new Intent();
	    localError.setAction("com.torrotor.music.AudioCache.broadcast.ERROR");
	    localError.addCategory(Intent.CATEGORY_DEFAULT);
	    // An empty FILE extra marks an error that is not tied to any item key.
	    localError.putExtra("com.torrotor.music.extra.FILE", "");
	    localBroadcastManager.sendBroadcast(localError);
    }

}
