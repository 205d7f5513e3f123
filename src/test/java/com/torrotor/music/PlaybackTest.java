/*
 * Robolectric tests of the Audio545580 screen and AudioService working together. Each test
 * launches the screen through Host and acts on its views, menu or intents. It then calls
 * Host.settle or Host.advance so that service starts, tasks and timed messages run before anything
 * is asserted. Both sides are checked: the service's playback state, track and position, and the
 * screen's title, times and play/pause buttons. Durations and tags come from the bundled WAV
 * assets, which Host reads.
 */
package com.torrotor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Playback from the playlist screen, with AudioService playing the bundled tones (3 s, 4 s, 5 s).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Kept for the teardown and for recreate; it stays null in a test that never launches.
     */
    private ActivityController<Audio545580> controller;
    private Audio545580 screen;

    // LocalBroadcastManager is a process-wide singleton, so a screen left open would still
    // receive the next test's broadcasts.
    @After
    public void closeScreen() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private Audio545580 launch(Intent intent) {
        // visible attaches the window, so views are laid out and can be clicked; the extra settle
        // runs whatever the layout started.
        controller = Host.launch(intent).visible();
        screen = controller.get();
        Host.settle();
        return screen;
    }

    private Audio545580 launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    private AudioService service() {
        return Host.service(AudioService.class);
    }

    private void tapRow(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that has no view holder yet, so
        // only rows already bound can be tapped.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Service and screen are checked together, so a state change the screen did not receive fails
     * here.
     */
    private void assertPlaying(String title) {
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals(title, text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    private void assertNoTrack() {
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertFalse(service().hasTrack());
        // With no track, the title falls back to the no_track string and the elapsed time to 0:00.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        launch();
        tapRow(0);
        assertPlaying("Morning Tone");
        // Host reads 3000 ms from the tone's WAV header, which the screen shows as 0:03.
        assertEquals("0:03", text(R.id.time_total));
        // One second of main-looper time moves the displayed position from 0:00 to 0:01.
        Host.advance(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void pauseShowsPlayAndBlinksTheTime() {
        launch();
        tapRow(0);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        assertTrue(shown(R.id.play));
        // While paused, the elapsed time blinks: it is hidden after 500 ms and shown again after
        // the next 500.
        Host.advance(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        Host.advance(500);
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void stopResetsToNoTrack() {
        launch();
        tapRow(1);
        Host.advance(1000);
        click(R.id.stop);
        assertNoTrack();
    }

    @Test
    public void prevAndNextChangeTheTrack() {
        launch();
        tapRow(0);
        click(R.id.next);
        assertPlaying("Noon Tone");
        assertEquals("0:04", text(R.id.time_total));
        click(R.id.prev);
        assertPlaying("Morning Tone");
        // Before the first track comes the last.
        click(R.id.prev);
        // Index 2 is the third and last tone, the 5 s one.
        assertEquals(2, service().getPlaylist().currentIndex());
        assertEquals("0:05", text(R.id.time_total));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        launch();
        tapRow(2);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would report it, which
        // seeks to 3000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        Host.settle();
        // The 100 ms window allows for the position having moved on past 3000 before it is read.
        assertTrue(service().getPosition() >= 3000 && service().getPosition() < 3100);
        assertTrue(bar.getProgress() >= 3000);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void theRepeatModeDecidesWhatFollowsATrack() {
        launch();
        // Off: the next track follows, and nothing after the last.
        tapRow(0);
        // 3100 ms passes the 3000 ms end of the first tone by 100 ms, enough for the completion to
        // be handled.
        Host.advance(3100);
        assertPlaying("Noon Tone");
        tapRow(2);
        Host.advance(5100);
        assertNoTrack();
        // One track: the same track starts over.
        click(R.id.indicator_repeat);
        tapRow(0);
        Host.advance(3100);
        assertPlaying("Morning Tone");
        assertEquals(0, service().getPlaylist().currentIndex());
        // A position under 1000 ms shows that the track started over rather than carried on.
        assertTrue(service().getPosition() < 1000);
        // All tracks: the first track follows the last.
        click(R.id.indicator_repeat);
        tapRow(2);
        Host.advance(5100);
        assertPlaying("Morning Tone");
    }

    @Test
    public void optionsMenuStopsAndAnswersGoToCurrentTrack() {
        launch();
        tapRow(0);
        shadowOf(screen).clickMenuItem(R.id.stop);
        Host.settle();
        assertNoTrack();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // With nothing playing, the menu item only shows a toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsThePausedTrackOnScreen() {
        launch();
        tapRow(1);
        Host.advance(2000);
        click(R.id.pause);
        // recreate destroys and rebuilds the screen as a rotation does. The service keeps the
        // paused position, so the new screen must show 0:02 of 0:04 and start blinking again.
        controller.recreate();
        screen = controller.get();
        Host.settle();
        assertEquals("Noon Tone", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("0:04", text(R.id.time_total));
        assertTrue(shown(R.id.play));
        Host.advance(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void launchIntentAutoPlaysItsTrack() {
        // AutoPlayTrack 1 names the second row, so playback starts without a tap.
        launch(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 1));
        assertPlaying("Noon Tone");
    }

    @Test
    public void playResumesThePausedTrackAndRestartsAStoppedOne() {
        launch();
        tapRow(0);
        Host.advance(2000);
        click(R.id.pause);
        // Three seconds of pause must not move the position, so play resumes at about 2000 ms.
        Host.advance(3000);
        click(R.id.play);
        assertPlaying("Morning Tone");
        assertTrue(service().getPosition() >= 2000 && service().getPosition() < 2100);
        click(R.id.stop);
        // After stop, play starts the same track again from the beginning.
        click(R.id.play);
        assertPlaying("Morning Tone");
        assertTrue(service().getPosition() < 100);
    }

    @Test
    public void aFailingPlayerStopsAndShowsTheError() {
        launch();
        // A remote file the device cannot open, and a stream that breaks after a second.
        AudioItem lost = new AudioItem("Lost", null, "http://localhost/lost.mp3", AudioItem.Source.FILE);
        AudioItem broken = new AudioItem("Broken", null, "http://localhost/live", AudioItem.Source.STREAM);
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // The error fires 1000 ms into playback, so the stream plays first and then fails.
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken.url), info);
        // Both items are appended after the three tones, so they sit at rows 3 and 4.
        service().getPlaylist().items.add(lost);
        service().getPlaylist().items.add(broken);
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.getAdapter().notifyDataSetChanged();
        // This gives the main looper time to lay out the new rows before they are tapped.
        Host.advance(100);

        tapRow(3);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertTrue(text(R.id.track_title).startsWith("Unable to play Lost"));
        assertTrue(shown(R.id.play));

        tapRow(4);
        assertPlaying("Broken");
        assertTrue(service().isStreamingNow());
        Host.advance(1500);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertTrue(text(R.id.track_title).startsWith("Unable to play Broken"));
        assertFalse(service().hasTrack());
    }

    @Test
    public void autoplayOfAPlaylistNotHeldWaitsForItsLoad() {
        // The intent the screen's "download and play" leaves for after the download, reaching a
        // service that holds no playlist, before any playlist file exists.
        Context app = RuntimeEnvironment.getApplication();
        // The load intent is wrapped in a PendingIntent, so the service can send it itself when it
        // finds it holds no playlist.
        Intent load = Audio545580_PlaylistManager.createLoadIntent(app, "Audio545580_playlist.json");
        Intent play = new Intent(service().getPlayAction(), null, app, AudioService.class)
                .putExtra("com.torrotor.music.extra.TRACK_INDEX", 1)
                .putExtra("com.torrotor.music.extra.PLAYLIST_ID", "Audio545580/playlist_987325_850642_545580")
                .putExtra("com.torrotor.music.extra.PLAYLIST_MANAGER_PREFIX", Audio545580_PlaylistManager.getActionPrefix())
                .putExtra("com.torrotor.music.extra.TITLE", "Noon Tone")
                .putExtra("com.torrotor.music.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The intent is started directly with no screen open, so nothing has written the playlist
        // file yet.
        app.startService(play);
        Host.settle();
        assertEquals(PlaylistStatus.NOT_FOUND, Audio545580_PlaylistManager.readStatus(service()));
        // The service stays Preparing, with the title known but no track, until the playlist
        // arrives.
        assertEquals(AudioService.PlaybackState.Preparing, service().getState());
        assertEquals("Noon Tone", service().getCurrentTitle());
        assertFalse(service().hasTrack());
        // The screen expands and saves the playlist; the expansion has the service load it again.
        launch();
        // Launching runs the expansion and save, and the service then plays the requested second
        // track.
        assertPlaying("Noon Tone");
        assertEquals(1, service().getPlaylist().currentIndex());
    }
}
