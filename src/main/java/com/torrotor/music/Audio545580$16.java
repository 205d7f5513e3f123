package com.torrotor.music;

final class Audio545580$16
    implements TrackLoader.ResultListener
{

    /**
     * Keeps the item so that the loaded track is passed back together with it.
     */
    Audio545580$16(Audio545580 audio545580, AudioItem audioitem)
    {
        audio = audio545580;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(Track track)
    {
        Audio545580.access$3300(audio, item, track);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only statuses -3 and -1 store the reported string as lastUrl; every other status is
        // dropped.
        if(i != -3 && i != -1)
        {
            return;
        } else
        {
            audio.lastUrl = s;
            return;
        }
    }

    private final Audio545580 audio;
    private final AudioItem item;
}
