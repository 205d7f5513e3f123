package com.torrotor.music;

import android.widget.Toast;

final class Audio545580$19
    implements Runnable
{

    Audio545580$19(Audio545580 audio545580)
    {
        audio = audio545580;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio545580 audio;
}
