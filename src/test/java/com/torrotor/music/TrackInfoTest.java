package com.torrotor.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The track info dialog as the user opens it from a track's context menu. */
@RunWith(RobolectricTestRunner.class)
// The extra package gives this class a sandbox of its own, so its activity shadow never meets
// the default one of the other test classes in the same JVM.
@Config(shadows = TrackInfoTest.DeviceDialogs.class, instrumentedPackages = "com.torrotor.music.dialogs")
public class TrackInfoTest {

    /**
     * Robolectric's activity prepares a managed dialog only when it first creates it and keeps
     * it out of the saved state; a device prepares it on every showDialog and brings it back
     * after a rotation. This runs the platform's own dialog management instead.
     */
    @Implements(Activity.class)
    public static class DeviceDialogs extends ShadowActivity {
        @RealObject Activity activity;

        @ForType(Activity.class)
        interface Platform {
            @Direct boolean showDialog(int id, Bundle args);

            @Direct void dismissDialog(int id);

            @Direct void removeDialog(int id);
        }

        Platform platform() {
            return Reflector.reflector(Platform.class, activity);
        }

        @Implementation
        @Override
        protected void showDialog(int id) {
            platform().showDialog(id, null);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return platform().showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            platform().dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            platform().removeDialog(id);
        }
    }

    static HttpServer server;
    static volatile String statusPage;
    static volatile CountDownLatch gate;
    static final AtomicInteger statusRequests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        statusRequests.set(0);
        gate = null;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/7.html")) {
                    statusRequests.incrementAndGet();
                    if (gate != null) gate.await();
                    byte[] page = statusPage.getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(200, page.length);
                    out.write(page);
                } else if (path.equals("/song.mp3") && "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"))) {
                    exchange.getResponseHeaders().set("icy-name", "Radio One");
                    exchange.getResponseHeaders().set("icy-description", "Hits all day");
                    exchange.getResponseHeaders().set("icy-br", "128");
                    exchange.sendResponseHeaders(200, 4);
                    out.write(new byte[4]);
                } else {
                    exchange.sendResponseHeaders(path.equals("/plain.mp3") ? 200 : 404, -1);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        if (gate != null) gate.countDown();
        server.stop(0);
    }

    static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the app and hands it a playlist, as the playlist manager does. */
    static ActivityController<Audio545580> open(String[] urls, String[] types) {
        ActivityController<Audio545580> controller = Host.launch().visible();
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(controller.get());
        builder.key = "Audio545580/playlist_987325_850642_545580";
        String[] descriptions = new String[urls.length];
        java.util.Arrays.fill(descriptions, "About it");
        builder.setItems(urls, types, descriptions, types);
        Audio545580_PlaylistManager.setCurrentPlaylist(builder.build());
        LocalBroadcastManager.getInstance(controller.get()).sendBroadcast(new Intent(
                "com.torrotor.music.Audio545580.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        Host.settle();
        return controller;
    }

    /** Long-presses a track's row and picks the menu entry of a group; false if there is none. */
    static boolean choose(Audio545580 screen, int position, int group) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return true;
            }
        }
        return false;
    }

    /** Asks for a track's info and returns the dialog that then shows. */
    static Dialog info(Audio545580 screen, int position) throws Exception {
        assertTrue(choose(screen, position, 6));
        // The lookup may not have reached a worker thread yet when the host looks.
        if (screen.trackInfoTask != null) screen.trackInfoTask.get(20, TimeUnit.SECONDS);
        Host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    static void assertTitleAndDescriptionOnly(Dialog dialog, String title) {
        assertEquals(title, text(dialog, R.id.title_text));
        assertEquals("About it", text(dialog, R.id.description_text));
        for (int id : new int[] {R.id.shoutcast_text, R.id.artist_text, R.id.album_text, R.id.year_text}) {
            assertNull(text(dialog, id));
        }
    }

    /** How the media shadows name an asset's audio. */
    static DataSource source(Activity activity, String asset) throws Exception {
        try (AssetFileDescriptor fd = activity.getAssets().openFd("Audio545580/" + asset)) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    @Test
    public void assetTrackShowsItsTagsAndBitrate() throws Exception {
        Audio545580 screen = Host.launch().visible().get();
        // Besides the tags a device's retriever reports the bitrate, from the header's byte rate.
        ByteBuffer header = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        try (InputStream in = screen.getAssets().open("Audio545580/tone1.wav")) {
            header.put(in.readNBytes(32));
        }
        int bitrate = header.getInt(28) * 8;
        ShadowMediaMetadataRetriever.addMetadata(source(screen, "tone1.wav"),
                MediaMetadataRetriever.METADATA_KEY_BITRATE, String.valueOf(bitrate));

        Dialog dialog = info(screen, 0);
        assertTrue(text(dialog, R.id.title_text).matches("Morning Tone\n\nTone Generator\nPlain Tones\n\\d{4}"));
        assertEquals("Offline\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 0\nBitrate: "
                + Math.round(bitrate / 1000.0) + " kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("A 440 Hz tone, three seconds long.", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void streamShowsItsServersStatusPage() throws Exception {
        statusPage = "<html><body>12,1,40,100,9,128,Band, The - Song</body></html>";
        Audio545580 screen = open(new String[] {url("/live")}, new String[] {"stream"}).get();
        Dialog dialog = info(screen, 0);
        assertEquals("stream\n\nBand, The - Song", text(dialog, R.id.title_text));
        assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
        assertEquals("About it", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.year_text));
    }

    @Test
    public void remoteFileShowsItsIcyHeaders() throws Exception {
        Audio545580 screen = open(new String[] {url("/song.mp3")}, new String[] {"file"}).get();
        Dialog dialog = info(screen, 0);
        assertEquals("file\n\nRadio One\nHits all day", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
        assertEquals("About it", text(dialog, R.id.description_text));
    }

    @Test
    public void failedOrEmptyLookupsShowTitleAndDescriptionOnly() throws Exception {
        Audio545580 screen = open(
                new String[] {url("/a"), url("/b"), url("/missing.mp3"), url("/plain.mp3"), "tone2.wav"},
                new String[] {"stream", "stream", "file", "file", "asset"}).get();
        statusPage = "<html><body>Server is down</body></html>";
        assertTitleAndDescriptionOnly(info(screen, 0), "stream");
        // The failed URL is not asked again; another URL is.
        assertTitleAndDescriptionOnly(info(screen, 0), "stream");
        assertEquals(1, statusRequests.get());
        statusPage = "12,1,40,100,nine,128,Song";
        assertTitleAndDescriptionOnly(info(screen, 1), "stream");
        assertEquals(2, statusRequests.get());
        assertTitleAndDescriptionOnly(info(screen, 2), "file");
        assertTitleAndDescriptionOnly(info(screen, 3), "file");
        ShadowMediaMetadataRetriever.addException(source(screen, "tone2.wav"), new IllegalArgumentException("not audio"));
        assertTitleAndDescriptionOnly(info(screen, 4), "asset");
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() {
        statusPage = "12,1,40,100,9,128,Song";
        Audio545580 screen = open(new String[] {url("/live")}, new String[] {"stream"}).get();
        gate = new CountDownLatch(1);
        assertTrue(choose(screen, 0, 6));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        TrackInfoTask<?> lookup = screen.trackInfoTask;
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        gate.countDown();
        Host.settle();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertTrue(lookup.isCancelled());
    }

    @Test
    public void rotationBringsTheDialogBackWithItsContent() throws Exception {
        statusPage = "12,1,40,100,9,128,Song";
        ActivityController<Audio545580> controller = open(new String[] {url("/live")}, new String[] {"stream"});
        Dialog before = info(controller.get(), 0);
        String shoutcast = text(before, R.id.shoutcast_text);
        controller.recreate();
        Host.settle();
        Dialog after = ShadowDialog.getLatestDialog();
        assertNotSame(before, after);
        assertTrue(after.isShowing());
        assertEquals("stream\n\nSong", text(after, R.id.title_text));
        assertEquals(shoutcast, text(after, R.id.shoutcast_text));
        assertEquals("About it", text(after, R.id.description_text));
        assertEquals(1, statusRequests.get());
    }
}
