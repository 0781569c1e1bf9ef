/*
 * Looks up the in-memory map that AudioCacheService holds under the requested file name and writes
 * it to the private file of that same name, on the IntentService worker thread, one request at a
 * time. The answer goes out as a local broadcast carrying the file name, so the sender can tell
 * which save it belongs to. For its whole run the service stays in the foreground, with a
 * notification on the audio_cache channel.
 */
package com.WelbeRa.AllSongs;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under extra.FILENAME to the app-private file of that name
 * and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The result word is appended to this prefix, so receivers listen for the prefix plus SAVED or
     * ERROR.
     */
    private static final String BROADCAST = "com.WelbeRa.AllSongs.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it goes to the foreground at once. The channel is
     * the one AudioCacheService creates.
     */
    static void startForeground(Service service) {
        // AudioCacheUpdater calls this too, so both services show the same notification id and
        // text.
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the base class queues the intent, so every start meets the foreground
        // requirement, even when requests queue up behind one another.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Stays ERROR when no map is registered under the name or the write throws; only a
        // finished writeTo turns it into SAVED.
        String result = "ERROR";
        if (map != null) {
            // MODE_PRIVATE replaces whatever the file held before.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeTo(out);
                result = "SAVED";
            } catch (IOException e) {
                // answered as ERROR
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename));
    }
}
