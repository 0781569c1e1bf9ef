package com.WelbeRa.AllSongs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the playlists the screens hand it.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** Called by the playlist managers on their worker thread after a playlist was loaded fresh. */
    static void onPlaylistLoaded(Playlist p) {
    }

    /** Called by the playlist managers on their worker thread after a playlist was expanded. */
    static void onPlaylistExpanded(Playlist seed) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
