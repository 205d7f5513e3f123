/*
 * Tests the track info dialog reached from a row's context menu, against a local HTTP server that
 * answers as a stream status page, an ICY station and a WAV file. Static fields and helpers let
 * RingtoneTest reuse the server, url(), open() and choose(). open() hands the screen a playlist,
 * choose() picks a menu group, info() waits for the lookup task and returns the dialog, and
 * sections() reads its six text areas. A shadow routes managed dialogs to the platform Activity
 * code, so the tests can check the dialog restored after recreation.
 */
package com.torrotor.music;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
// A sandbox of its own: other test classes keep the default activity shadow.
@Config(shadows = TrackInfoTest.DeviceDialogs.class, instrumentedPackages = "com.torrotor.music.dialogs")
public class TrackInfoTest {

    /** Managed dialogs as on a device: prepared on every show, restored after rotation. */
    @Implements(Activity.class)
    public static class DeviceDialogs extends ShadowActivity {
        /**
         * The activity this shadow belongs to, handed to the reflector.
         */
        @RealObject Activity activity;

        @ForType(Activity.class)
        interface Platform {
            @Direct boolean showDialog(int id, Bundle args);
            @Direct void removeDialog(int id);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // Overrides ShadowActivity's own showDialog so the platform implementation handles it
            // instead.
            return Reflector.reflector(Platform.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            Reflector.reflector(Platform.class, activity).removeDialog(id);
        }
    }

    /**
     * Static so that RingtoneTest's own instance and the static helpers reach the same server and
     * bytes.
     */
    static HttpServer server;
    static byte[] wav;
    /**
     * Volatile: written by the test thread and read by the server's executor threads.
     */
    static volatile String statusPage;
    /**
     * While set, each status request waits on it; stopServer releases it.
     */
    static volatile CountDownLatch gate;
    static final AtomicInteger statusRequests = new AtomicInteger();

    /** Remote servers: Shoutcast status page, ICY station, WAV file. */
    @Before
    public void startServer() throws Exception {
        // The tone2.wav asset, served as bell.wav and compared byte for byte with the ringtone
        // copies.
        wav = RuntimeEnvironment.getApplication().getAssets().open("Audio545580/tone2.wav").readAllBytes();
        statusRequests.set(0);
        // The stream test reads these figures as listeners 12, peak 40, max 100, unique 9 and
        // bitrate 128 from the first, third, fourth, fifth and sixth fields; the song title comes
        // last.
        statusPage = "12,1,40,100,9,128,Song";
        // Port 0 binds any free port; url() reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool, so a request held at the gate does not stop others from being answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try (OutputStream out = exchange.getResponseBody()) {
                // Streams at /live, /a and /b all get their figures from this page, so the lookup
                // asks /7.html on the stream's host.
                if (path.equals("/7.html")) {
                    statusRequests.incrementAndGet();
                    if (gate != null) gate.await();
                    // The length counts characters, which equals the byte count only while the
                    // page stays ASCII.
                    exchange.sendResponseHeaders(200, statusPage.length());
                    out.write(statusPage.getBytes("US-ASCII"));
                } else if (path.equals("/song.mp3")
                        && "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"))) {
                    // Only a request that asks for ICY metadata gets these headers; a length of -1
                    // sends no body.
                    exchange.getResponseHeaders().set("icy-name", "Radio One");
                    exchange.getResponseHeaders().set("icy-description", "Hits all day");
                    exchange.getResponseHeaders().set("icy-br", "128");
                    exchange.sendResponseHeaders(200, -1);
                } else if (path.equals("/bell.wav")) {
                    exchange.getResponseHeaders().set("Content-Type", "audio/x-wav; charset=binary");
                    exchange.sendResponseHeaders(200, wav.length);
                    out.write(wav);
                } else {
                    // Everything else, such as /missing.mp3 and /gone.wav, gets a 404.
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (Exception gone) {
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // The gate is released first so handlers held at it can finish; stop(0) then closes
        // without waiting.
        if (gate != null) gate.countDown();
        gate = null;
        server.stop(0);
    }

    static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the app and hands it a playlist as the manager does; titles and descriptions = types. */
    static ActivityController<Audio545580> open(String[] urls, String[] types) {
        ActivityController<Audio545580> controller = Host.launch().visible();
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(controller.get());
        builder.key = "Audio545580/playlist_987325_850642_545580";
        builder.setItems(urls, types, types, types);
        // Set before the broadcast goes out, so a receiver that reads the current playlist finds
        // this list.
        Audio545580_PlaylistManager.setCurrentPlaylist(builder.build());
        LocalBroadcastManager.getInstance(controller.get()).sendBroadcast(new Intent(
                "com.torrotor.music.Audio545580.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        Host.settle();
        return controller;
    }

    /** Long-presses a track's row and picks its menu entry of a group; false if none. */
    static boolean choose(Audio545580 screen, int position, int group) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row must be bound, or findViewHolderForAdapterPosition gives null; the first item of
        // the group wins. The tests use group 1 for ringtone, 2 for notification, 3 for alarm and
        // 6 for track info.
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() != group) continue;
            screen.onContextItemSelected(menu.getItem(i));
            return true;
        }
        return false;
    }

    /** Asks for a track's info and returns the dialog that then shows. */
    static Dialog info(Audio545580 screen, int position) throws Exception {
        assertTrue(choose(screen, position, 6));
        // The host may look before the lookup reaches a worker thread.
        if (screen.trackInfoTask != null) screen.trackInfoTask.get(20, TimeUnit.SECONDS);
        Host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Title, artist, album, year, server and description sections; null when hidden. */
    static List<String> sections(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
        }
        return texts;
    }

    static List<String> only(String type) {
        // Title and description both hold the type, since open() fills them from types; the other
        // four sections are hidden.
        return asList(type, null, null, null, null, type);
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        String shown = sections(info(Host.launch().visible().get(), 0)).toString();
        // List.toString joins the sections with a comma and space: the title section carries
        // title, artist, album and a four-digit year, those three own sections are hidden, and the
        // server section reads Offline, then three lines whose last digit is 0, then a bitrate,
        // before the description.
        assertTrue(shown, shown.matches("\\[Morning Tone\n\nTone Generator\nPlain Tones\n\\d{4}, null, null, null, "
                + "Offline\n(.*0\\D*\n){3}Bitrate: \\d+ kbps, A 440 Hz tone, three seconds long\\.]"));
    }

    @Test
    public void streamAndRemoteFileShowTheirServersFigures() throws Exception {
        // The figures sit inside HTML, and the text after the sixth comma keeps its own comma as
        // part of the song title.
        statusPage = "<html><body>12,1,40,100,9,128,Band, The - Song</body></html>";
        Audio545580 screen = open(new String[] {url("/live"), url("/song.mp3")}, new String[] {"stream", "file"}).get();
        // From the list: 12 listeners, 9 unique, peak 40, max 100, bitrate 128; the song follows
        // the title after a blank line.
        assertEquals(asList("stream\n\nBand, The - Song", null, null, null, "Online\nListeners: 12 (9 unique)\n"
                + "Peak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps", "stream"), sections(info(screen, 0)));
        // The remote file takes its name and description from the ICY headers and its bitrate of
        // 128 from icy-br, while the counts stay 0.
        assertEquals(asList("file\n\nRadio One\nHits all day", null, null, null, "Online\nListeners: 0 (0 unique)\n"
                + "Peak listeners: 0\nMax listeners: 0\nBitrate: 128 kbps", "file"), sections(info(screen, 1)));
    }

    @Test
    public void failedOrEmptyLookupsShowTitleAndDescriptionOnly() throws Exception {
        Audio545580 screen = open(new String[] {url("/a"), url("/b"), url("/missing.mp3"), url("/bell.wav"),
                "tone2.wav"}, new String[] {"stream", "stream", "file", "file", "asset"}).get();
        statusPage = "<html><body>Server is down</body></html>";
        // A page with no figures fails the lookup, leaving only title and description.
        assertEquals(only("stream"), sections(info(screen, 0)));
        // The failed URL is not asked again; another URL is.
        assertEquals(only("stream"), sections(info(screen, 0)));
        assertEquals(1, statusRequests.get());
        // The fifth field, the unique listeners, is not a number, so this page fails as well.
        statusPage = "12,1,40,100,nine,128,Song";
        assertEquals(only("stream"), sections(info(screen, 1)));
        assertEquals(2, statusRequests.get());
        // A 404, and a file served without ICY headers, both show nothing beyond title and
        // description.
        assertEquals(only("file"), sections(info(screen, 2)));
        assertEquals(only("file"), sections(info(screen, 3)));
        try (AssetFileDescriptor fd = screen.getAssets().openFd("Audio545580/tone2.wav")) {
            // Makes the metadata retriever throw for the asset's exact descriptor range, so
            // reading its tags fails.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(fd.getFileDescriptor(),
                    fd.getStartOffset(), fd.getLength()), new IllegalArgumentException());
        }
        assertEquals(only("asset"), sections(info(screen, 4)));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() {
        Audio545580 screen = open(new String[] {url("/live")}, new String[] {"stream"}).get();
        // Holds the status response, so the lookup is still running when the progress dialog is
        // cancelled.
        gate = new CountDownLatch(1);
        choose(screen, 0, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        TrackInfoTask<?> lookup = screen.trackInfoTask;
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Released only after the cancel, so the response reaches a cancelled task and no info
        // dialog follows.
        gate.countDown();
        Host.settle();
        assertTrue(lookup.isCancelled());
        // The progress dialog is still the latest, so no dialog was shown after it.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rotationBringsTheDialogBackWithItsContent() throws Exception {
        ActivityController<Audio545580> controller = open(new String[] {url("/live")}, new String[] {"stream"});
        Dialog before = info(controller.get(), 0);
        // The restored dialog reuses the loaded result: the request count stays at 1, and the
        // title part reads Song from the default status page.
        controller.recreate();
        Host.settle();
        Dialog after = ShadowDialog.getLatestDialog();
        assertTrue(after.isShowing());
        assertEquals(asList("stream\n\nSong", null, null, null, sections(before).get(4), "stream"), sections(after));
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void rotationWhileAnAssetIsReadShowsTitleAndDescription() {
        ActivityController<Audio545580> controller = Host.launch().visible();
        Host.settle();
        assertTrue(choose(controller.get(), 0, 6));
        // The playlist manager has not loaded the list again when the dialog is restored.
        controller.recreate();
        Host.settle();
        Dialog after = ShadowDialog.getLatestDialog();
        assertTrue(after.isShowing());
        // Only the list item's own title and description show, the fields known before any lookup.
        assertEquals(asList("Morning Tone", null, null, null, null, "A 440 Hz tone, three seconds long."), sections(after));
    }
}
