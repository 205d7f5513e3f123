/*
 * Adapts TrackLoader.ResultListener to Audio545580. A loaded track goes, together with the kept
 * item, to showLoadedTrackInfo. A status report may record its url in the activity's lastUrl
 * field.
 */
package com.torrotor.music;

final class TrackInfoLoadListener
    implements TrackLoader.ResultListener
{

    /**
     * Keeps the item so that the loaded track is passed back together with it.
     */
    TrackInfoLoadListener(Audio545580 activity, AudioItem item)
    {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(Track track)
    {
        Audio545580.showLoadedTrackInfo(audio, item, track);
    }

    @Override
    public final void onStatus(String url, int status)
    {
        // Only statuses -3 and -1 store the reported string as lastUrl; every other status is
        // dropped.
        if(status != -3 && status != -1)
        {
            return;
        } else
        {
            // Each later report with status -3 or -1 overwrites the earlier one, and a null url is
            // stored as is.
            audio.lastUrl = url;
            return;
        }
    }

    private final Audio545580 audio;
    private final AudioItem item;
}
