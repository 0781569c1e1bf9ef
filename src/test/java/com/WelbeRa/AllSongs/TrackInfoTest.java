/*
 * Checks the metadata tasks against live local sources: a JDK HttpServer for the status page and
 * the remote file, an asset or a temp file sliced through an AssetFileDescriptor, and a child JVM
 * running stubs/ShoutcastServer.java. Each test builds its source and runs a task through run(),
 * which blocks on the result and then drains the main looper. It then asserts on what the
 * listeners stored in calls or trackInfo. The byte helpers at the end assemble ID3v2, ID3v1 and
 * MPEG frame data, and tearDown releases the sockets, the server and the process.
 */
package com.WelbeRa.AllSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer http;
    private Process shoutcast;
    /**
     * Listener sockets stay open until tearDown, because the server counts a listener only while
     * its connection lasts.
     */
    private final List<Socket> listeners = new ArrayList<>();

    /** What a DownloadListener was told, in order. */
    private final List<Object> calls = new ArrayList<>();
    /**
     * A null here can mean either no tags or no callback yet; trackInfoCalled tells the two apart.
     */
    private TrackInfo trackInfo;
    private boolean trackInfoCalled;

    private final StreamMetadataTask.DownloadListener streamListener = new StreamMetadataTask.DownloadListener() {
        @Override
        public void onResult(ShoutcastInfo info) {
            calls.add(info);
        }

        @Override
        public void onError(String body, int code) {
            calls.add(code + ":" + body);
        }
    };

    private final TrackInfoListener tagListener = info -> {
        trackInfo = info;
        trackInfoCalled = true;
    };

    @After
    public void tearDown() throws IOException {
        // Runs after every test, passed or failed, so no open socket, server port or child JVM
        // outlives it.
        for (Socket s : listeners) {
            s.close();
        }
        if (http != null) {
            http.stop(0);
        }
        if (shoutcast != null) {
            shoutcast.destroy();
        }
    }

    @Test
    public void statusPageOfTheStreamsServerIsParsed() throws Exception {
        final String[] userAgent = new String[1];
        final String[] path = new String[1];
        // The handler records the User-Agent and the path of the request the task actually sends.
        startHttp(exchange -> {
            userAgent[0] = exchange.getRequestHeaders().getFirst("User-Agent");
            path[0] = exchange.getRequestURI().getPath();
            return "<html><body>5,1,9,64,4,128,Band - One, Two, Three</body></html>";
        });

        // Although the URL path is /;stream.mp3, the assertions below show that the task requests
        // /7.html on the same host and port.
        run(new StreamMetadataTask(streamListener), "http://127.0.0.1:" + port() + "/;stream.mp3");

        assertEquals(1, calls.size());
        final ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
        // The six numbers map in order to current listeners, status, peak, max, unique and
        // bitrate; the title keeps its own commas, so everything after the sixth comma is the
        // title.
        assertEquals(5, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(9, info.peakListeners);
        assertEquals(64, info.maxListeners);
        assertEquals(4, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band - One, Two, Three", info.getStreamTitle());
        assertEquals("/7.html", path[0]);
        assertTrue(userAgent[0], userAgent[0].startsWith("Mozilla/"));
    }

    @Test
    public void failedStatusPageReportsErrorThenNullResult() throws Exception {
        // This page has commas but not the status-line shape; the listener must get onError with
        // -1 and the page body, then onResult(null), in that order.
        final String notShoutcast = "<html><body>Welcome, nothing, to see</body></html>";
        startHttp(exchange -> notShoutcast);
        run(new StreamMetadataTask(streamListener), "http://127.0.0.1:" + port() + "/");
        assertEquals("-1:" + notShoutcast, calls.get(0));
        assertNull(calls.get(1));
        assertEquals(2, calls.size());

        // An HTTP error status: -3 with the error page.
        calls.clear();
        // The server thread reads pageStatus on each request, so the same page is now sent with
        // 404.
        pageStatus = 404;
        run(new StreamMetadataTask(streamListener), "http://127.0.0.1:" + port() + "/");
        assertEquals("-3:" + notShoutcast, calls.get(0));
        assertNull(calls.get(1));
        assertEquals(2, calls.size());
    }

    @Test
    public void tagsOfAnAssetAreRead() throws Exception {
        final AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        run(new AssetMetadataTask(tagListener), assets.openFd("audio/evening.mp3"));
        assertEquals("Evening Tone", trackInfo.title);
        assertEquals("AllSongs Test Band", trackInfo.artist);
        assertEquals("Test Tones", trackInfo.album);
        assertEquals("2020", trackInfo.year);

        // No tags: null.
        trackInfoCalled = false;
        run(new AssetMetadataTask(tagListener), assets.openFd("audio/untagged.mp3"));
        // The listener is still called when there are no tags, and it gets null rather than an
        // empty TrackInfo.
        assertTrue(trackInfoCalled);
        assertNull(trackInfo);

        // ID3v2.4 with a syncsafe-sized frame of 200 bytes first, text in all four encodings; the
        // year comes from the ID3v1 tag at the end of the asset, a slice of a bigger file.
        final byte[] id3v2 = id3v2(4,
                frame(4, "PRIV", new byte[200]),
                frame(4, "TIT2", text(1, "Title \u00e9")),
                frame(4, "TPE1", text(3, "Artist \u00fc")),
                frame(4, "TALB", text(0, "Album")),
                frame(4, "TCON", text(2, "Rock")));
        final byte[] asset = concat(id3v2, mpegFrames(3), id3v1("v1 title", "v1 artist", "v1 album", "1999"));
        final File file = File.createTempFile("asset", ".bin");
        file.deleteOnExit();
        // With 333 bytes before the asset and 444 after it, the descriptor's offset 333 and length
        // asset.length must bound the read, so the ID3v1 tag is found 128 bytes before the asset's
        // end, not the file's.
        Files.write(file.toPath(), concat(new byte[333], asset, new byte[444]));
        run(new AssetMetadataTask(tagListener), new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 333, asset.length));
        // The title is read from UTF-16 with a BOM, the artist from UTF-8 and the album from
        // ISO-8859-1; the UTF-16BE TCON frame must be stepped over.
        assertEquals("Title \u00e9", trackInfo.title);
        assertEquals("Artist \u00fc", trackInfo.artist);
        assertEquals("Album", trackInfo.album);
        assertEquals("1999", trackInfo.year);
    }

    @Test
    public void tagsOfARemoteFileAreReadOverHttp() throws Exception {
        // ID3v2.3 (plain frame sizes, a 200-byte frame first) with title and year; artist and album
        // only in the ID3v1 tail. The server ignores Range, so the tail is read through a file longer
        // than the task's buffer.
        final byte[] song = concat(
                id3v2(3, frame(3, "PRIV", new byte[200]), frame(3, "TIT2", text(0, "Song")),
                        frame(3, "TYER", text(0, "2004"))),
                mpegFrames(40), id3v1("", "Tail Artist", "Tail Album", ""));
        // The song's 17074 bytes are 266 of ID3v2 (a 10-byte header, frames of 210, 15 and 15
        // bytes, and 16 of padding), 40 × 417 = 16680 of MPEG frames and the 128-byte ID3v1 tail;
        // the handler always sends all of it with status 200.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, song.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(song);
            }
        });
        http.start();

        run(new HttpMetadataTask(tagListener), "http://127.0.0.1:" + port() + "/song.mp3");
        // Title and year come from the v2 frames; the empty v1 title does not replace "Song".
        assertEquals("Song", trackInfo.title);
        assertEquals("Tail Artist", trackInfo.artist);
        assertEquals("Tail Album", trackInfo.album);
        assertEquals("2004", trackInfo.year);
    }

    @Test
    public void liveStreamInfoCountsRealListenersOfTheStandIn() throws Exception {
        final File mp3 = File.createTempFile("live", ".mp3");
        mp3.deleteOnExit();
        Files.write(mp3.toPath(), concat(
                id3v2(4, frame(4, "TIT2", text(3, "One, Two, Three")), frame(4, "TPE1", text(0, "Band"))),
                mpegFrames(20)));
        // Starts the server with Java's single-file source launcher from the JVM running the test;
        // the relative path needs the project root as the working directory, and port 0 lets the
        // server pick a free port.
        shoutcast = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/ShoutcastServer.java", "0", mp3.getPath()).redirectErrorStream(true).start();
        // Blocks until the child prints its first line; stderr is merged into stdout, so a startup
        // failure becomes the assertion message.
        final String ready = new BufferedReader(new InputStreamReader(shoutcast.getInputStream())).readLine();
        assertTrue(ready, ready != null && ready.startsWith("ShoutcastServer listening on 127.0.0.1:"));
        final int port = Integer.parseInt(ready.substring(ready.lastIndexOf(':') + 1));

        // Two listeners from the same address: two current, one unique.
        listen(port);
        listen(port);
        run(new StreamMetadataTask(streamListener), "http://127.0.0.1:" + port + "/");

        assertEquals(1, calls.size());
        final ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
        assertEquals(2, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(2, info.peakListeners);
        // 32 is the server's default maxListeners, and 128 comes from the bitrate index in the
        // mpegFrames headers.
        assertEquals(32, info.maxListeners);
        assertEquals(1, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band - One, Two, Three", info.getStreamTitle());
    }

    // ---- helpers ----

    interface Page {
        String body(HttpExchange exchange);
    }

    /**
     * It is volatile because the HttpServer's handler thread reads it while the test thread sets
     * it.
     */
    private volatile int pageStatus = 200;

    /** Serves page with status pageStatus. */
    private void startHttp(Page page) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            final byte[] body = page.body(exchange).getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(pageStatus, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
    }

    private int port() {
        return http.getAddress().getPort();
    }

    @SafeVarargs
    private static <P> void run(MetadataTask<P> task, P... params) throws Exception {
        task.execute(params);
        task.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(AsyncTask.Status.FINISHED, task.getStatus());
    }

    /** Connects a listener and waits for the first audio bytes. */
    private void listen(int port) throws IOException {
        final Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
        listeners.add(socket);
        // A 10 s read timeout turns a silent server into a SocketTimeoutException instead of a
        // hang.
        socket.setSoTimeout(10000);
        socket.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        final InputStream in = socket.getInputStream();
        final ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Reads one byte at a time until the blank line that ends the response head.
        while (!head.toString("ISO-8859-1").contains("\r\n\r\n")) {
            head.write(in.read());
        }
        assertTrue(head.toString("ISO-8859-1"), head.toString("ISO-8859-1").startsWith("HTTP/1.0 200"));
        // At least one audio byte after the head shows that streaming has begun.
        assertTrue(in.read() >= 0);
    }

    private static byte[] text(int encoding, String s) {
        // The array index is the ID3v2 encoding byte: 0 is ISO-8859-1, 1 is UTF-16 (Java writes a
        // big-endian BOM first), 2 is UTF-16BE and 3 is UTF-8. No terminator is added, so text(0,
        // "Album") is 6 bytes.
        final Charset[] charsets = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
                StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
        return concat(new byte[]{(byte) encoding}, s.getBytes(charsets[encoding]));
    }

    private static byte[] frame(int version, String id, byte[] data) {
        // The frame header is a 4-byte ID, a 4-byte size that counts the data only, and two zero
        // flag bytes; the 200-byte PRIV frame therefore takes 210 bytes.
        return concat(id.getBytes(StandardCharsets.ISO_8859_1), size(version, data.length), new byte[2], data);
    }

    private static byte[] id3v2(int version, byte[]... frames) {
        // The header (ID3, major version, revision 0, flags 0) is followed by the size of the
        // body, excluding those 10 bytes; that size is syncsafe in both v2.3 and v2.4.
        final byte[] body = concat(concat(frames), new byte[16]);   // with padding
        return concat(new byte[]{'I', 'D', '3', (byte) version, 0, 0}, size(4, body.length), body);
    }

    /** Syncsafe for the tag header and v2.4 frames, plain for v2.3 frames. */
    private static byte[] size(int version, int n) {
        // Syncsafe keeps 7 bits per byte, so 200 becomes 00 00 01 48 and plain becomes 00 00 00
        // C8; syncsafe holds sizes up to 2^28 − 1.
        return version == 4
                ? new byte[]{(byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)}
                : new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
    }

    private static byte[] id3v1(String title, String artist, String album, String year) {
        // The layout puts TAG at 0 and the title at 3, artist at 33 and album at 63, each 30 bytes
        // wide, with a 4-byte year at 93; unused bytes stay zero, and a longer string would spill
        // into the next field.
        final byte[] tag = new byte[128];
        final String[] fields = {"TAG", title, artist, album, year};
        final int[] offsets = {0, 3, 33, 63, 93};
        for (int i = 0; i < fields.length; i++) {
            final byte[] b = fields[i].getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(b, 0, tag, offsets[i], b.length);
        }
        return tag;
    }

    /** MPEG-1 layer III frames, 128 kbit/s, 44.1 kHz: 417 bytes each. */
    private static byte[] mpegFrames(int count) {
        // Each frame is the header FF FB 90 (sync; MPEG-1 layer III without CRC; bitrate index 9,
        // which is 128 kbit/s; 44.1 kHz; no padding) followed by zeros. 144 × 128000 / 44100 ≈
        // 417.96, truncated to 417.
        final byte[] frames = new byte[417 * count];
        for (int i = 0; i < count; i++) {
            frames[417 * i] = (byte) 0xff;
            frames[417 * i + 1] = (byte) 0xfb;
            frames[417 * i + 2] = (byte) 0x90;
        }
        return frames;
    }

    private static byte[] concat(byte[]... parts) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
