package com.torrotor.music;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled asset's tags (artist, album, year) and bitrate with MediaMetadataRetriever. The
 * tags form the description, one per line; the title is left out because the dialog shows the
 * track's own title above it. The descriptor is closed when the task is done with it.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Track readTrack(AssetFileDescriptor fd) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // The retriever gives bit/s; Track holds kbit/s, rounded.
            int bitrate = (leadingNumber(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)) + 500) / 1000;
            return buildTrack(0, 0, 0, 0, 0, bitrate,
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free.
            }
            fd.close();
        }
    }
}
