/*
 * Robolectric tests that send the playlist manager its LOAD, SAVE, EXPAND and CANCEL intents as
 * started services, let Host run them, and check the broadcasts it sends and the status it keeps.
 * A receiver registered before each test records every broadcast. run turns them into one line of
 * text, such as PLAYLIST_NOT_LOADED NOT_FOUND, -> NOT_FOUND, which the tests compare as a whole.
 * expand installs an empty playlist carrying KEY first, because EXPAND works on the manager's
 * current playlist.
 */
package com.torrotor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The playlist manager's own jobs, driven through its intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix shared by the manager's actions and broadcasts; run strips it from the actions it
     * records.
     */
    private static final String PREFIX = "com.torrotor.music.Audio545580.PlaylistManager.";
    /**
     * Prefix of the extras the manager reads from requests and writes into its reports.
     */
    private static final String EXTRA = "com.torrotor.music.PlaylistManager.extra.";
    /**
     * The playlist id the shell carries; the manager sends it back in its reports.
     */
    private static final String KEY = "Audio545580/playlist_987325_850642_545580";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> sent = new ArrayList<>();
    private BroadcastReceiver receiver;

    /** Records the manager's broadcasts in sent; sets the device up first. */
    static BroadcastReceiver record(List<Intent> sent) {
        // Settling first lets Host replace LocalBroadcastManager for a new application before the
        // receiver is registered. A receiver registered earlier would sit on the discarded
        // instance and hear nothing.
        Host.settle();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"LOADED", "NOT_LOADED", "SAVED", "EXPANDED"}) {
            filter.addAction(PREFIX + "broadcast.PLAYLIST_" + action);
        }
        filter.addAction(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        return receiver;
    }

    @Before
    public void listen() {
        receiver = record(sent);
    }

    // LocalBroadcastManager outlives the test's application: leave no receiver behind.
    @After
    public void close() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * A null fileName is passed on as a null extra, which SAVE answers with ERROR_SAVING.
     */
    private Intent request(String action, String fileName) {
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio545580_PlaylistManager.class);
        return intent.putExtra(EXTRA + "FILENAME", fileName);
    }

    /** Runs the requests: "BROADCAST STATUS, ... -> status kept in the preferences". */
    private String run(Intent... requests) {
        sent.clear();
        // All requests are started before settling, so they are queued together and handled in
        // order.
        for (Intent intent : requests) app.startService(intent);
        Host.settle();
        StringBuilder rc = new StringBuilder();
        for (Intent intent : sent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // PREFIX plus 10 characters skips broadcast. and keeps the rest, for example
            // PLAYLIST_SAVED; any status extra follows after a space.
            rc.append(intent.getAction().substring(PREFIX.length() + 10)).append(status != null ? " " + status : "").append(", ");
        }
        return rc + "-> " + Audio545580_PlaylistManager.readStatus(app);
    }

    private Intent expand(String fileName) {
        // The shell is empty apart from its key, and the manager fills its items from the resource
        // arrays given below.
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        shell.key = KEY;
        Audio545580_PlaylistManager.setCurrentPlaylist(shell.build());
        // SAVE_AFTER_EXPANDING has the manager save under fileName once it has expanded the
        // playlist. With an empty name, as in the first test, only EXPANDED is reported.
        return request("EXPAND", fileName)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio545580_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio545580_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio545580_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio545580_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadAndSaveReportFreshStaleNotFoundAndError() throws Exception {
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND, -> NOT_FOUND", run(request("LOAD", "m.json")));
        assertEquals("ERROR ERROR_SAVING, -> ERROR_SAVING", run(request("SAVE", null)));

        assertEquals("PLAYLIST_EXPANDED, -> EXPANDED", run(expand("")));
        Playlist saved = Audio545580_PlaylistManager.getCurrentPlaylist();
        saved.playMode = Playlist.PlaylistMode.SHUFFLE;
        // Shuffle mode and index 2 are set so that the load below can show both were written.
        saved.setCurrentIndex(2);
        assertEquals("PLAYLIST_SAVED, -> SAVED", run(request("SAVE", "m.json")));
        assertEquals("PLAYLIST_LOADED, -> FRESH", run(request("LOAD", "m.json")));
        assertEquals(KEY, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio545580_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(saved));
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.order, loaded.order);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, loaded.playMode);
        assertEquals(2, loaded.currentIndex());

        // Written two days ago: too old for the one-day default, fine without an age limit.
        File file = app.getFileStreamPath("m.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // 86400000 ms is one day, so the timestamp lies two days back.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        assertEquals("PLAYLIST_NOT_LOADED STALE, -> STALE", run(request("LOAD", "m.json")));
        assertEquals("PLAYLIST_LOADED, -> FRESH", run(Audio545580_PlaylistManager.createLoadIntent(app, "m.json")));

        // Without an age limit the old timestamp is accepted, but the file holds no playlist, so
        // loading fails with ERROR_LOADING.
        Files.write(file.toPath(), "{\"timestamp\":1}".getBytes("UTF-8"));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING, -> ERROR_LOADING",
                run(Audio545580_PlaylistManager.createLoadIntent(app, "m.json")));
    }

    @Test
    public void expandReadsTagsAndSavesWhenAsked() {
        assertEquals("PLAYLIST_EXPANDED, PLAYLIST_SAVED, -> SAVED", run(expand("e.json")));
        Playlist expanded = Audio545580_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio545580", expanded.folder);
        AudioItem first = expanded.itemAt(0);
        // These values come from the first asset's INFO tags, which Host registered with the
        // metadata retriever.
        assertEquals("Morning Tone|Tone Generator|Plain Tones|2024",
                first.title + "|" + first.artist + "|" + first.album + "|" + first.year);
        assertEquals("a title the array leaves empty comes from the tags", "Evening Tone", expanded.itemAt(2).title);

        // With no current playlist, EXPAND has nothing to fill and reports ERROR_EXPANDING.
        Audio545580_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR ERROR_EXPANDING, -> ERROR_EXPANDING", run(request("EXPAND", "e.json")));
    }

    @Test
    public void cancelStopsTheQueuedExpansion() {
        // CANCEL is taken on the main thread before the queued EXPAND runs.
        String reports = run(expand("c.json"), request("CANCEL", null));
        assertTrue(reports, reports.startsWith("ERROR CANCELLED_EXPANDING, "));
        // The cancel report still names the playlist that was being expanded.
        assertEquals(KEY, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The expansion was cancelled before it ran, so c.json was never saved.
        assertFalse(app.getFileStreamPath("c.json").isFile());
    }
}
