/*
 * Derives the status page URL from the stream URL and reads at most about 8192 characters of it.
 * It then strips tags and maps the seven comma-separated fields onto a Track. A cancel, a short
 * answer or a non-numeric figure yields null, which TrackInfoTask reports as onError unless the
 * task was cancelled.
 */
package com.torrotor.music;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream on its Shoutcast server. The status page http://host:port/7.html of the
 * stream's server answers one line, possibly wrapped in html and body tags:
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * The song title may itself hold commas, so it takes the rest of the line.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String> {

    private static final int MAX_PAGE_CHARS = 8192;

    public UrlTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Track readTrack(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        // Protocol, host and port are kept. A stream URL without a port carries -1, which selects
        // the protocol's default port. The stream's own path and query are dropped.
        URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        // A Shoutcast server sends the stream itself instead of the page unless the client looks
        // like a browser.
        HttpURLConnection connection = openConnection(statusPage, "User-Agent", "Mozilla/5.0");
        StringBuilder page = new StringBuilder();
        try {
            // The page is decoded as UTF-8 regardless of any charset the server names.
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            char[] buffer = new char[1024];
            int count;
            // The size cap is checked before each read of up to 1024 chars, so the page can end up
            // to 1023 chars past 8192. Cancellation is checked between reads.
            while (!isCancelled() && page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
            reader.close();
        } finally {
            connection.disconnect();
        }
        if (isCancelled()) return null;

        // Take "<html><body>12,1,40,100,30,128,Artist - Song, Live</body></html>" as an example.
        // The tags are removed, and the limit of 7 keeps "Artist - Song, Live" whole. The result
        // is current 12, online 1, peak 40, max 100, unique 30 and bitrate 128.
        String[] fields = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means the answer is not the status line. A parseInt failure
        // below throws NumberFormatException, which doInBackground turns into null.
        if (fields.length < 7) return null;
        // A field that is not a number makes the whole answer unusable.
        return buildTrack(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
    }
}
