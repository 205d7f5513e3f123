/*
 * A Runnable for a failed lookup on Audio545580. It removes the progress dialog first, then shows
 * the unable_to_get_track_info text as a long toast.
 */
package com.torrotor.music;

import android.widget.Toast;

final class TrackInfoFailedRunnable
    implements Runnable
{

    TrackInfoFailedRunnable(Audio545580 activity)
    {
        audio = activity;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio545580.TRACK_INFO_PROGRESS_DIALOG_ID);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio545580 audio;
}
