/*
 * Background task that reads ID3 tags from an asset stored inside the app's package file and hands
 * the result to a listener on the main thread. doInBackground reads the header, the ID3v2 block
 * and the trailing ID3v1 block at absolute positions, then passes them to readTags from
 * MetadataTask. Any IOException yields null.
 */
package com.WelbeRa.AllSongs;

import android.content.res.AssetFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Reads the ID3 tags of an asset from its file descriptor, which it closes when done.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    private final TrackInfoListener listener;

    public AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        final AssetFileDescriptor afd = params[0];
        try (FileInputStream in = new FileInputStream(afd.getFileDescriptor())) {
            // The asset is a slice of the package file: read at absolute positions inside it.
            final FileChannel channel = in.getChannel();
            final long start = afd.getStartOffset();
            final long length = afd.getLength();
            final byte[] header = read(channel, start, (int) Math.min(length, ID3V2_HEADER_SIZE));
            // Clamped to the asset length, so a declared tag size larger than the asset never
            // reads past its slice.
            final int tagLength = (int) Math.min(length, id3v2Length(header));
            final byte[] id3v2 = tagLength > 0 ? read(channel, start, tagLength) : null;
            // The trailing ID3v1 block is read from the asset's last bytes only when the asset is
            // at least that long; otherwise null is passed.
            final byte[] tail = length >= ID3V1_SIZE ? read(channel, start + length - ID3V1_SIZE, ID3V1_SIZE) : null;
            return readTags(id3v2, tail);
        } catch (IOException e) {
            return null;
        } finally {
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // A null result, which comes from an IOException, reaches the listener as a null
        // TrackInfo.
        listener.onTrackInfo((TrackInfo) result);
    }

    private static byte[] read(FileChannel channel, long position, int n) throws IOException {
        final ByteBuffer buffer = ByteBuffer.allocate(n);
        // Positional reads leave the channel position unchanged. The loop stops once the buffer is
        // full or a read returns 0 or -1, and any bytes left unread stay zero.
        while (buffer.hasRemaining() && channel.read(buffer, position + buffer.position()) > 0) {
        }
        return buffer.array();
    }
}
