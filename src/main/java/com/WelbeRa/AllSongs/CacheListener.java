/*
 * Only a container for the callback that reports a key's new cache state.
 */
package com.WelbeRa.AllSongs;

/**
 * Listeners of the audio cache.
 */
public interface CacheListener {

    interface ItemStatusListener {
        void onItemStatus(String key, CacheItem.CacheState status);
    }
}
