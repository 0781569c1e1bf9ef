package com.WelbeRa.AllSongs;

import android.widget.Toast;

final class Audio528206TrackInfoErrorToast
    implements Runnable
{

    final Audio528206 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio528206TrackInfoErrorToast(Audio528206 audio)
    {
        this$0 = audio;
    }
}
