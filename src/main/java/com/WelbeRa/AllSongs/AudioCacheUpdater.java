/*
 * Updates a cache file other than the active one after a download ends, on the IntentService
 * worker thread. It prefers the live map that AudioCacheService has registered under the name, so
 * memory and file stay alike. Without one it reads the file, and starts from an empty map when the
 * file does not exist yet.
 */
package com.WelbeRa.AllSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Marks a finished download in a cache file that is not the current one (action SET_DOWNLOADED):
 * the map registered under extra.AUDIO_CACHE_FILENAME, else the one in that file, gets the key's
 * path, flag and DOWNLOADED state and is saved. Answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST = "com.WelbeRa.AllSongs.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reuses the saver's notification, so this service is in the foreground before its queued
        // work runs.
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // The empty map is only kept when the file cannot be found; readFrom replaces it
                // whenever the file opens.
                map = new AudioCacheMap(null);
                try (InputStream in = new BufferedInputStream(openFileInput(filename))) {
                    map = AudioCacheMap.readFrom(in);
                } catch (FileNotFoundException e) {
                    // a new file
                }
            }
            // The path comes from extra.PATH of the request, while the key names the entry to
            // change.
            map.setPath(key, intent.getStringExtra("com.WelbeRa.AllSongs.extra.PATH"));
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeTo(out);
            }
        } catch (IOException | IllegalArgumentException e) {
            // An IllegalArgumentException raised anywhere in the block is answered like an I/O
            // failure.
            result = "ERROR";
        }
        // putExtras copies the whole request, so the receiver gets back the key, path and file
        // name it sent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
