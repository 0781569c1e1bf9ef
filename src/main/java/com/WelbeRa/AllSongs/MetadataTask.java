/*
 * Base of the background tasks that turn a track's bytes into a TrackInfo. Subclasses fetch the
 * bytes in doInBackground and pass them to readTags. readTags parses the ID3v2 frames first, then
 * fills each still-empty field from a 128-byte ID3v1 tail. All parsing is static and stays within
 * the given arrays: sizes are clamped to the bytes actually read, so short or truncated input
 * yields fewer fields rather than an error.
 */
package com.WelbeRa.AllSongs;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Common base of the track-info tasks. Listeners are called on the main thread (onPostExecute).
 * Also holds the ID3 reading shared by AssetMetadataTask and HttpMetadataTask.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {

    /** Size of an ID3v1 tag, the last bytes of a file. */
    static final int ID3V1_SIZE = 128;

    /** Size of an ID3v2 header. */
    static final int ID3V2_HEADER_SIZE = 10;

    /** Whole length of the ID3v2 tag that starts with this header (header included); 0 when it is none. */
    static int id3v2Length(byte[] header) {
        // Anything shorter than a header, or not starting with "ID3", counts as no tag.
        if (header.length < ID3V2_HEADER_SIZE || header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            return 0;
        }
        // Footer present (v2.4): ten more bytes.
        return ID3V2_HEADER_SIZE + syncsafe(header, 6) + ((header[5] & 0x10) != 0 ? 10 : 0);
    }

    /**
     * Tags from a whole ID3v2 tag (header included, may be null or short) and, for the fields it
     * lacks, from the last 128 bytes of the file (may be null). Null when neither holds any.
     */
    static TrackInfo readTags(byte[] id3v2, byte[] tail) {
        // The length checks below rely on TrackInfo's text fields starting non-null.
        final TrackInfo info = new TrackInfo();
        if (id3v2 != null && id3v2Length(id3v2) > 0) {
            readId3v2(id3v2, info);
        }
        // ID3v1 layout: "TAG", then title (30 bytes at offset 3), artist (30 at 33), album (30 at
        // 63) and year (4 at 93).
        if (tail != null && tail.length == ID3V1_SIZE && tail[0] == 'T' && tail[1] == 'A' && tail[2] == 'G') {
            if (info.title.length() == 0) info.title = id3v1Field(tail, 3, 30);
            if (info.artist.length() == 0) info.artist = id3v1Field(tail, 33, 30);
            if (info.album.length() == 0) info.album = id3v1Field(tail, 63, 30);
            if (info.year.length() == 0) info.year = id3v1Field(tail, 93, 4);
        }
        // A TrackInfo whose four fields are all empty is reported as null, so callers cannot tell
        // "no tags" from "empty tags".
        if (info.title.length() == 0 && info.artist.length() == 0 && info.album.length() == 0
                && info.year.length() == 0) {
            return null;
        }
        return info;
    }

    /** Reads up to n bytes; fewer only at the end of the stream. */
    static byte[] readBytes(InputStream in, int n) throws IOException {
        final byte[] b = new byte[n];
        int off = 0;
        int read;
        // The loop stops when n bytes have arrived or read returns -1 or 0.
        while (off < n && (read = in.read(b, off, n - off)) > 0) {
            off += read;
        }
        // The array is trimmed to the bytes received, so callers must check its length before
        // indexing.
        return off == n ? b : Arrays.copyOf(b, off);
    }

    private static void readId3v2(byte[] tag, TrackInfo info) {
        // Only v2.3 and v2.4 frame layouts are parsed; other versions leave info untouched.
        final int version = tag[3];
        if (version != 3 && version != 4) {
            return;
        }
        // The end is the declared tag size (header included, footer excluded), cut to the bytes
        // actually present.
        final int end = Math.min(tag.length, ID3V2_HEADER_SIZE + syncsafe(tag, 6));
        int pos = ID3V2_HEADER_SIZE;
        if ((tag[5] & 0x40) != 0 && pos + 4 <= end) {
            // Extended header: v2.3 gives its size without the size bytes, v2.4 a syncsafe size with them.
            pos += version == 4 ? syncsafe(tag, pos) : 4 + int32(tag, pos);
        }
        // Frames have a 10-byte header: a 4-byte id, a 4-byte size and 2 flag bytes. A zero byte
        // where an id would start marks padding and ends the scan.
        while (pos + 10 <= end && tag[pos] != 0) {
            final String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
            final int size = version == 4 ? syncsafe(tag, pos + 4) : int32(tag, pos + 4);
            final int data = pos + 10;
            // A negative size can only come from int32 with the top bit set. Either a negative
            // size or an overrun past the end stops parsing, keeping the fields already read.
            if (size < 0 || data + size > end) {
                break;
            }
            // textFrame needs at least the encoding byte, so empty frames are skipped.
            if (size > 0) {
                final String text = textFrame(tag, data, size);
                if ("TIT2".equals(id)) {
                    info.title = text;
                } else if ("TPE1".equals(id)) {
                    info.artist = text;
                } else if ("TALB".equals(id)) {
                    info.album = text;
                } else if ("TYER".equals(id) || "TDRC".equals(id)) {
                    // TDRC is a timestamp (yyyy-MM-dd...); its year is the first four characters.
                    info.year = text.length() > 4 ? text.substring(0, 4) : text;
                }
            }
            // A repeated frame id overwrites the earlier value.
            pos = data + size;
        }
    }

    /** A text frame's first string; its first byte names the encoding. */
    private static String textFrame(byte[] b, int off, int size) {
        final Charset charset;
        // Encoding byte 0, or any unknown value, falls back to Latin-1.
        switch (b[off]) {
            case 1: charset = StandardCharsets.UTF_16; break;     // with byte order mark
            case 2: charset = StandardCharsets.UTF_16BE; break;
            case 3: charset = StandardCharsets.UTF_8; break;
            default: charset = StandardCharsets.ISO_8859_1; break;
        }
        // The text is the size - 1 bytes after the encoding byte.
        final String s = new String(b, off + 1, size - 1, charset);
        final int nul = s.indexOf('\0');
        // Only the text before the first NUL is kept, so of several strings in a frame only the
        // first remains.
        return (nul >= 0 ? s.substring(0, nul) : s).trim();
    }

    /**
     * ID3v1 fields are fixed-width Latin-1 text, padded with NULs or spaces; both are stripped.
     */
    private static String id3v1Field(byte[] b, int off, int len) {
        final String s = new String(b, off, len, StandardCharsets.ISO_8859_1);
        final int nul = s.indexOf('\0');
        return (nul >= 0 ? s.substring(0, nul) : s).trim();
    }

    /**
     * Syncsafe integers hold 7 bits per byte, 28 bits in all: bytes 00 00 02 01 give 2 * 128 + 1 =
     * 257.
     */
    private static int syncsafe(byte[] b, int off) {
        return (b[off] & 0x7f) << 21 | (b[off + 1] & 0x7f) << 14 | (b[off + 2] & 0x7f) << 7 | (b[off + 3] & 0x7f);
    }

    /**
     * Plain big-endian 32-bit value; a top byte of 0x80 or more comes out negative.
     */
    private static int int32(byte[] b, int off) {
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
    }
}
