/*
 * Sets tracks as ringtone, notification sound or alarm through the screen's context menu and
 * checks the outcome through local result broadcasts, toasts and the media store. It reuses
 * TrackInfoTest's HTTP server, URL builder and menu helpers, and each test starts with the server
 * running and external storage mounted with write permission granted. Refusals, the write-settings
 * screen and the storage permission answer are driven through Robolectric shadows. The default
 * each type ends up with is read back from its media store row and its file.
 */
package com.torrotor.music;

import static com.torrotor.music.TrackInfoTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

/** A track as ringtone, notification sound or alarm, set from its context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Indexed by RingtoneManager type: ringtone 1, notification 2, alarm 4; slots 0 and 3 are
     * never used.
     */
    static final String[] FOLDERS = {null, "Ringtones", "Notifications", null, "Alarms"};
    static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Used only to start and stop the local server; wav, url, open and choose come from
     * TrackInfoTest through the static import.
     */
    TrackInfoTest servers = new TrackInfoTest();
    /**
     * Last segment of each result broadcast's action, in arrival order.
     */
    final List<String> results = new ArrayList<>();
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        servers.startServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(STORAGE);
        Host.settle(); // the host's setup for this test comes first
        // An intent matches only when each of its categories is in the filter, so the default
        // category is listed as well.
        IntentFilter filter = new IntentFilter("com.torrotor.music.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.torrotor.music.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        servers.stopServer();
    }

    /** The default: a finished media store entry of its kind over a copy in its folder. */
    void assertDefault(int type) throws Exception {
        // Reads the row behind the type's current default: its file path, the three kind flags and
        // the pending flag.
        try (Cursor entry = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
                new String[] {MediaStore.MediaColumns.DATA, MediaStore.Audio.Media.IS_RINGTONE,
                MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM,
                MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            File file = new File(entry.getString(0));
            assertEquals(FOLDERS[type], file.getParentFile().getName());
            assertArrayEquals(wav, Files.readAllBytes(file.toPath()));
            // For TYPE_NOTIFICATION the flags read 0, 1, 0 and pending is 0, giving 0100; pending
            // must be 0 for every type.
            assertEquals(type == 1 ? "1000" : type == 2 ? "0100" : "0010",
                    "" + entry.getInt(1) + entry.getInt(2) + entry.getInt(3) + entry.getInt(4));
        }
    }

    @Test
    public void eachSoundTypeBecomesTheDefaultFromACopyOfTheTrack() throws Exception {
        Audio545580 screen = open(new String[] {"tone2.wav", url("/bell.wav"), url("/gone.wav")},
                new String[] {"asset", "file", "file"}).get();
        // Menu groups 1 to 3 stand for ringtone, notification and alarm; group 3 maps to
        // TYPE_ALARM (4), the other two to the type with the same number.
        for (int group = 1; group <= 3; group++) {
            choose(screen, 0, group);
            Host.settle();
            assertDefault(group == 3 ? RingtoneManager.TYPE_ALARM : group);
        }
        // A remote file, then a failed download that keeps the default and adds nothing.
        choose(screen, 1, 2);
        Host.settle();
        assertDefault(RingtoneManager.TYPE_NOTIFICATION);
        // gone.wav gets a 404, so ERROR is sent and the default still points at bell's copy, whose
        // bytes equal wav.
        choose(screen, 2, 2);
        Host.settle();
        assertDefault(RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET", "ERROR"), results);
        // Four entries: three copies of the asset plus the copy of bell.wav.
        assertEquals(4, app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null).getCount());
    }

    /** Answers the storage permission request as the system does. */
    void answer(Activity screen, int result) {
        String[] names = {STORAGE};
        // Result 0 is PERMISSION_GRANTED and -1 is denied; the permission is granted before the
        // result arrives, so a check made after it agrees.
        if (result == 0) shadowOf(app).grantPermissions(names);
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The extras carry the asked names and their results in the form the platform uses for a
        // permission request.
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
        Host.settle();
    }

    @Test
    public void refusalsAnswerWithAToastAndSetNothing() {
        Audio545580 screen = open(new String[] {url("/live"), "tone1.wav"}, new String[] {"stream", "asset"}).get();
        // A live stream is refused with a toast before any copy or permission request.
        choose(screen, 0, 3);
        assertEquals("Unable to set a live stream as alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(screen, 1, 2);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // No phone radio: no ringtone entry, and a request under way is refused.
        shadowOf(app).denyPermissions(STORAGE);
        // With storage denied the ringtone entry still exists, and the request waits for the
        // permission answer.
        assertTrue(choose(screen, 1, 1));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without a phone radio the menu has no group 1 entry at all.
        assertFalse(choose(screen, 1, 1));
        // Granting now finds no phone, so the waiting request is refused with a toast and no
        // broadcast.
        answer(screen, 0);
        assertEquals("This device has no phone: unable to set a ringtone", ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
    }

    void canWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package to allowed or errored.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void permissionFlowsResumeTheRequestWhenGrantedAndDropItWhenDenied() {
        Audio545580 screen = Host.launch().visible().get();
        // Without write-settings access, choosing a sound shows a dialog whose positive button
        // opens the system's write-settings screen.
        canWriteSettings(false);
        for (boolean grant : new boolean[] {false, true}) {
            choose(screen, 1, 3);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the main-looper work posted by the button before the started activity is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            canWriteSettings(grant);
            // The first round denies and cancels, which drops the request; the second grants, so
            // the request resumes and sends RINGTONE_SET.
            shadowOf(screen).receiveResult(settings, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            Host.settle();
        }
        shadowOf(app).denyPermissions(STORAGE);
        for (int result : new int[] {-1, 0}) { // denied, granted
            choose(screen, 1, 2);
            answer(screen, result);
        }
        // One success from the granted write-settings round and one from the granted storage
        // round; the denials add nothing.
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET"), results);
    }
}
