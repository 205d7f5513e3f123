package com.torrotor.music;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
    private static final int TIMEOUT_MILLISECS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean done = false;
        if (intent != null) {
            try {
                done = setSound((AudioItem) intent.getParcelableExtra(PREFIX + "AUDIO_ITEM"),
                        intent.getStringExtra(PREFIX + "AUDIO_FOLDER"),
                        intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1));
            } catch (IOException | RuntimeException e) {
                // Covers failed copies and a refused settings write (SecurityException).
                Log.w(TAG, "Unable to set the sound", e);
            }
        }
        Intent result = new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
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
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return false;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) return false;

        String name = Uri.parse(item.url).getLastPathSegment();
        if (name == null || name.length() == 0) name = String.valueOf(item.title);
        File file = new File(dir, new File(name).getName());
        String mimeType = copyAudio(item, folder, file);

        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        if (mimeType != null) values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // A copy set before under the same path replaces its old media store entry.
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = resolver.insert(table, values);
        if (uri == null) return false;

        // setActualDefaultRingtoneUri ignores a URI it cannot use without saying so, hence the
        // read back.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
    }

    /**
     * Copies the asset folder/url, or the remote file at url, to the given file and returns its
     * MIME type when known. A partial copy is deleted.
     */
    private String copyAudio(AudioItem item, String folder, File file) throws IOException {
        String mimeType;
        InputStream in;
        HttpURLConnection connection = null;
        if (item.isAsset()) {
            String assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
            in = getAssets().open(assetPath);
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        } else {
            connection = (HttpURLConnection) new URL(item.url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " from " + item.url);
            }
            in = connection.getInputStream();
            mimeType = connection.getContentType();
            if (mimeType != null && mimeType.indexOf(';') >= 0) {
                mimeType = mimeType.substring(0, mimeType.indexOf(';')).trim();
            }
        }
        boolean copied = false;
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            } finally {
                out.close();
            }
            copied = true;
        } finally {
            in.close();
            if (connection != null) connection.disconnect();
            if (!copied) file.delete();
        }
        return mimeType;
    }
}
