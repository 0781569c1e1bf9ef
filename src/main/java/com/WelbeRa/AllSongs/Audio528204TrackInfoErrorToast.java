/*
 * Closes dialog 3 on an Audio528204 activity and shows a long toast saying the track info could
 * not be fetched.
 */
package com.WelbeRa.AllSongs;

import android.widget.Toast;

final class Audio528204TrackInfoErrorToast implements Runnable {
    final Audio528204 owner;

    Audio528204TrackInfoErrorToast(Audio528204 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
