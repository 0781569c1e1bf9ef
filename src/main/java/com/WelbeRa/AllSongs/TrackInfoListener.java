/*
 * A single callback, so tags and failure arrive the same way.
 */
package com.WelbeRa.AllSongs;

/**
 * Receives the tags of a track on the main thread; null when nothing could be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
