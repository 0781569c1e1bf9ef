/*
 * Mutable record whose fields start at NONE, not downloaded, an empty file name and zero progress.
 */
package com.WelbeRa.AllSongs;

/**
 * One entry of an AudioCacheMap: the state of a cached audio file, whether it is kept for
 * offline use, and where it is.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    CacheState state = CacheState.NONE;
    boolean downloaded;
    String fileName = "";
    int progress;

    static CacheItem empty() {
        // A fresh object on every call, so callers may change it.
        return new CacheItem();
    }
}
