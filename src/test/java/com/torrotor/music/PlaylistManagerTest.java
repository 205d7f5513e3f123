package com.torrotor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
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
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The playlist manager's own jobs, driven through its intents as the screen sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PREFIX = "com.torrotor.music.Audio545580.PlaylistManager.";
    private static final String EXTRA = "com.torrotor.music.PlaylistManager.extra.";
    private static final String KEY = "Audio545580/playlist_987325_850642_545580";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> sent = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    // LocalBroadcastManager outlives the test's application: leave no receiver behind.
    @After
    public void close() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Intent request(String action, String fileName) {
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio545580_PlaylistManager.class);
        return intent.putExtra(EXTRA + "FILENAME", fileName);
    }

    /** Runs the requests and returns the broadcasts they sent, "ACTION STATUS" each. */
    private List<String> run(Intent... requests) {
        sent.clear();
        for (Intent intent : requests) app.startService(intent);
        Host.settle();
        List<String> rc = new ArrayList<>();
        for (Intent intent : sent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            rc.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
        }
        return rc;
    }

    private PlaylistStatus status() {
        return Audio545580_PlaylistManager.readStatus(app);
    }

    private Playlist shell() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.key = KEY;
        return builder.build();
    }

    private Intent expand(String fileName) {
        return request("EXPAND", fileName)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio545580_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio545580_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio545580_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio545580_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadAndSaveReportFreshStaleNotFoundAndError() throws Exception {
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), run(request("LOAD", "m.json")));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        assertEquals(List.of("ERROR ERROR_SAVING"), run(request("SAVE", null)));
        Playlist saved = shell();
        saved.items.add(new AudioItem("T", "D", "http://host/t.mp3", AudioItem.Source.FILE));
        saved.shuffle();
        Audio545580_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(List.of("PLAYLIST_SAVED"), run(request("SAVE", "m.json")));
        assertEquals(PlaylistStatus.SAVED, status());

        assertEquals(List.of("PLAYLIST_LOADED"), run(request("LOAD", "m.json")));
        assertEquals(KEY, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audio545580_PlaylistManager.getCurrentPlaylist();
        assertNotSame(saved, loaded);
        assertTrue(loaded.matches(saved));
        assertEquals(saved.items, loaded.items);

        // Written two days ago: too old for the one-day default, fine without an age limit.
        File file = app.getFileStreamPath("m.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        write(file, json.toString());
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), run(request("LOAD", "m.json")));
        assertEquals(List.of("PLAYLIST_LOADED"), run(Audio545580_PlaylistManager.createLoadIntent(app, "m.json")));

        write(file, "not a playlist");
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(request("LOAD", "m.json")));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    private static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void expandReadsTagsAndSavesWhenAsked() {
        Audio545580_PlaylistManager.setCurrentPlaylist(shell());
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand("e.json")));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(app.getFileStreamPath("e.json").isFile());
        Playlist expanded = Audio545580_PlaylistManager.getCurrentPlaylist();
        assertEquals(KEY, expanded.key);
        assertEquals("Audio545580", expanded.folder);
        assertEquals(3, expanded.size());
        AudioItem first = expanded.itemAt(0);
        assertEquals("Morning Tone|Tone Generator|Plain Tones|2024",
                first.title + "|" + first.artist + "|" + first.album + "|" + first.year);
        assertEquals("a title the array leaves empty comes from the tags", "Evening Tone", expanded.itemAt(2).title);

        assertEquals(List.of("PLAYLIST_EXPANDED"), run(expand("")));
        assertEquals(PlaylistStatus.EXPANDED, status());

        Audio545580_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(List.of("ERROR ERROR_EXPANDING"), run(expand("e.json")));
    }

    @Test
    public void cancelStopsTheQueuedExpansion() {
        Audio545580_PlaylistManager.setCurrentPlaylist(shell());
        // CANCEL is taken on the main thread before the queued EXPAND runs.
        List<String> reports = run(expand("c.json"), request("CANCEL", null));
        assertEquals("ERROR CANCELLED_EXPANDING", reports.get(0));
        assertEquals(KEY, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertFalse(reports.contains("PLAYLIST_EXPANDED"));
        assertFalse(app.getFileStreamPath("c.json").isFile());
    }
}
