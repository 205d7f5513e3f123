/*
 * The base for lookups that fill a Track. Subclasses supply readTrack, and the final
 * doInBackground and onPostExecute turn a null result or a caught exception into onError. The
 * static helpers are shared by the HTTP lookups. openConnection returns a connected GET with
 * 15-second timeouts. leadingNumber parses figures from header text. buildTrack assembles the
 * result and collapses an all-zero, blank one into Track.empty().
 */
package com.torrotor.music;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a track's metadata on a worker thread and hands the result to its Callback on the
 * main thread: onComplete with the Track (Track.empty() when the source holds no metadata), or
 * onError when the source could not be read. A task cancelled with cancel(true) calls neither.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Track> {

    public interface Callback {
        void onComplete(Track track);

        void onError();
    }

    /**
     * Applied separately to connecting and to each read, so the limit is per wait, not per lookup.
     */
    private static final int TIMEOUT_MILLISECS = 15000;

    /**
     * May be null; onPostExecute then drops the result without telling anyone.
     */
    private final Callback callback;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    /**
     * Runs on the worker thread. Returning null or throwing counts as a failure.
     */
    protected abstract Track readTrack(P source) throws IOException;

    @SafeVarargs
    @Override
    protected final Track doInBackground(P... sources) {
        // No source, or a null first source, counts as a failure without calling readTrack.
        if (sources == null || sources.length == 0 || sources[0] == null) return null;
        try {
            // Only the first source is looked up; any further sources passed to execute are
            // ignored.
            return readTrack(sources[0]);
        } catch (IOException | RuntimeException e) {
            // Unreachable servers, bad URLs, unreadable files and malformed answers all end here.
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Track track) {
        if (callback == null) return;
        if (track != null) {
            callback.onComplete(track);
        } else {
            callback.onError();
        }
    }

    /**
     * Builds the result from what a lookup read. The non-empty description parts go on separate
     * lines. With no figure and no description there is no metadata, so the shared Track.empty()
     * is returned.
     */
    static Track buildTrack(int online, int currentListeners, int uniqueListeners, int peakListeners,
                            int maxListeners, int bitrate, String... descriptionParts) {
        StringBuilder description = new StringBuilder();
        for (String part : descriptionParts) {
            // Null or blank parts are skipped and the rest are trimmed: ("  Rock FM ", null, "",
            // "Hits") gives "Rock FM\nHits".
            if (part == null || part.trim().length() == 0) continue;
            if (description.length() > 0) description.append('\n');
            description.append(part.trim());
        }
        // Every figure is checked, so a Track with only a bitrate, or only online set, is still a
        // real result.
        if (online == 0 && currentListeners == 0 && uniqueListeners == 0 && peakListeners == 0
                && maxListeners == 0 && bitrate == 0 && description.length() == 0) {
            return Track.empty();
        }
        return new Track(online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate,
                description.toString());
    }

    /**
     * Reads the leading digits of a header or tag value such as "128" or "128,64"; 0 when there
     * are none.
     */
    static int leadingNumber(String value) {
        if (value == null) return 0;
        value = value.trim();
        // At most nine digits are read, and 999999999 stays below Integer.MAX_VALUE, so parseInt
        // cannot overflow. For example, "1234567890" gives 123456789, "128,64" stops at the comma
        // with 128, and "x128" gives 0 because only leading digits count.
        int end = 0;
        while (end < value.length() && end < 9 && Character.isDigit(value.charAt(end))) end++;
        return end > 0 ? Integer.parseInt(value.substring(0, end)) : 0;
    }

    /**
     * Opens an HTTP GET with one extra request header and returns it connected. Any answer but
     * 200 throws, after the connection is closed.
     */
    static HttpURLConnection openConnection(URL url, String header, String value) throws IOException {
        // The cast holds for http and https URLs. Any other scheme throws ClassCastException,
        // which doInBackground catches as a RuntimeException.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLISECS);
        connection.setReadTimeout(TIMEOUT_MILLISECS);
        // Request headers must be set before getResponseCode, which sends the request.
        connection.setRequestProperty(header, value);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " from " + url);
        } catch (IOException e) {
            // On failure the connection is closed here before rethrowing. On success the caller
            // owns the connection and must disconnect it, as both subclasses do in finally blocks.
            connection.disconnect();
            throw e;
        }
        return connection;
    }
}
