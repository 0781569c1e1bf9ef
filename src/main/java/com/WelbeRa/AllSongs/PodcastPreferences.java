/*
 * The player type is fixed: getPlayerType always returns STREAM and never reads the context.
 */
package com.WelbeRa.AllSongs;

import android.content.Context;

/**
 * Player settings read when a screen starts.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
