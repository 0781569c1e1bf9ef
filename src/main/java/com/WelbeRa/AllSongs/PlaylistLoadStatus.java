/*
 * Names written earlier must stay valid: renaming or removing a constant makes valueOf throw
 * IllegalArgumentException on a stored name.
 */
package com.WelbeRa.AllSongs;

/**
 * Status of a playlist manager's last request. The names are stored in shared preferences and sent
 * in broadcasts, and read back with valueOf.
 */
public enum PlaylistLoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
