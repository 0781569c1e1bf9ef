package com.WelbeRa.AllSongs;

import android.widget.Toast;

final class AudioTrackInfoErrorToast implements Runnable {
    final Audio528203 owner;

    AudioTrackInfoErrorToast(Audio528203 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        // Removes the progress dialog, then tells the user the track info could not be fetched.
        owner.removeDialog(Audio528203.PROGRESS_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
