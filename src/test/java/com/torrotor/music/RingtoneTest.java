package com.torrotor.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as ringtone, notification sound or alarm from its context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    static final String[] DIRS = {null, Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
            null, Environment.DIRECTORY_ALARMS};
    static final String[] FLAGS = {null, MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
            null, MediaStore.Audio.Media.IS_ALARM};
    Application app;
    HttpServer server;
    byte[] wav;
    final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        wav = app.getAssets().open("Audio545580/tone2.wav").readAllBytes();
        Host.settle(); // sets the device up for this test before anything listens
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, new IntentFilter("com.torrotor.music.SetRingtoneService.RINGTONE_SET") {{
            addAction("com.torrotor.music.SetRingtoneService.ERROR");
            addCategory(Intent.CATEGORY_DEFAULT);
        }});
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (OutputStream out = exchange.getResponseBody()) {
                if (!exchange.getRequestURI().getPath().equals("/bell.wav")) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "audio/x-wav; charset=binary");
                exchange.sendResponseHeaders(200, wav.length);
                out.write(wav);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void canWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The default for a sound type: a media store entry of that kind over a copy in its folder. */
    void assertDefault(int type, String fileName, byte[] content) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(uri);
        try (Cursor entry = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA,
                FLAGS[1], FLAGS[2], FLAGS[4], MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            File file = new File(entry.getString(0));
            assertEquals(DIRS[type], file.getParentFile().getName());
            assertTrue(file.getName().startsWith(fileName.substring(0, fileName.indexOf('.'))));
            assertArrayEquals(content, Files.readAllBytes(file.toPath()));
            assertEquals(List.of(type == 1, type == 2, type == 4, false), List.of(entry.getInt(1) == 1,
                    entry.getInt(2) == 1, entry.getInt(3) == 1, entry.getInt(4) == 1));
        }
    }

    @Test
    public void eachSoundTypeBecomesTheDefaultFromACopyOfTheAsset() throws Exception {
        Audio545580 screen = Host.launch().visible().get();
        int[] types = {0, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            assertTrue(TrackInfoTest.choose(screen, 1, group));
            Host.settle();
            assertDefault(types[group], "tone2.wav", wav);
        }
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), results);
    }

    @Test
    public void aRemoteFileIsDownloadedAndAFailedCopyLeavesNothing() throws Exception {
        Audio545580 screen = TrackInfoTest.open(new String[] {url("/bell.wav"), url("/gone.wav")},
                new String[] {"file", "file"}).get();
        assertTrue(TrackInfoTest.choose(screen, 0, 2));
        Host.settle();
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, "bell.wav", wav);
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertTrue(TrackInfoTest.choose(screen, 1, 2));
        Host.settle();
        assertEquals(List.of("RINGTONE_SET", "ERROR"), results);
        try (Cursor entries = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(1, entries.getCount());
        }
        assertEquals(set, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusalsAnswerWithAToastAndStartNothing() {
        Audio545580 screen = TrackInfoTest.open(new String[] {url("/live"), "tone1.wav"},
                new String[] {"stream", "asset"}).get();
        TrackInfoTest.choose(screen, 0, 3);
        assertEquals("Unable to set a live stream as alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        TrackInfoTest.choose(screen, 1, 2);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without a phone radio the menu offers no ringtone, and a request already under way
        // when the permission answer comes is refused.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(TrackInfoTest.choose(screen, 1, 1));
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(TrackInfoTest.choose(screen, 1, 1));
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("This device has no phone: unable to set a ringtone", ShadowToast.getTextOfLatestToast());
        Host.settle();
        assertTrue(results.isEmpty());
    }

    @Test
    public void writeSettingsFlowResumesWhenGrantedAndDropsWhenDenied() {
        Audio545580 screen = Host.launch().visible().get();
        ShadowActivity activity = shadowOf(screen);
        canWriteSettings(false);
        for (boolean grant : new boolean[] {false, true}) {
            assertTrue(TrackInfoTest.choose(screen, 0, 3));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult asked = activity.getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
            canWriteSettings(grant);
            activity.receiveResult(asked.intent, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            Host.settle();
            assertEquals(grant, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
        }
        assertEquals(List.of("RINGTONE_SET"), results);
    }

    @Test
    public void storagePermissionFlowResumesWhenGrantedAndDropsWhenDenied() {
        Audio545580 screen = Host.launch().visible().get();
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int result : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            assertTrue(TrackInfoTest.choose(screen, 0, 2));
            ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
            String[] names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, names);
            if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(names);
            shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
            Host.settle();
            assertEquals(result == PackageManager.PERMISSION_GRANTED,
                    RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        }
        assertEquals(List.of("RINGTONE_SET"), results);
    }
}
