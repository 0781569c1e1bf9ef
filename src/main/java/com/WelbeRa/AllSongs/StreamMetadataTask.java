/*
 * doInBackground builds the status URL from the stream URL, fetches it with a browser User-Agent
 * and parses it, recording an error body and code in fields along the way. onPostExecute reports
 * these to the listener and then always delivers the result.
 */
package com.WelbeRa.AllSongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the Shoutcast (v1) status page, <scheme>://<host>:<port>/7.html, of a live stream's server.
 * On failure the listener gets onError(body, code), then onResult(null). Codes:
 * -1 the page does not parse (body = the page), -2 I/O failure (body = the exception's text),
 * -3 HTTP error status (body = the error page).
 */
public class StreamMetadataTask extends MetadataTask<String> {

    /** Result of a stream info request, on the main thread. */
    public interface DownloadListener {
        /** info is null when the request failed. */
        void onResult(ShoutcastInfo info);

        default void onError(String body, int code) {
        }
    }

    /** Servers answer other clients with the audio stream, so the request looks like a browser's. */
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120.0 Safari/537.36";

    private final DownloadListener listener;
    private String errorBody;
    private int errorCode;

    public StreamMetadataTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        try {
            final URL stream = new URL(params[0]);
            final HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            try {
                final int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    // getErrorStream can be null when there is no error body; read then returns an
                    // empty string.
                    errorBody = read(connection.getErrorStream());
                    errorCode = -3;
                    return null;
                }
                final String body = read(connection.getInputStream());
                final ShoutcastInfo info = ShoutcastInfo.parse(body);
                // The null is still returned, and onPostExecute reports it as an error with code
                // -1.
                if (info == null) {
                    errorBody = body;
                    errorCode = -1;
                }
                return info;
            } finally {
                // Runs on every path out of the try, including the returns for an error status and
                // for a parse failure.
                connection.disconnect();
            }
        } catch (IOException e) {
            errorBody = e.toString();
            errorCode = -2;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result == null) {
            // The error comes first, so by the time onResult(null) arrives the listener already
            // has the body and code.
            listener.onError(errorBody, errorCode);
        }
        listener.onResult((ShoutcastInfo) result);
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // ISO-8859-1 maps every byte to one character, so any page decodes without error.
            return out.toString(StandardCharsets.ISO_8859_1.name());
        }
    }
}
