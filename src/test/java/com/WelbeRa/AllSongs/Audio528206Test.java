/*
 * Tests three Audio528206 behaviours through ScreenTestSupport. The launch track autoplays when
 * the saved playlist loads only after launch. A stream status page is fetched once, even when it
 * does not parse. An asset without tags brings a toast instead of a dialog.
 */
package com.WelbeRa.AllSongs;

import static com.WelbeRa.AllSongs.ScreenTestSupport.EXTRA;
import static com.WelbeRa.AllSongs.ScreenTestSupport.PM_EXTRA;
import static com.WelbeRa.AllSongs.ScreenTestSupport.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Where screen 528206 differs from the shared jobs of ScreenJobsTest (JOBS.md section 1, column 206).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio528206Test {

    private ScreenTestSupport s;
    private Context app;

    @Before
    public void setUp() {
        s = new ScreenTestSupport(Audio528206.class);
        app = s.app;
    }

    @After
    public void tearDown() {
        s.close();
    }

    /** The autoplay gate tests isStopped (the first commit's isPreparing dropped the track while the service was idle). */
    @Test
    public void autoPlaysTheLaunchTrackWhenThePlaylistArrivesAfterTheService() {
        // A saved playlist, and its manager still loading when the screen opens: the list comes with
        // PLAYLIST_LOADED, after the service connected.
        final Playlist.Builder saved = new Playlist.Builder(Audio528206.class.getName(),
                "Audio528206/playlist_968728_739462_528206");
        Audio528206_PlaylistManager.setCurrentPlaylist(saved.addTracks(app, s.array("files"), s.array("titles"),
                s.array("descriptions"), s.array("types")).build());
        // Running SAVE writes the built list to Audio528206_playlist.json, so the later load
        // intent finds it.
        s.run(new Intent(s.pmAction("SAVE"), null, app, Audio528206_PlaylistManager.class)
                .putExtra(PM_EXTRA + "FILENAME", "Audio528206_playlist.json"));
        // With the stored status LOADING, the launch must wait: no playlist is shown and no play
        // request goes out.
        app.getSharedPreferences("com.WelbeRa.AllSongs.Audio528206.PlaylistManager", Context.MODE_PRIVATE).edit()
                .putString("STATUS", "LOADING").commit();
        s.launch(new Intent().putExtra("AutoPlayTrack", 2));
        assertNull(s.playlist());
        assertNull(s.take(s.audio.getPlayAction()));
        // Loading the file hands the list to the screen, which then asks to play track 2, as the
        // launch extra said.
        s.run(Audio528206_PlaylistManager.createLoadIntent(app, "Audio528206_playlist.json"));
        assertEquals(2, s.take(s.audio.getPlayAction()).getIntExtra(EXTRA + "TRACK_INDEX", -1));
    }

    /**
     * A failed stream fetch keeps the uri; asked again, the screen skips the fetch and shows its
     * ShoutcastInfo.empty() as failed too: title and description only.
     */
    @Test
    public void aFailedStreamFetchIsNotRepeated() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free loopback port; every request is counted.
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // A 200 answer whose body has no status line, so ShoutcastInfo.parse returns null.
            final byte[] page = "<html><body>no status here</body></html>".getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        try {
            s.launch(null);
            final int row = s.rowWhere(item -> item.type.isLiveStream());
            final AudioItem item = s.playlist().getItem(row);
            // The live item's uri is pointed at the local server, so the stream fetch goes there.
            item.uri = ScreenTestSupport.url(server, "");
            // Two rounds: the first fetches and fails, and the second must show the same dialog
            // without a new request.
            for (int i = 0; i < 2; ++i) {
                s.choose(6, row);
                final Dialog dialog = s.trackInfo();
                assertEquals(item.title, dialogText(dialog, R.id.title_text));
                // No Shoutcast text is shown.
                assertNull(dialogText(dialog, R.id.shoutcast_text));
                assertEquals(item.description, dialogText(dialog, R.id.description_text));
                ScreenTestSupport.press(dialog, DialogInterface.BUTTON_POSITIVE);
                // Robolectric prepares a managed dialog only when it creates it.
                s.activity.removeDialog(2);
            }
            // One request in total proves that the failed fetch was not repeated.
            assertEquals(1, requests.get());
        } finally {
            server.stop(0);
        }
    }

    /** An asset without tags is told in a toast; no dialog 2. */
    @Test
    public void assetWithoutTagsIsToasted() {
        s.launch(null);
        final int row = s.rowWhere(AudioItem::isAsset);
        final AudioItem item = s.playlist().getItem(row);
        // untagged.mp3 is an asset with no tags to read.
        item.uri = "untagged.mp3";
        s.choose(6, row);
        final String noTags = app.getString(R.string.unable_to_get_track_info);
        // The tag read may finish off the main thread, so the test waits for the toast.
        ScreenTestSupport.waitFor(() -> noTags.equals(ShadowToast.getTextOfLatestToast()));
        // The screen's showingTrackInfo flag stays false, as no dialog was shown.
        assertFalse((Boolean) s.field("showingTrackInfo"));
    }
}
