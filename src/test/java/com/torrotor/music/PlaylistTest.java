package com.torrotor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

/** The rules the playlist jobs rest on: play order, repeat, identity, the file format. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Playlist playlist(String key, int tracks) {
        String[] files = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "http://host/" + i + ".mp3";
            types[i] = "file";
        }
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.key = key;
        builder.expandState = Playlist.PlaylistExpander.ExpandState.RESOURCES;
        builder.setItems(files, files, files, types);
        return builder.build();
    }

    @Test
    public void advanceAndPreviousFollowRepeatModeAndPlayOrder() {
        Playlist p = playlist("F/p", 3);
        assertTrue(p.advance(Playlist.PlaylistAdvance.AUTOMATIC));
        assertEquals(0, p.currentIndex());

        p.setCurrentIndex(2);
        assertFalse("OFF stops after the last track", p.advance(Playlist.PlaylistAdvance.AUTOMATIC));
        assertEquals(2, p.currentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.PlaylistAdvance.AUTOMATIC));
        assertEquals(2, p.currentIndex());
        assertTrue("the next button moves on whatever the repeat mode", p.advance(Playlist.PlaylistAdvance.MANUAL));
        assertEquals(0, p.currentIndex());
        assertTrue(p.previousTrack());
        assertEquals(2, p.currentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.PlaylistAdvance.AUTOMATIC));
        assertEquals(0, p.currentIndex());

        p.playMode = Playlist.PlaylistMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.order = Arrays.asList(2, 0, 1);
        p.setCurrentIndex(2);
        assertTrue(p.advance(Playlist.PlaylistAdvance.MANUAL));
        assertEquals(0, p.currentIndex());
        assertTrue(p.advance(Playlist.PlaylistAdvance.AUTOMATIC));
        assertEquals(1, p.currentIndex());
        assertFalse(p.advance(Playlist.PlaylistAdvance.AUTOMATIC));
        assertTrue(p.previousTrack());
        assertEquals(0, p.currentIndex());

        p.shuffle();
        assertEquals(Arrays.asList(0, 1, 2), sorted(p.order.toArray(new Integer[0])));

        Playlist empty = playlist("F/e", 0);
        assertFalse(empty.advance(Playlist.PlaylistAdvance.MANUAL));
        assertFalse(empty.previousTrack());
        assertEquals(-1, empty.currentIndex());
    }

    private static java.util.List<Integer> sorted(Integer[] values) {
        Arrays.sort(values);
        return Arrays.asList(values);
    }

    @Test
    public void identityAndTrackComparison() {
        Playlist a = playlist("F/p", 2);
        Playlist b = playlist("F/p", 1);
        b.state = AudioService.PlaybackState.Playing;
        assertTrue(a.matches(b));
        assertFalse(a.matches(playlist("F/q", 2)));
        assertFalse(a.matches(null));
        assertEquals("F", a.folder);

        AudioItem x = new AudioItem("T", null, "HTTP://Host/A.mp3/", AudioItem.Source.FILE);
        AudioItem y = new AudioItem("U", null, "http://host/a.mp3", AudioItem.Source.FILE);
        assertTrue(AudioItem.equalsUrl(x, y));
        assertFalse(AudioItem.equalsUrl(x, new AudioItem("T", null, "http://host/b.mp3", AudioItem.Source.FILE)));
        assertFalse(AudioItem.equalsUrl(x, null));
        assertNotEquals(x, y);

        x.artist = "A";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(x, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertEquals(x, copy);
        copy.artist = "B";
        assertNotEquals(x, copy);
    }

    @Test
    public void fileKeepsThePlaylistAndReportsBadFiles() throws Exception {
        Playlist p = playlist("F/p", 3);
        p.playMode = Playlist.PlaylistMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(1);
        p.itemAt(2).year = "1999";
        p.state = AudioService.PlaybackState.Playing;
        Playlist.PlaylistFile out = new Playlist.PlaylistFile(p);
        try (DataOutputStream stream = new DataOutputStream(app.openFileOutput("p.json", 0))) {
            out.write(stream);
        }

        Playlist.PlaylistFile in = new Playlist.PlaylistFile();
        in.load(app, "p.json");
        assertEquals(out.timestamp, in.timestamp);
        assertEquals(Playlist.PlaylistFile.SaveState.SAVED, in.saveState);
        Playlist q = new Playlist(in, app);
        assertTrue(q.matches(p));
        assertEquals(p.items, q.items);
        assertEquals(p.order, q.order);
        assertEquals(1, q.currentIndex());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, q.playMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals("a loaded playlist starts stopped", AudioService.PlaybackState.Stopped, q.state);

        try {
            new Playlist.PlaylistFile().load(app, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (DataOutputStream stream = new DataOutputStream(app.openFileOutput("bad.json", 0))) {
            stream.write("{\"timestamp\":1}".getBytes("UTF-8"));
        }
        Playlist.PlaylistFile bad = new Playlist.PlaylistFile();
        bad.load(app, "bad.json");
        try {
            new Playlist(bad, app);
            fail();
        } catch (FileNotFoundException wrong) {
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void cancelledExpanderGivesNoPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("F/p", "T");
        expander.cancel();
        assertNull(expander.expand(new String[] {"a.wav"}, new String[] {""}, new String[] {""},
                new String[] {"asset"}).toPlaylist());
        assertTrue(expander.isCancelled());
    }
}
