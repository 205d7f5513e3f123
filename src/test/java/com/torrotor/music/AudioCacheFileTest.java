/*
 * Robolectric tests of the persisted cache map. They cover saving and loading the cache file,
 * merging the old Audio545580_cache.dat, recording a download after the service switched files,
 * dropping saved marks whose files are gone, AudioCacheMap.merge, and AudioCacheLoader's handling
 * of bad and missing files. The tests reuse AudioCacheTest's HTTP server and helpers: they call
 * setUp and tearDown on an instance of it and rely on the static fields those helpers read.
 */
package com.torrotor.music;

import static com.torrotor.music.AudioCacheTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The cache file across restarts and cache file changes, and the rules under it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheFileTest {

    /**
     * Only this instance's setUp and tearDown are used. url, open, choose and the other helpers
     * are static and read the static fields that its setUp fills, so setUp must run before any of
     * them.
     */
    private final AudioCacheTest server = new AudioCacheTest();

    @Before
    public void setUp() throws Exception {
        server.setUp();
    }

    @After
    public void tearDown() {
        server.tearDown();
    }

    /**
     * Starts cls with an explicit intent carrying the cache file name. The action may be null, and
     * flag, when given, is added as a true boolean extra.
     */
    static void send(Class<?> cls, String action, String fileName, String flag) {
        Intent intent = new Intent(action, null, app, cls).putExtra("com.torrotor.music.extra.FILENAME", fileName);
        if (flag != null) intent.putExtra(flag, true);
        app.startService(intent);
        Host.settle();
    }

    /**
     * Sets the file name, saved mark and status for one key through three separate calls on the
     * map.
     */
    static void put(AudioCacheMap map, String key, String fileName, boolean saved, CacheItem.Status status) {
        map.setFileName(key, fileName);
        map.setCached(key, saved);
        map.setStatus(key, status);
    }

    /**
     * Writes the test WAV bytes into the cache directory, creating it if needed. Tests pass the
     * bare name to put, and the map must report the full path, as the merge test checks.
     */
    static File cacheFile(String name) throws Exception {
        File dir = new File(AudioCacheMap.getDirectory());
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), wav);
        return file;
    }

    @Test
    public void cacheFileSurvivesARestart() {
        String track = url("/tone1.wav");
        open(track);
        choose(controller.get(), 0, 12);
        Host.settle();
        AudioCacheService cache = cache();
        String path = cache.getFilePath(track);
        cache.updateProgress(track, 1234);
        send(AudioCacheService.class, "com.torrotor.music.AudioCache.action.SAVE_CACHE", "audio_cache.dat", null);
        // The device destroys the service and creates it again, empty.
        cache.onDestroy();
        cache.onCreate();
        // After onCreate the service knows nothing of the track until LOAD_CACHE reads the saved
        // file back, including the progress of 1234.
        assertFalse(cache.isCached(track));
        send(AudioCacheService.class, "com.torrotor.music.AudioCache.action.LOAD_CACHE", "audio_cache.dat", null);
        assertTrue(cache.isCached(track));
        assertEquals(path, cache.getFilePath(track));
        assertEquals(1234, cache.getItem(track).progress);
    }

    @Test
    public void loadAskedForWhileTheFileSavesWaitsForTheSave() {
        String track = url("/tone1.wav");
        open(track);
        choose(controller.get(), 0, 12);
        Host.settle();
        AudioCacheService cache = cache();
        List<String> loaded = collect("com.torrotor.music.AudioCache.broadcast.LOADED",
                "com.torrotor.music.extra.FILENAME");
        // Both commands go straight into onStartCommand with no settling between them, so the load
        // is requested while the save is still pending.
        for (String action : new String[] {"SAVE_CACHE", "LOAD_CACHE"}) {
            cache.onStartCommand(new Intent("com.torrotor.music.AudioCache.action." + action)
                    .putExtra("com.torrotor.music.extra.FILENAME", "audio_cache.dat"), 0, 0);
        }
        // The load must be answered without starting AudioCacheLoader. After settling, exactly one
        // LOADED broadcast must name the file.
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            assertNotEquals(new ComponentName(app, AudioCacheLoader.class), started.getComponent());
        }
        Host.settle();
        assertEquals(Arrays.asList("audio_cache.dat"), loaded);
        assertTrue(cache.isCached(track));
    }

    @Test
    public void oldActivityCacheFileIsMergedOnceAndDeleted() throws Exception {
        String track = url("/tone1.wav");
        // The old activity's file lists the track as saved, with a file that really exists in the
        // cache directory.
        File file = cacheFile("old_tone1.wav");
        AudioCacheMap old = new AudioCacheMap(null);
        put(old, track, file.getName(), true, CacheItem.Status.DOWNLOADED);
        AudioCacheSaver.writeFile(app, "Audio545580_cache.dat", old);
        open(track);
        // Opening the screen alone must merge the old file and delete it.
        assertFalse(app.getFileStreamPath("Audio545580_cache.dat").exists());
        assertTrue(cache().isCached(track));
        assertEquals(file.getPath(), cache().getFilePath(track));
        // Uses an empty file name with ONLY_IF_CHANGED; the next assertion reads audio_cache.dat,
        // so the merged entry must have been written there.
        send(AudioCacheService.class, "com.torrotor.music.AudioCache.action.SAVE_CACHE", "", "com.torrotor.music.extra.ONLY_IF_CHANGED");
        assertEquals(file.getPath(), AudioCacheLoader.readFile(app, "audio_cache.dat").getFilePath(track));
        // Connecting again does not look for the old file again.
        List<String> loads = collect("com.torrotor.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                "com.torrotor.music.extra.FILENAME");
        controller.pause().stop().restart().resume();
        Host.settle();
        assertEquals(new ArrayList<String>(), loads);
    }

    @Test
    public void downloadEndingAfterTheCacheFileChangedIsRecordedInItsOwnFile() throws Exception {
        String track = url("/tone1.wav");
        open(track);
        choose(controller.get(), 0, 12);
        // Another screen switches the service to its own cache file before the download ends.
        cache().setCurrentFile("other.dat", false);
        Host.settle();
        // The switch leaves the service's current map without the track. The finished download
        // must still land in audio_cache.dat with status DOWNLOADED and the full WAV bytes.
        assertFalse(cache().isCached(track));
        AudioCacheMap saved = AudioCacheLoader.readFile(app, "audio_cache.dat");
        assertTrue(saved.isCached(track));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(track));
        assertArrayEquals(wav, Files.readAllBytes(new File(saved.getFilePath(track)).toPath()));
    }

    @Test
    public void syncKeepsTheSavedMarkOnlyWhileTheFileExists() {
        String track = url("/tone1.wav");
        open(track);
        choose(controller.get(), 0, 12);
        Host.settle();
        // A first restart keeps the mark while the file exists. Deleting the file and restarting
        // again must clear it.
        controller.pause().stop().restart().resume();
        Host.settle();
        assertTrue(cache().isCached(track));
        assertTrue(new File(cache().getFilePath(track)).delete());
        controller.pause().stop().restart().resume();
        Host.settle();
        assertFalse(cache().isCached(track));
    }

    @Test
    public void mergeKeepsTheSavedEntryAndDeletesTheFileItDrops() throws Exception {
        File a1 = cacheFile("a1");
        File a2 = cacheFile("a2");
        File b1 = cacheFile("b1");
        File b2 = cacheFile("b2");
        List<String> deleted = new ArrayList<>();
        List<String> changes = new ArrayList<>();
        // The deletion listener logs the key, path and flag for each file that merge removes.
        AudioCacheMap mine = new AudioCacheMap((key, path, ok) -> deleted.add(key + " " + path + " " + ok));
        put(mine, "k1", "a1", true, CacheItem.Status.DOWNLOADED);
        put(mine, "k2", "a2", true, CacheItem.Status.DOWNLOADED);
        AudioCacheMap theirs = new AudioCacheMap(null);
        put(theirs, "k1", "b1", true, CacheItem.Status.READY);
        put(theirs, "k2", "b2", false, CacheItem.Status.ERROR);
        put(theirs, "k3", "", false, CacheItem.Status.QUEUED);
        mine.itemListener = (key, status) -> changes.add(key + " " + status);
        // Trace of the expected merge. k1 is saved on both sides, so theirs (b1) replaces a1 and
        // a1 is deleted. k2 is saved only here, so a2 stays and their b2 is deleted even though
        // theirs was unsaved. k3 is new and is added. Only entries taken from theirs reach
        // itemListener, hence k1 READY and k3 QUEUED but nothing for k2.
        mine.merge(theirs);
        // Both saved: the entry merged in wins. Only this one saved: it stays.
        assertEquals(b1.getPath(), mine.getFilePath("k1"));
        assertEquals(a2.getPath(), mine.getFilePath("k2"));
        assertTrue(mine.isCached("k2"));
        assertTrue(mine.contains("k3"));
        assertFalse(a1.exists() || b2.exists());
        assertTrue(b1.exists() && a2.exists());
        assertEquals(Arrays.asList("k1 " + a1 + " true", "k2 " + b2 + " true"), deleted);
        assertEquals(Arrays.asList("k1 READY", "k3 QUEUED"), changes);
    }

    @Test
    public void loaderReportsBrokenAndMissingFilesWithoutRegisteringThem() throws Exception {
        cache();
        Files.write(new File(app.getFilesDir(), "bad.dat").toPath(), "junk".getBytes());
        List<String> errors = collect("com.torrotor.music.AudioCacheLoader.broadcast.ERROR",
                "com.torrotor.music.extra.FILENAME");
        // The four junk bytes must fail to parse and yield exactly one ERROR broadcast; gone.dat,
        // which does not exist, must not yield one.
        send(AudioCacheLoader.class, null, "bad.dat", null);
        send(AudioCacheLoader.class, null, "gone.dat", "com.torrotor.music.extra.MERGE_AND_DELETE");
        assertEquals(Arrays.asList("bad.dat"), errors);
        assertNull(AudioCacheService.getCacheMap("bad.dat"));
        // The missing merge file comes back as such, so the service stops looking for it.
        assertNull(AudioCacheService.getCacheMap("gone.dat"));
        assertTrue(AudioCacheService.isFileNotFound(app, "gone.dat"));
    }
}
