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
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio528206TrackInfoErrorToast(Audio528206 audio)
    {
        this$0 = audio;
    }
}
