package com.torrotor.music;

/**
 * Shows only the item's own title and description; every looked-up field is cleared.
 */
final class Audio545580$18
    implements Runnable
{

    Audio545580$18(Audio545580 audio545580, AudioItem audioitem)
    {
        audio = audio545580;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio545580.access$5300(audio);
        // Here access$5500 runs before the fields are filled, while Audio545580$17 runs it after.
        Audio545580.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio545580.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    private final Audio545580 audio;
    private final AudioItem item;
}
