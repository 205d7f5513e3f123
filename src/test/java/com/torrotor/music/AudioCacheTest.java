/*
 * Robolectric tests that drive downloads through the context menu of Audio545580's track list.
 * They check the cache service, the files it writes, the broadcasts it sends and what AudioService
 * plays. A local HttpServer serves the test WAV asset, with path prefixes selecting an error, an
 * HTML content type or a paused transfer. The static helpers below are shared with
 * AudioCacheFileTest.
 */
package com.torrotor.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The download cache as the user drives it from a track's context menu. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Static so that AudioCacheFileTest's static helper calls see the server, bytes, application
     * and controller set up here.
     */
    static HttpServer server;
    static byte[] wav;
    /**
     * Per instance. requested opens once a /slow response has sent its first 4096 bytes, and
     * resume lets that response finish.
     */
    final CountDownLatch requested = new CountDownLatch(1);
    final CountDownLatch resume = new CountDownLatch(1);
    static Application app;
    static ActivityController<Audio545580> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String name : new String[] {"audio_cache.dat", "Audio545580_cache.dat", "other.dat"}) {
            // Registers null under every cache file name the tests use before anything else runs,
            // so no map from an earlier test is found under those names.
            AudioCacheService.registerCacheMap(name, null);
        }
        wav = app.getAssets().open("Audio545580/tone1.wav").readAllBytes();
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try (OutputStream out = exchange.getResponseBody()) {
                // Every path gets the same WAV bytes except /broken, which gets status 500 with no
                // body (length -1).
                if (path.startsWith("/broken")) {
                    exchange.sendResponseHeaders(500, -1);
                    return;
                }
                // A /page path gets an HTML content type with the WAV body;
                // htmlOrFailingServerGivesAnErrorAndNoFile expects that download to fail.
                exchange.getResponseHeaders().set("Content-Type",
                        path.startsWith("/page") ? "Text/HTML; charset=UTF-8" : "audio/wav");
                exchange.sendResponseHeaders(200, wav.length);
                // Sending the first 4096 bytes and flushing before the rest requires the asset to
                // be longer than 4096 bytes.
                out.write(wav, 0, 4096);
                out.flush();
                if (path.startsWith("/slow")) {
                    requested.countDown();
                    // Waits at most 10 seconds, so a response is still finished when a test never
                    // counts down resume.
                    resume.await(10, TimeUnit.SECONDS);
                }
                out.write(wav, 4096, wav.length - 4096);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // stop(0) closes at once without waiting for open exchanges.
        server.stop(0);
    }

    static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the app and hands it a playlist of remote files, as the playlist manager does. */
    static Audio545580 open(String... urls) {
        // Launches the activity and sets the builder's key and items: the URLs in the first two
        // arrays, nulls in the third, and "file" for every type. It installs the result as the
        // current playlist and then sends PLAYLIST_LOADED with the default category.
        controller = Host.launch().visible();
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(controller.get());
        builder.key = "Audio545580/playlist_987325_850642_545580";
        String[] types = new String[urls.length];
        Arrays.fill(types, "file");
        builder.setItems(urls, urls, new String[urls.length], types);
        Audio545580_PlaylistManager.setCurrentPlaylist(builder.build());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                "com.torrotor.music.Audio545580.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        Host.settle();
        return controller.get();
    }

    /** Long-presses the row of a track and picks the menu entry of a group; false if none. */
    static boolean choose(Audio545580 screen, int position, int group) {
        // The row must already have a view holder, or findViewHolderForAdapterPosition returns
        // null and this throws. Only the first menu item in the group is tried.
        RecyclerView list = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return screen.onContextItemSelected(menu.getItem(i));
        }
        return false;
    }

    static AudioCacheService cache() {
        return Host.service(AudioCacheService.class);
    }

    static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        // An intent carrying CATEGORY_DEFAULT, like the broadcast open() sends, matches only
        // filters that list that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    static List<String> collect(String action, String extra) {
        List<String> seen = new ArrayList<>();
        // The receiver is never unregistered, so it keeps collecting for the rest of the test.
        // Each entry is the named string extra, or null when that extra is absent.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getStringExtra(extra));
            }
        }, filter(action));
        return seen;
    }

    @Test
    public void downloadPutsTheFileInTheCacheAndSavesTheCacheFile() throws Exception {
        String track = url("/tone1.wav");
        Audio545580 screen = open(track);
        // Group 12 on row 0. Afterwards the file must sit directly in the cache directory with the
        // full WAV bytes and status DOWNLOADED, and audio_cache.dat on disk must hold the same
        // path.
        assertTrue(choose(screen, 0, 12));
        Host.settle();
        File file = new File(cache().getFilePath(track));
        assertEquals(AudioCacheMap.getDirectory(), file.getParent());
        assertArrayEquals(wav, Files.readAllBytes(file.toPath()));
        assertTrue(cache().isCached(track));
        assertEquals(CacheItem.Status.DOWNLOADED, cache().getItem(track).status);
        AudioCacheMap saved = AudioCacheLoader.readFile(app, "audio_cache.dat");
        assertTrue(saved.isCached(track));
        assertEquals(file.getPath(), saved.getFilePath(track));
    }

    static DataSource source(AudioService service) throws Exception {
        // Reads AudioService's private field named player by reflection, so renaming that field
        // breaks these tests. The shadow reports the data source that was last set.
        Field field = AudioService.class.getDeclaredField("player");
        field.setAccessible(true);
        return shadowOf((MediaPlayer) field.get(service)).getDataSource();
    }

    static void tap(Audio545580 screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.settle();
    }

    @Test
    public void downloadAndPlayPlaysTheTrackFromItsFile() throws Exception {
        // The host knows no duration for the URL, so only the cached file can play.
        String track = url("/tone2.wav");
        Audio545580 screen = open(url("/tone1.wav"), track);
        assertTrue(choose(screen, 1, 11));
        Host.settle();
        String path = cache().getFilePath(track);
        assertTrue(new File(path).isFile());
        AudioService player = Host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreamingNow());
        assertEquals(track, player.getCurrentItem().url);
        assertEquals(DataSource.toDataSource(path), source(player));
    }

    @Test
    public void aDownloadedRowPlaysItsFileUntilDeleted() throws Exception {
        String other = url("/tone1.wav");
        String track = url("/tone2.wav");
        Audio545580 screen = open(other, track);
        assertTrue(choose(screen, 1, 12));
        Host.settle();
        // With the server stopped, row 1 can play only from its cached file.
        server.stop(0);
        tap(screen, 1);
        AudioService player = Host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(cache().getFilePath(track)), source(player));
        // Row 0 has no cached file and streams once the host knows a duration for it.
        Host.duration(other, 3000);
        tap(screen, 0);
        assertTrue(player.isStreamingNow());
        assertEquals(DataSource.toDataSource(other), source(player));
        // Group 19 on row 1 removes the file. With a duration set, the same row then streams from
        // its URL.
        assertTrue(choose(screen, 1, 19));
        Host.settle();
        Host.duration(track, 3000);
        tap(screen, 1);
        assertTrue(player.isPlaying());
        assertTrue(player.isStreamingNow());
        assertEquals(DataSource.toDataSource(track), source(player));
    }

    @Test
    public void cancelStopsTheRunningDownloadOnly() throws Exception {
        String track = url("/slow.wav");
        Audio545580 screen = open(track);
        assertTrue(choose(screen, 0, 12));
        // The downloader runs while the screen stays free for the cancel.
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        Host.service(FileDownloader.class).onStartCommand(request, 0, 1000);
        // Waits until /slow has sent its first part, so the group 13 pick below arrives
        // mid-download.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        assertTrue(choose(screen, 0, 13));
        Host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1001);
        // The server finishes only after the cancel request has been handed to the downloader.
        resume.countDown();
        Host.settle();
        String path = cache().getFilePath(track);
        assertEquals(CacheItem.Status.CANCELLED, cache().getItem(track).status);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        // Once nothing is downloading, choose returns false for group 13.
        assertFalse(choose(screen, 0, 13));
        // The cancel does not reach a download asked for after it.
        assertTrue(choose(screen, 0, 12));
        Host.settle();
        assertTrue(new File(path).isFile());
        assertTrue(cache().isCached(track));
    }

    @Test
    public void downloadingACachedTrackAgainEndsTheForegroundNotice() {
        String track = url("/tone1.wav");
        Audio545580 screen = open(track);
        assertTrue(choose(screen, 0, 12));
        Host.settle();
        List<String> present = collect("com.torrotor.music.AudioCache.broadcast.ALREADY_IN_CACHE",
                "com.torrotor.music.extra.FROM_URI");
        // A second pick of group 12 must broadcast ALREADY_IN_CACHE once, with the URL in
        // FROM_URI, and the shadow must show the service's foreground state stopped.
        assertTrue(choose(screen, 0, 12));
        Host.settle();
        assertEquals(Arrays.asList(track), present);
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndTheMark() {
        String track = url("/tone1.wav");
        Audio545580 screen = open(track);
        choose(screen, 0, 12);
        Host.settle();
        File file = new File(cache().getFilePath(track));
        assertTrue(file.isFile());
        List<String> deleted = collect("com.torrotor.music.AudioCache.broadcast.DELETED",
                "com.torrotor.music.extra.FROM_URI");
        // Group 19 must delete the file, clear the mark and broadcast DELETED once with the URL.
        assertTrue(choose(screen, 0, 19));
        Host.settle();
        assertFalse(file.exists());
        assertFalse(cache().isCached(track));
        assertEquals(Arrays.asList(track), deleted);
    }

    @Test
    public void restartResetsTheSavedProgress() {
        String track = url("/tone1.wav");
        Audio545580 screen = open(track);
        cache().updateProgress(track, 2500);
        // No settle: the progress must already be 0 when onContextItemSelected returns.
        assertTrue(choose(screen, 0, 18));
        assertEquals(0, cache().getItem(track).progress);
    }

    @Test
    public void htmlOrFailingServerGivesAnErrorAndNoFile() {
        String page = url("/page.mp3");
        String broken = url("/broken.mp3");
        Audio545580 screen = open(page, broken);
        List<String> errors = collect("com.torrotor.music.AudioCache.broadcast.ERROR",
                "com.torrotor.music.extra.FILE");
        assertTrue(choose(screen, 0, 12));
        assertTrue(choose(screen, 1, 12));
        Host.settle();
        // The two downloads may fail in either order, so each URL is looked for in both FILE
        // extras.
        assertEquals(2, errors.size());
        for (String track : new String[] {page, broken}) {
            assertTrue(errors.get(0).contains(track) || errors.get(1).contains(track));
            assertEquals(CacheItem.Status.ERROR, cache().getItem(track).status);
            assertFalse(new File(cache().getFilePath(track)).exists());
            assertFalse(new File(cache().getFilePath(track) + ".part").exists());
        }
    }
}
