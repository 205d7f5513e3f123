/*
 * Runs each intent in turn on the IntentService worker thread. onHandleIntent reads the item,
 * asset folder and sound type from extras, calls setSound, and always sends exactly one local
 * broadcast, which reports failure when setSound returns false or throws. setSound maps the type
 * to a shared folder, opens the asset or the HTTP stream, and copies it into shared storage. On
 * Android Q and later the copy goes through a pending media store entry; before Q it writes a file
 * and then adds the entry. It then sets that entry as the default for the type and reads the
 * default back to confirm it.
 */
package com.torrotor.music;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the device's ringtone, notification sound or alarm. The track's audio (a bundled
 * asset under AUDIO_FOLDER, or a remote file) is copied into the shared storage folder for that
 * sound type, registered with the media store as that kind of sound and set as the default for
 * RINGTONE_TYPE. The outcome is broadcast locally as RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.torrotor.music.SetRingtoneService.";
    /**
     * Used for both the connect timeout and the read timeout, so a stalled download fails after 15
     * seconds without data, not 15 seconds in total.
     */
    private static final int TIMEOUT_MILLISECS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // done stays false for a null intent, for a false return and for any caught exception. All
        // three send ERROR.
        boolean done = false;
        if (intent != null) {
            try {
                // A missing RINGTONE_TYPE extra becomes -1, which setSound rejects before it
                // touches storage or the network.
                done = setSound((AudioItem) intent.getParcelableExtra(PREFIX + "AUDIO_ITEM"),
                        intent.getStringExtra(PREFIX + "AUDIO_FOLDER"),
                        intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1));
            } catch (IOException | RuntimeException e) {
                // Covers failed copies, a media store that refuses the entry and a refused
                // settings write (SecurityException).
                Log.w(TAG, "Unable to set the sound", e);
            }
        }
        Intent result = new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR"));
        // LocalBroadcastManager matches categories through IntentFilter, so a receiver's filter
        // must include CATEGORY_DEFAULT to get these results.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // Only these three RingtoneManager types are accepted. Any other value returns false
        // before anything is opened.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }
        if (item == null || item.url == null || item.url.length() == 0) return false;
        // The mounted check runs on every Android version, including the media store path.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return false;
        // The file name is the last segment of the URL path; for example, a URL ending in
        // /tones/bell.ogg gives bell.ogg. If there is no segment, the title is used.
        String name = Uri.parse(item.url).getLastPathSegment();
        if (name == null || name.length() == 0) name = String.valueOf(item.title);
        // getName keeps only the last part of the name, so a title such as AC/DC becomes DC. This
        // keeps the file directly in the chosen folder.
        name = new File(name).getName();

        // The source is opened first, so a missing asset or a failing server leaves nothing behind.
        InputStream in;
        String mimeType;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
            // For an asset, the MIME type comes from the name's extension. An unknown extension
            // gives null, and the MIME column is then left out.
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        } else {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // getResponseCode sends the request. Any code other than 200 fails the whole call, and
            // the connection is dropped first.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " from " + item.url);
            }
            in = connection.getInputStream();
            mimeType = connection.getContentType();
            // Parameters are removed from the content type; for example, audio/mpeg; charset=x
            // becomes audio/mpeg.
            if (mimeType != null && mimeType.indexOf(';') >= 0) {
                mimeType = mimeType.substring(0, mimeType.indexOf(';')).trim();
            }
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        if (mimeType != null) values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Exactly one of the three sound flags is true, matching the requested type, and the entry
        // is marked as not music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // uri stays null until an insert succeeds. The catch below uses it to tell whether there
        // is an entry to remove.
        Uri uri = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage is written through the media store, which places the file in the
                // folder and keeps it hidden until the copy is complete.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A refused insert returns false. The finally block still closes the source.
                if (uri == null) return false;
                OutputStream out = resolver.openOutputStream(uri);
                if (out == null) throw new IOException("Unable to write " + uri);
                // copy closes the media store stream itself, whether or not the copy succeeds.
                copy(in, out);
                ContentValues ready = new ContentValues();
                ready.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // Clearing IS_PENDING makes the finished file visible. The result of update is not
                // checked.
                resolver.update(uri, ready, null, null);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // If the folder cannot be created, setSound returns false; the source is still
                // closed by the finally block.
                if (!dir.isDirectory() && !dir.mkdirs()) return false;
                File file = new File(dir, name);
                try {
                    copy(in, new FileOutputStream(file));
                } catch (IOException e) {
                    // A failed copy deletes the partly written file before the exception is passed
                    // on.
                    file.delete();
                    throw e;
                }
                // Before Q the entry points at the copied file through its DATA path.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // A copy set before under the same path replaces its old media store entry.
                Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                uri = resolver.insert(table, values);
                if (uri == null) return false;
            }
        } catch (IOException | RuntimeException e) {
            // On Q and later, a failure after the insert deletes the pending entry, so no
            // half-written sound is left in the media store.
            if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) resolver.delete(uri, null, null);
            throw e;
        } finally {
            // The source is closed on every path out of the try, including the early false
            // returns.
            in.close();
        }

        // setActualDefaultRingtoneUri ignores a URI it cannot use without saying so, hence the
        // read back.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        // uri is non-null here, because every path that left it null has already returned. The
        // check reports success only if the system now gives back this exact entry.
        return uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
    }

    /**
     * Streams in 8 KB chunks until end of input. It always closes out but leaves in open; the
     * caller closes it.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
        } finally {
            out.close();
        }
    }
}
