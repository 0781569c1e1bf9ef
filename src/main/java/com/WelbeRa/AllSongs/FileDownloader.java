/*
 * Streams one HTTP resource to a file on the IntentService worker thread and reports each stage by
 * local broadcast. Cancels skip the queue: onStartCommand runs on the main thread and marks the
 * uri in a synchronized set shared with the copy loop, which checks it before every read. A failed
 * or cancelled download deletes its partial file. A request may narrow what it accepts with an
 * Accept header and a list of refused MIME types.
 */
package com.WelbeRa.AllSongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads extra.FROM_URI over HTTP to extra.TO_PATH, one request at a time, and answers
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Every answer carries FROM_URI and
 * AUDIO_CACHE_FILENAME; DOWNLOADED carries all extras of the request. Action CANCEL stops the
 * download of its FROM_URI.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.WelbeRa.AllSongs.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.WelbeRa.AllSongs.FileDownloader.broadcast.";
    private static final String EXTRA_TO_PATH = "com.WelbeRa.AllSongs.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.WelbeRa.AllSongs.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.WelbeRa.AllSongs.extra.UNACCEPTABLE_MIME_TYPES";

    /** Uris to cancel; a cancel request clears its uri when its own turn on the worker comes. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel cannot wait behind the download it cancels, so it is marked here.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A request for this uri still waiting in the queue is cancelled too, since the mark
            // lasts until the cancel intent's own turn, which comes after it.
            cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(uri);
            return;
        }
        String cacheFilename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        File file = new File(toPath);
        // Sent before connecting, so receivers see DOWNLOADING even when the connection then fails
        // with ERROR.
        send(reply("DOWNLOADING", uri, cacheFilename).putExtra(EXTRA_TO_PATH, toPath));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any code other than 200 becomes an IOException such as "404 Not Found", and so an
            // ERROR reply carrying that message.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type counts: "Audio/MPEG; charset=x" is cut at the semicolon, trimmed
            // and lower-cased to "audio/mpeg" before the lookup, so the list must hold lower-case
            // types.
            if (type != null && unacceptable != null && unacceptable.contains(
                    type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException(getString(R.string.unacceptable_file_type, type));
            }
            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLength();
            long bytes = 0;
            // Starting at 0 lets the first chunk normally report at once.
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16384];
                int n;
                // The mark is checked before each read, so a cancel takes effect after at most one
                // 16 KiB chunk or one blocked read.
                while (!cancelled.contains(uri) && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // At most two PROGRESS answers a second: each one updates a notification.
                    if (SystemClock.uptimeMillis() - lastProgress >= 500) {
                        lastProgress = SystemClock.uptimeMillis();
                        send(reply("PROGRESS", uri, cacheFilename)
                                .putExtra(EXTRA_TO_PATH, toPath)
                                .putExtra("com.WelbeRa.AllSongs.extra.PROGRESS_BYTES", bytes)
                                .putExtra("com.WelbeRa.AllSongs.extra.TOTAL_BYTES", total));
                    }
                }
            } finally {
                // Both streams close even when a read or write throws, before the catch deletes
                // the file.
                out.close();
                in.close();
            }
            // Checked again after the loop, so a cancel that lands after the last read still
            // removes the file and sends CANCELLED instead of DOWNLOADED.
            if (cancelled.contains(uri)) {
                file.delete();
                send(reply("CANCELLED", uri, cacheFilename));
            } else {
                // putExtras copies the request, so receivers also get TO_PATH and any extras the
                // sender added.
                send(reply("DOWNLOADED", uri, cacheFilename).putExtras(intent));
            }
        } catch (IOException e) {
            // Deletes whatever part of the file was written.
            file.delete();
            send(reply("ERROR", uri, cacheFilename)
                    .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
        } finally {
            if (connection != null) {
                // Runs on every path, including a throw before the streams were opened.
                connection.disconnect();
            }
        }
    }

    private static Intent reply(String result, String uri, String cacheFilename) {
        // Every reply carries the uri and the cache file name, so receivers can match it to its
        // request.
        return new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
