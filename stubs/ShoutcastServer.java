/*
 * ShoutcastServer: a small working stand-in for a Shoutcast v1 server, since no real one can be had
 * here. Plain Java 17, no dependencies, listens on the loopback address only.
 *
 *     java stubs/ShoutcastServer.java <port> <file.mp3> [maxListeners]
 *
 * - Any GET other than /7.html (e.g. GET /) is a listener: it gets "HTTP/1.0 200 OK", Content-Type
 *   audio/mpeg and the file's MPEG frames (its ID3 tags left out), looped and paced at the bitrate,
 *   until it disconnects.
 * - GET /7.html answers the status line from the live state:
 *   <html><body>currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle</body></html>
 *   current = listeners connected now, peak = most ever at once, unique = distinct client addresses
 *   among the current listeners, max = the given maxListeners (default 32; later listeners are
 *   refused with 503), status 1, bitrate (kbit/s) from the file's first MPEG audio frame header,
 *   song title "artist - title" from the file's ID3v2 (v2.3/v2.4) or ID3v1 tag, else the file name.
 * Port 0 picks a free port. Prints "ShoutcastServer listening on 127.0.0.1:<port>" once ready.
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class ShoutcastServer {

    private static final int[][] BITRATES = {
            {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448}, // MPEG-1 layer I
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},    // MPEG-1 layer II
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},     // MPEG-1 layer III
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},    // MPEG-2/2.5 layer I
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},         // MPEG-2/2.5 layer II, III
    };

    private final byte[] audio;
    private final int bitrate;
    private final String title;
    private final int maxListeners;

    private int currentListeners;
    private int peakListeners;
    private final Map<String, Integer> listenersByAddress = new HashMap<>();

    ShoutcastServer(byte[] file, String fileName, int maxListeners) {
        this.maxListeners = maxListeners;
        int start = id3v2Length(file);
        int end = file.length;
        if (end - start >= 128 && file[end - 128] == 'T' && file[end - 127] == 'A' && file[end - 126] == 'G') {
            end -= 128;
        }
        this.audio = java.util.Arrays.copyOfRange(file, start, end);
        this.bitrate = firstFrameBitrate(audio);
        String t = readTitle(file);
        this.title = t.isEmpty() ? fileName : t;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/ShoutcastServer.java <port> <file.mp3> [maxListeners]");
            System.exit(2);
        }
        Path path = Path.of(args[1]);
        ShoutcastServer server = new ShoutcastServer(Files.readAllBytes(path), path.getFileName().toString(),
                args.length > 2 ? Integer.parseInt(args[2]) : 32);
        ServerSocket socket = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("ShoutcastServer listening on 127.0.0.1:" + socket.getLocalPort());
        System.out.flush();
        while (true) {
            Socket client = socket.accept();
            new Thread(() -> server.serve(client)).start();
        }
    }

    private void serve(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            String request = readLine(in);
            // Request headers are read and dropped. A real Shoutcast v1 server sends icy-metaint
            // and in-band title blocks to a client that asks with Icy-MetaData: 1, and it serves
            // /7.html only to a browser-like User-Agent. This one never sends metadata blocks and
            // answers /7.html to any client.
            while (!readLine(in).isEmpty()) {
                // headers are not needed
            }
            String[] parts = request.split(" ");
            OutputStream out = client.getOutputStream();
            if (parts.length < 2 || !parts[0].equals("GET")) {
                out.write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } else if (parts[1].equals("/7.html")) {
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html><body>" + statusLine()
                        + "</body></html>").getBytes(StandardCharsets.ISO_8859_1));
            } else {
                stream(client, out);
            }
        } catch (IOException e) {
            // client went away
        }
    }

    private synchronized String statusLine() {
        // The stream-status field is always 1 here, whereas a real Shoutcast server reports 0 when
        // no source is connected.
        return currentListeners + ",1," + peakListeners + "," + maxListeners + "," + listenersByAddress.size() + ","
                + bitrate + "," + title;
    }

    private synchronized boolean join(String address) {
        if (currentListeners >= maxListeners) {
            return false;
        }
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
        listenersByAddress.merge(address, 1, Integer::sum);
        return true;
    }

    private synchronized void leave(String address) {
        currentListeners--;
        listenersByAddress.computeIfPresent(address, (a, n) -> n > 1 ? n - 1 : null);
    }

    private void stream(Socket client, OutputStream out) throws IOException {
        String address = client.getInetAddress().getHostAddress();
        if (!join(address)) {
            out.write("HTTP/1.0 503 Server Full\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        try {
            // Listeners get an HTTP/1.0 200 OK status line here, whereas a Shoutcast v1 server
            // answers them with ICY 200 OK.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + title + "\r\nicy-br: " + bitrate
                    + "\r\nicy-pub: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            // Tenths of a second of audio at a time, paced like a live source.
            int chunk = Math.max(1, Math.max(bitrate, 8) * 1000 / 8 / 10);
            int pos = 0;
            long next = System.nanoTime();
            while (audio.length > 0) {
                int n = Math.min(chunk, audio.length - pos);
                out.write(audio, pos, n);
                out.flush();
                pos = (pos + n) % audio.length;
                next += 100_000_000L;
                long wait = (next - System.nanoTime()) / 1_000_000L;
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            leave(address);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            throw new IOException("closed");
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    // ---- MPEG frame header ----

    private static int firstFrameBitrate(byte[] b) {
        for (int i = 0; i + 4 <= b.length; i++) {
            if ((b[i] & 0xff) != 0xff || (b[i + 1] & 0xe0) != 0xe0) {
                continue;
            }
            int version = (b[i + 1] >> 3) & 3;  // 3 = MPEG-1, 2 = MPEG-2, 0 = MPEG-2.5, 1 reserved
            int layer = (b[i + 1] >> 1) & 3;    // 3 = I, 2 = II, 1 = III, 0 reserved
            int index = (b[i + 2] >> 4) & 0xf;
            int sampleRate = (b[i + 2] >> 2) & 3;
            if (version == 1 || layer == 0 || index == 0 || index == 15 || sampleRate == 3) {
                continue;
            }
            int table = version == 3 ? 3 - layer : (layer == 3 ? 3 : 4);
            return BITRATES[table][index];
        }
        return 0;
    }

    // ---- ID3 tags ----

    private static int syncsafe(byte[] b, int off) {
        return (b[off] & 0x7f) << 21 | (b[off + 1] & 0x7f) << 14 | (b[off + 2] & 0x7f) << 7 | (b[off + 3] & 0x7f);
    }

    private static int id3v2Length(byte[] b) {
        if (b.length < 10 || b[0] != 'I' || b[1] != 'D' || b[2] != '3') {
            return 0;
        }
        return Math.min(b.length, 10 + syncsafe(b, 6) + ((b[5] & 0x10) != 0 ? 10 : 0));
    }

    /** "artist - title", either alone when the other is missing, "" when there is neither. */
    private static String readTitle(byte[] b) {
        String songTitle = "";
        String artist = "";
        int end = id3v2Length(b);
        if (end > 0 && (b[3] == 3 || b[3] == 4)) {
            boolean v4 = b[3] == 4;
            int pos = 10;
            if ((b[5] & 0x40) != 0) {
                pos += v4 ? syncsafe(b, pos) : 4 + ((b[pos] & 0xff) << 24 | (b[pos + 1] & 0xff) << 16
                        | (b[pos + 2] & 0xff) << 8 | (b[pos + 3] & 0xff));
            }
            while (pos + 10 <= end && b[pos] != 0) {
                String id = new String(b, pos, 4, StandardCharsets.ISO_8859_1);
                int size = v4 ? syncsafe(b, pos + 4) : ((b[pos + 4] & 0xff) << 24 | (b[pos + 5] & 0xff) << 16
                        | (b[pos + 6] & 0xff) << 8 | (b[pos + 7] & 0xff));
                if (size <= 0 || pos + 10 + size > end) {
                    break;
                }
                if (id.equals("TIT2")) {
                    songTitle = text(b, pos + 10, size);
                } else if (id.equals("TPE1")) {
                    artist = text(b, pos + 10, size);
                }
                pos += 10 + size;
            }
        }
        int t = b.length - 128;
        if (t >= 0 && b[t] == 'T' && b[t + 1] == 'A' && b[t + 2] == 'G') {
            if (songTitle.isEmpty()) {
                songTitle = latin1(b, t + 3, 30);
            }
            if (artist.isEmpty()) {
                artist = latin1(b, t + 33, 30);
            }
        }
        if (artist.isEmpty() || songTitle.isEmpty()) {
            return artist + songTitle;
        }
        return artist + " - " + songTitle;
    }

    private static String text(byte[] b, int off, int size) {
        Charset charset = switch (b[off]) {
            case 1 -> StandardCharsets.UTF_16;
            case 2 -> StandardCharsets.UTF_16BE;
            case 3 -> StandardCharsets.UTF_8;
            default -> StandardCharsets.ISO_8859_1;
        };
        String s = new String(b, off + 1, size - 1, charset);
        int nul = s.indexOf('\0');
        return (nul >= 0 ? s.substring(0, nul) : s).trim();
    }

    private static String latin1(byte[] b, int off, int len) {
        String s = new String(b, off, len, StandardCharsets.ISO_8859_1);
        int nul = s.indexOf('\0');
        return (nul >= 0 ? s.substring(0, nul) : s).trim();
    }
}
