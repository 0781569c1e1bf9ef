/*
 * A Runnable that removes dialog 3 from the held Audio530186 and shows a long toast saying the
 * track info could not be fetched.
 */
package com.WelbeRa.AllSongs;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    TrackInfoErrorTask(Audio530186 audio530186) {
        this.audio = audio530186;

        }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio530186 audio;
}
