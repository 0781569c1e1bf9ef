/*
 * Runnable that closes and discards progress dialog 3 on the owner, then shows a long toast saying
 * track info could not be fetched.
 */
package com.WelbeRa.AllSongs;

import android.widget.Toast;

final class Audio528206TrackInfoErrorToast
    implements Runnable
{

    final Audio528206 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio528206TrackInfoErrorToast(Audio528206 audio)
    {
        owner = audio;
    }
}
