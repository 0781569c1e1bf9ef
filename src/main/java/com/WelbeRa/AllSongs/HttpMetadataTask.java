/*
 * Fetches a track's ID3 tags over two HTTP connections and passes the parsed TrackInfo, or null,
 * to the listener on the main thread. The first connection reads only the ID3v2 tag at the start
 * of the file. The second fetches the ID3v1 tail. readTags then combines the two.
 */
package com.WelbeRa.AllSongs;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Reads the ID3 tags of a file over HTTP: the ID3v2 tag from the start of the file, and the
 * last 128 bytes (ID3v1) by a range request, or by reading through when the server ignores it.
 */
public class HttpMetadataTask extends MetadataTask<String> {

    private final TrackInfoListener listener;

    public HttpMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        try {
            byte[] id3v2;
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
            try (InputStream in = connection.getInputStream()) {
                id3v2 = readBytes(in, ID3V2_HEADER_SIZE);
                // A tagLength of 0 means there is no "ID3" header, so only the ten header bytes
                // are kept and readTags ignores them.
                final int tagLength = id3v2Length(id3v2);
                if (tagLength > 0) {
                    // The length counts the header, so only the remainder is read; a short stream
                    // yields a shorter array, which readId3v2 clamps to.
                    final byte[] rest = readBytes(in, tagLength - ID3V2_HEADER_SIZE);
                    id3v2 = Arrays.copyOf(id3v2, ID3V2_HEADER_SIZE + rest.length);
                    System.arraycopy(rest, 0, id3v2, ID3V2_HEADER_SIZE, rest.length);
                }
            } finally {
                // Disconnecting here leaves the audio after the tag unread.
                connection.disconnect();
            }

            // A 206 answer is the tail itself; a 200 answer is the whole file, read through
            // keeping its last 128 bytes.
            final byte[] buffer = new byte[8192 + ID3V1_SIZE];
            int filled = 0;
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setRequestProperty("Range", "bytes=-" + ID3V1_SIZE);
            try (InputStream in = connection.getInputStream()) {
                int read;
                // The buffer keeps a rolling window. Each time it fills (8192 + 128 = 8320 bytes),
                // its last 128 bytes move to the front and filling resumes at 128, so the final
                // tail survives any file length.
                while ((read = in.read(buffer, filled, buffer.length - filled)) > 0) {
                    filled += read;
                    if (filled == buffer.length) {
                        System.arraycopy(buffer, filled - ID3V1_SIZE, buffer, 0, ID3V1_SIZE);
                        filled = ID3V1_SIZE;
                    }
                }
            } finally {
                connection.disconnect();
            }
            // A response shorter than 128 bytes gives no tail, and readTags then skips ID3v1.
            final byte[] tail = filled >= ID3V1_SIZE ? Arrays.copyOfRange(buffer, filled - ID3V1_SIZE, filled) : null;
            return readTags(id3v2, tail);
        } catch (IOException e) {
            // A network failure in either request gives the same null result as a file without
            // tags.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // The result is null when no tags were found or the requests failed, so the listener must
        // accept null.
        listener.onTrackInfo((TrackInfo) result);
    }
}
