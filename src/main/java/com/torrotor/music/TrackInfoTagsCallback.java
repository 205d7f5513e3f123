/*
 * A TrackInfoCallback that closes the progress dialog on Audio545580 and opens the track info
 * dialog with the tags found. The title and description always come from the AudioItem given at
 * construction, and the Shoutcast line is always cleared. Only artist, album and year come from
 * the result.
 */
package com.torrotor.music;

final class TrackInfoTagsCallback
    implements TrackInfoCallback
{

    TrackInfoTagsCallback(Audio545580 activity, AudioItem item)
    {
        audio = activity;
        this.item = item;
    }

    /**
     * Removes dialog 3, fills the trackInfo fields from the item and the result, then shows dialog
     * 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(Audio545580.TRACK_INFO_PROGRESS_DIALOG_ID);
        Audio545580.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year, so values from
        // an earlier track never carry over.
        if(trackinfo != null)
        {
            // Tags are copied as they are, so a result with a null field leaves that field null
            // rather than empty.
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Tag results carry no Shoutcast figures, so that line is emptied whatever the result
        // holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio545580.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio545580.removeTrackInfoDialog(audio);
        audio.showDialog(Audio545580.TRACK_INFO_DIALOG_ID);
    }

    private final Audio545580 audio;
    private final AudioItem item;
}
