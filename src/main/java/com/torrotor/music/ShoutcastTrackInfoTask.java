/*
 * Sends one GET carrying the Icy-MetaData request header and builds a Track from three response
 * headers alone; the body is never read. Connection setup, the timeouts and the non-200 check come
 * from TrackInfoTask.openConnection, and a failure there reaches the callback as onError.
 */
package com.torrotor.music;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a remote file through the Shoutcast (ICY) headers its server answers when asked with
 * "Icy-MetaData: 1": icy-name and icy-description give the description, icy-br the bitrate. Only
 * the headers are read. A server that answers without any of them has no metadata to show.
 */
public class ShoutcastTrackInfoTask extends TrackInfoTask<String> {

    public ShoutcastTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Track readTrack(String url) throws IOException {
        HttpURLConnection connection = openConnection(new URL(url), "Icy-MetaData", "1");
        try {
            String name = connection.getHeaderField("icy-name");
            String description = connection.getHeaderField("icy-description");
            String bitrate = connection.getHeaderField("icy-br");
            // When at least one header is present, online is passed as 1, so buildTrack never
            // falls back to Track.empty() on this path. An icy-br of "128,64" becomes a bitrate of
            // 128.
            if (name == null && description == null && bitrate == null) return Track.empty();
            // The server answered as a Shoutcast station, so it counts as online.
            return buildTrack(1, 0, 0, 0, 0, leadingNumber(bitrate), name, description);
        } finally {
            // Runs on both returns and also when a header read throws.
            connection.disconnect();
        }
    }
}
