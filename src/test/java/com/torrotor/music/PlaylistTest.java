/*
 * Checks Playlist without the screen. A helper builds lists of remote file tracks through
 * PlaylistExpander, and step() either advances or goes back, then asserts both the returned flag
 * and the new index. One test walks the repeat modes, the shuffle order and the empty list; the
 * other covers matching playlists by key and comparing AudioItems by URL.
 */
package com.torrotor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The rules the playlist jobs rest on: play order, repeat modes, identity. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(String key, int tracks) {
        String[] files = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            // Each URL also fills the second and third arrays, and every type is file.
            files[i] = "http://host/" + i + ".mp3";
            types[i] = "file";
        }
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        builder.key = key;
        builder.setItems(files, files, files, types);
        return builder.build();
    }

    // Advances with how, then checks the result and the current index.
    private static void step(Playlist p, Playlist.PlaylistAdvance how, boolean moved, int index) {
        // A null how calls previousTrack instead of advance.
        assertEquals(moved, how != null ? p.advance(how) : p.previousTrack());
        assertEquals(index, p.currentIndex());
    }

    @Test
    public void advanceAndPreviousFollowRepeatModeAndPlayOrder() {
        Playlist.PlaylistAdvance auto = Playlist.PlaylistAdvance.AUTOMATIC;
        Playlist.PlaylistAdvance manual = Playlist.PlaylistAdvance.MANUAL;
        Playlist p = playlist("F/p", 3);
        // A fresh three-track list reaches index 0 on its first automatic step.
        step(p, auto, true, 0);
        p.setCurrentIndex(2);
        // With repeat OFF an automatic step past the last track fails and keeps index 2; under
        // ONE_TRACK it succeeds and stays on 2, a manual step still wraps to 0, and previous wraps
        // back to 2.
        step(p, auto, false, 2);
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        step(p, auto, true, 2);
        step(p, manual, true, 0);
        step(p, null, true, 2);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        step(p, auto, true, 0);

        p.playMode = Playlist.PlaylistMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.order = Arrays.asList(2, 0, 1);
        p.setCurrentIndex(2);
        // Steps follow the order 2, 0, 1: from 2 a manual step goes to 0, an automatic one to 1,
        // and an automatic step from 1, last in the order, fails with repeat OFF; previous returns
        // to 0.
        step(p, manual, true, 0);
        step(p, auto, true, 1);
        step(p, auto, false, 1);
        step(p, null, true, 0);
        p.shuffle();
        Integer[] order = p.order.toArray(new Integer[0]);
        Arrays.sort(order);
        // shuffle() must yield a permutation that holds every index once.
        assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(order));

        Playlist empty = playlist("F/e", 0);
        // An empty list keeps index -1 and refuses to move in either direction.
        step(empty, manual, false, -1);
        step(empty, null, false, -1);
    }

    @Test
    public void identityAndTrackComparison() {
        Playlist a = playlist("F/p", 2);
        Playlist b = playlist("F/p", 1);
        b.state = AudioService.PlaybackState.Playing;
        // b has one item and is playing, yet it matches, so item count and state are ignored.
        assertTrue(a.matches(b));
        assertFalse(a.matches(playlist("F/q", 2)));
        assertFalse(a.matches(null));

        AudioItem x = new AudioItem("T", null, "HTTP://Host/A.mp3/", AudioItem.Source.FILE);
        AudioItem y = new AudioItem("U", null, "http://host/a.mp3", AudioItem.Source.FILE);
        // The URL comparison ignores case and a trailing slash, while equals still tells the two
        // items apart.
        assertTrue(AudioItem.equalsUrl(x, y));
        assertFalse(AudioItem.equalsUrl(x, new AudioItem("T", null, "http://host/b.mp3", AudioItem.Source.FILE)));
        assertFalse(AudioItem.equalsUrl(x, null));
        assertNotEquals(x, y);
    }
}
