/*
 * IntentService that loads a saved cache map on its worker thread and reports the outcome by local
 * broadcast. The map enters AudioCacheService's registry under the file name before LOADED is
 * sent, so a receiver can look it up by that name. The file-name and merge extras go back with
 * every outcome, so the receiver knows which request it answers.
 */
package com.WelbeRa.AllSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private cache file extra.FILENAME, registers the map read under that name and
 * answers LOADED, FILE_NOT_FOUND or ERROR, echoing extra.MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.WelbeRa.AllSongs.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        // openFileInput reads from the app's private files directory; a missing file throws
        // FileNotFoundException, which is caught ahead of the wider IOException.
        try (InputStream in = new BufferedInputStream(openFileInput(filename))) {
            // Registered before LOADED goes out: the service takes the map from the registry.
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.readFrom(in));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            // Covers a truncated or unreadable file, and a stored state name that matches no
            // CacheState; nothing is registered in either case.
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename)
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(
                        AudioCacheService.EXTRA_MERGE_AND_DELETE, false)));
    }
}
