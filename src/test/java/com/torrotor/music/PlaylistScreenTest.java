package com.torrotor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The playlist jobs of the screen, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

    private static final String PREFIX = "com.torrotor.music.Audio545580.PlaylistManager.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> sent = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent.getAction().substring(PREFIX.length()));
        }
    };
    private ActivityController<Audio545580> controller;
    private Audio545580 screen;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    // LocalBroadcastManager outlives the test's application: leave no receiver behind.
    @After
    public void close() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (controller != null) controller.pause().stop().destroy();
    }

    private void launch() {
        controller = Host.launch();
        screen = controller.get();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private Playlist shown() {
        return ((PlaylistAdapter) list().getAdapter()).playlist;
    }

    /** The rows as "marker title", after the list has redrawn. */
    private List<String> rows() {
        Host.advance(50);
        List<String> rc = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            TextView state = list().getChildAt(i).findViewById(R.id.playlist_item_state);
            TextView title = list().getChildAt(i).findViewById(R.id.playlist_item_title);
            rc.add((state.getText() + " " + title.getText()).trim());
        }
        return rc;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.settle();
    }

    private String prefs(String key) {
        SharedPreferences prefs = app.getSharedPreferences("com.torrotor.music.AudioActivity", 0);
        return prefs.getString(key, null);
    }

    // The service holds another playlist, so prev and next move only this screen's selection.
    private void playAnotherList() {
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(app);
        other.key = "Other/playlist";
        Host.service(AudioService.class).setPlaylist(other.build());
    }

    @Test
    public void firstStartExpandsSavesAndRestartLoads() {
        launch();
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent);
        assertEquals(List.of("Morning Tone", "Noon Tone", "Evening Tone"), rows());
        AudioItem noon = shown().itemAt(1);
        assertEquals("Tone Generator|Plain Tones|2025", noon.artist + "|" + noon.album + "|" + noon.year);
        assertTrue(app.getFileStreamPath("Audio545580_playlist.json").isFile());

        Playlist first = shown();
        sent.clear();
        controller.pause().stop();
        Host.settle();
        controller.restart().start().resume();
        Host.settle();
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), sent);
        assertNotSame(first, shown());
        assertTrue(first.matches(shown()));
        assertEquals(first.items, shown().items);
        assertEquals(List.of("Morning Tone", "Noon Tone", "Evening Tone"), rows());
    }

    @Test
    public void refreshExpandsAgainAndHidesItsProgress() {
        launch();
        Playlist before = shown();
        sent.clear();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        Host.settle();
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent);
        assertNull(refresh.getActionView());
        assertNotSame(before, shown());
        assertEquals(3, rows().size());
    }

    @Test
    public void shuffleAndRepeatChangeAndKeepTheModes() {
        launch();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        List<Integer> order = new ArrayList<>(shown().order);

        String[] toasts = {screen.getString(R.string.repeating_current_song),
                screen.getString(R.string.repeating_all_songs), screen.getString(R.string.repeat_is_off)};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs("REPEAT_MODE"));
            assertEquals(modes[i], shown().repeatMode.name());
        }
        assertEquals(R.drawable.ic_repeat_black_24dp,
                shadowOf(((android.widget.ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable())
                        .getCreatedFromResId());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));

        // Back after a restart, the list is drawn in the kept shuffle order.
        controller.pause().stop();
        Host.settle();
        controller.restart().start().resume();
        Host.settle();
        assertEquals(Playlist.PlaylistMode.SHUFFLE, shown().playMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, shown().repeatMode);
        assertEquals(order, shown().order);
        String[] titles = {"Morning Tone", "Noon Tone", "Evening Tone"};
        assertEquals(List.of(titles[order.get(0)], titles[order.get(1)], titles[order.get(2)]), rows());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, shown().playMode);
    }

    @Test
    public void prevAndNextMoveTheSelectionWhenNothingPlays() {
        launch();
        playAnotherList();
        click(R.id.next);
        assertEquals(List.of("\u2022 Morning Tone", "Noon Tone", "Evening Tone"), rows());
        click(R.id.next);
        click(R.id.next);
        assertEquals(2, shown().currentIndex());
        click(R.id.next);
        assertEquals(0, shown().currentIndex());
        click(R.id.prev);
        assertEquals(List.of("Morning Tone", "Noon Tone", "\u2022 Evening Tone"), rows());
    }

    @Test
    public void shareSendsListeningToText() {
        launch();
        playAnotherList();
        click(R.id.next);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning Tone (Tone Generator, Plain Tones, 2024)",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // A long press opens the row's context menu; its Share item shares that row's track.
        rows();
        list().getChildAt(2).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        int share = -1;
        for (int i = 0; i < items.getCount(); i++) {
            if (screen.getString(R.string.audio_context_menu_share).equals(String.valueOf(items.getItemAtPosition(i)))) {
                share = i;
            }
        }
        shadowOf(menu).clickOnItem(share);
        Host.settle();
        assertEquals("Listening to Evening Tone (Tone Generator, Plain Tones, 2026)",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
