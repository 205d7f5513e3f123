/*
 * A Runnable that fills Audio545580's track info dialog from the AudioItem it was built with. Its
 * order is fixed: remove the progress dialog, clear the task, remove the info dialog, write the
 * trackInfo fields, reset the scroll, set showingTrackInfo, and only then show the info dialog.
 */
package com.torrotor.music;

/**
 * Shows only the item's own title and description; every looked-up field is cleared.
 */
final class TrackInfoItemRunnable
    implements Runnable
{

    TrackInfoItemRunnable(Audio545580 activity, AudioItem item)
    {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio545580.TRACK_INFO_PROGRESS_DIALOG_ID);
        Audio545580.clearTrackInfoTask(audio);
        // Here removeTrackInfoDialog runs before the fields are filled, while TrackInfoTagsCallback
        // runs it after.
        Audio545580.removeTrackInfoDialog(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio545580.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        // Reached only after every field and showingTrackInfo are set, the same order
        // TrackInfoTagsCallback uses before its showDialog.
        audio.showDialog(Audio545580.TRACK_INFO_DIALOG_ID);
    }

    private final Audio545580 audio;
    private final AudioItem item;
}
