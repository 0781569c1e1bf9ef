/*
 * Milliseconds are truncated to whole seconds: 59999 gives 0:59, and 3725000 gives 3725 seconds,
 * so 1:02:05.
 */
package com.WelbeRa.AllSongs;

import java.util.Locale;

/**
 * Formats a playback position in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    static String format(int position) {
        final int seconds = position / 1000;
        // Below one hour, the minutes never exceed 59.
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
