package com.torrotor.music;

final class Audio545580$17
    implements TrackInfoCallback
{

    Audio545580$17(Audio545580 audio545580, AudioItem audioitem)
    {
        audio = audio545580;
        item = audioitem;
    }

    /**
     * Removes dialog 3, fills the trackInfo fields from the item and the result, then shows dialog
     * 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio545580.access$5300(audio);
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year, so values from
        // an earlier track never carry over.
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio545580.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio545580.access$5500(audio);
        audio.showDialog(2);
    }

    private final Audio545580 audio;
    private final AudioItem item;
}
