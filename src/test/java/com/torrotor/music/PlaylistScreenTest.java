/*
 * Drives the screen under Robolectric and checks the playlist manager's broadcasts, the rows the
 * recycler draws, the playlist its adapter holds and the modes kept in shared preferences. Each
 * test launches the screen with a broadcast recorder already registered and closes the activity
 * afterwards. Helpers click a view and settle the host, read rows only after the list redraws, and
 * restart the same activity to see what is saved on stop and loaded on start. The tests cover the
 * expand, load and refresh cycle, shuffle and repeat surviving a restart, moving the selection
 * while the service plays another list, sharing a track, and measuring an AspectRatioImageView.
 */
package com.torrotor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The list handed to PlaylistManagerTest.record; tests clear it before each phase they check,
     * and sent() reduces its intents to short action names.
     */
    private final List<Intent> sent = new ArrayList<>();
    private BroadcastReceiver receiver;
    private ActivityController<Audio545580> controller;
    private Audio545580 screen;

    @Before
    public void launch() {
        // Registered before the launch, so the broadcasts of the very first start are already
        // recorded; the first test expects exactly those three.
        receiver = PlaylistManagerTest.record(sent);
        controller = Host.launch();
        screen = controller.get();
    }

    @After
    public void close() {
        // The receiver is unregistered before the activity is torn down, so broadcasts sent while
        // it is destroyed are not recorded.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.pause().stop().destroy();
    }

    private List<String> sent() {
        List<String> rc = new ArrayList<>();
        // The greedy pattern removes everything through the last dot, so an action ending in
        // .broadcast.PLAYLIST_LOADED becomes PLAYLIST_LOADED.
        for (Intent intent : sent) rc.add(intent.getAction().replaceAll(".*\\.", ""));
        return rc;
    }

    private Playlist shown() {
        // Reads the playlist field of the adapter the recycler currently holds; any other adapter
        // type throws ClassCastException.
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    /** The rows as "marker title", once the list has redrawn. */
    private List<String> rows() {
        // Only attached children are read, so the result lists just the rows laid out on screen;
        // trim drops the leading space of a row with no marker, so an empty marker and Noon Tone
        // give Noon Tone.
        Host.advance(50);
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> rc = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView state = list.getChildAt(i).findViewById(R.id.playlist_item_state);
            rc.add((state.getText() + " " + ((TextView) list.getChildAt(i).findViewById(R.id.playlist_item_title)).getText()).trim());
        }
        return rc;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.settle();
    }

    private String prefs(String key) {
        // Mode 0 is MODE_PRIVATE; a key that was never written gives null.
        return app.getSharedPreferences("com.torrotor.music.AudioActivity", 0).getString(key, null);
    }

    private void restart() {
        // restart() on the same controller brings the same activity instance back through
        // onRestart, so screen stays valid; the stop is where the list is saved, as the
        // PLAYLIST_SAVED before PLAYLIST_LOADED in the first test shows.
        controller.pause().stop();
        Host.settle();
        controller.restart().start().resume();
        Host.settle();
    }

    // The service holds another playlist, so prev and next move only this screen's selection.
    private void playAnotherList() {
        // No items are set; the key Other/playlist is what sets this list apart, because matches()
        // compares keys and ignores item count and state, as PlaylistTest shows.
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(app);
        other.key = "Other/playlist";
        Host.service(AudioService.class).setPlaylist(other.build());
    }

    @Test
    public void firstStartExpandsThenRestartLoadsAndRefreshExpands() {
        // First start: nothing is stored yet, so the list is expanded and then saved.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent());
        assertEquals(List.of("Morning Tone", "Noon Tone", "Evening Tone"), rows());
        AudioItem noon = shown().itemAt(1);
        assertEquals("Tone Generator|Plain Tones|2025", noon.artist + "|" + noon.album + "|" + noon.year);

        Playlist first = shown();
        sent.clear();
        restart();
        // On restart the stop saves first, then the stored list is loaded and saved again, and its
        // items equal the ones expanded at the first start.
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), sent());
        assertEquals(first.items, shown().items);

        sent.clear();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // The refresh item carries an action view while the work runs, and it is cleared once the
        // expansion and save are done.
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        Host.settle();
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent());
        assertNull(refresh.getActionView());
        assertEquals(List.of("Morning Tone", "Noon Tone", "Evening Tone"), rows());
    }

    @Test
    public void shuffleAndRepeatChangeAndKeepTheModes() {
        click(R.id.indicator_shuffle);
        // Off and on again until the shuffle changed the order.
        while (shown().order.equals(List.of(0, 1, 2))) {
            click(R.id.indicator_shuffle);
            click(R.id.indicator_shuffle);
        }
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        List<Integer> order = new ArrayList<>(shown().order);
        String[] titles = {"Morning Tone", "Noon Tone", "Evening Tone"};
        // Row i shows titles[order.get(i)]; for order 2, 0, 1 the rows read Evening, Morning,
        // Noon.
        assertEquals(List.of(titles[order.get(0)], titles[order.get(1)], titles[order.get(2)]), rows());

        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, changing the toast, the
        // stored preference and the list's mode together.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs("REPEAT_MODE"));
            assertEquals(modes[i], shown().repeatMode.name());
        }
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // The menu entry sets a repeat mode directly rather than cycling.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));

        // Back after a restart, the list is drawn in the kept shuffle order.
        restart();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, shown().repeatMode);
        assertEquals(order, shown().order);
        assertEquals(List.of(titles[order.get(0)], titles[order.get(1)], titles[order.get(2)]), rows());

        // Turning shuffle off stores SEQUENTIAL and redraws the rows in list order.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, shown().playMode);
        assertEquals(List.of(titles), rows());
    }

    @Test
    public void prevAndNextMoveTheSelectionWhenNothingPlays() {
        playAnotherList();
        click(R.id.next);
        // With nothing selected, next picks the first row, which gets the bullet marker.
        assertEquals(List.of("\u2022 Morning Tone", "Noon Tone", "Evening Tone"), rows());
        click(R.id.next);
        click(R.id.next);
        click(R.id.next);
        // The next three taps go to 1 and 2 and then wrap to 0; prev from 0 wraps to the last row.
        assertEquals(0, shown().currentIndex());
        click(R.id.prev);
        assertEquals(List.of("Morning Tone", "Noon Tone", "\u2022 Evening Tone"), rows());
    }

    @Test
    public void shareSendsListeningToText() {
        playAnotherList();
        click(R.id.next);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning Tone (Tone Generator, Plain Tones, 2024)",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // A long press opens the row's context menu, whose Share item shares that row's track.
        rows();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).performLongClick();
        // The context menu shows as an AlertDialog list, and its Share entry is found by label
        // rather than by position.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if ("Share".equals(String.valueOf(menu.getListView().getItemAtPosition(i)))) shadowOf(menu).clickOnItem(i);
        }
        Host.settle();
        assertEquals("Listening to Evening Tone (Tone Generator, Plain Tones, 2026)",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aspectRatioImageWithNoAncestorOfItsParentIdMeasures() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioBy, "width")
                .addAttribute(R.attr.parentViewId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build();
        // The image goes straight under the content view, so none of its ancestors has the
        // recycler id; measuring must still finish and keep the exact width of 300.
        AspectRatioImageView image = new AspectRatioImageView(screen, attrs);
        ((ViewGroup) screen.findViewById(android.R.id.content)).addView(image);
        image.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        assertEquals(300, image.getMeasuredWidth());
    }
}
