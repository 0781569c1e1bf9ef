/*
 * Drives Audio529798 end to end under Robolectric. start runs the playlist manager for each
 * service the screen starts, startWith first saves a playlist of the given tracks, and trackInfo
 * taps a row, waits for its metadata task and returns the dialog's view. The live-stream test
 * talks to a ShoutcastServer run as a separate Java process and to a local HTTP server, and
 * tearDown stops both.
 */
package com.WelbeRa.AllSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio529798Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private Process shoutcast;
    private HttpServer http;
    /**
     * The controller of the latest start, kept so a test can recreate the screen.
     */
    private ActivityController<Audio529798> controller;

    @After
    public void tearDown() {
        if (shoutcast != null) {
            shoutcast.destroy();
        }
        if (http != null) {
            http.stop(0);
        }
    }

    @Test
    public void showsItsPlaylistExpandedFromResourcesThenSaved() {
        // No saved playlist: the manager expands the resource arrays and saves the result.
        Audio529798 activity = start();
        // With no saved file, the three rows come from the resource arrays, and the list's id is
        // the screen's class name.
        assertRows(activity, "Morning Tone", "Night Tone", "Tone Radio");
        assertEquals(Audio529798.class.getName(), Audio529798_PlaylistManager.getCurrentPlaylist().id);

        // The next start shows the saved playlist.
        Audio529798_PlaylistManager.setCurrentPlaylist(null);
        activity = start();
        // The saved file loads with status FRESH.
        assertEquals(PlaylistLoadStatus.FRESH, Audio529798_PlaylistManager.getStatus(activity));
        assertRows(activity, "Morning Tone", "Night Tone", "Tone Radio");
    }

    @Test
    public void trackInfoOfALiveStream() throws Exception {
        // Port 0 makes ShoutcastServer pick a free port. It serves evening.mp3 and prints its
        // address on the first line of its output, which is read to learn the port.
        shoutcast = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/ShoutcastServer.java", "0", "src/main/assets/audio/evening.mp3").redirectErrorStream(true).start();
        String ready = new BufferedReader(new InputStreamReader(shoutcast.getInputStream())).readLine();
        // The ready line is also the failure message, so with stderr merged a crash shows the
        // server's first output.
        assertTrue(ready, ready != null && ready.startsWith("ShoutcastServer listening on 127.0.0.1:"));
        // A server that answers no Shoutcast status page.
        final byte[] page = "<html>Not here</html>".getBytes(StandardCharsets.ISO_8859_1);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        http.start();
        // Row 0 points at ShoutcastServer, with the port taken from after the last colon of the
        // ready line, and row 1 at the server without a status page.
        Audio529798 activity = startWith("live",
                "http://127.0.0.1:" + ready.substring(ready.lastIndexOf(':') + 1) + "/",
                "http://127.0.0.1:" + http.getAddress().getPort() + "/");

        View info = trackInfo(activity, 0);
        String nl = System.getProperty("line.separator");
        // The title view joins the item title and the stream title with a blank line between them.
        assertEquals("Track 0" + nl + nl + "AllSongs Test Band - Evening Tone", text(info, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 0 (0 unique)" + nl + "Peak listeners: 0" + nl
                + "Max listeners: 32" + nl + "Bitrate: 16 kbps", text(info, R.id.shoutcast_text));
        assertEquals("", text(info, R.id.artist_text) + text(info, R.id.album_text) + text(info, R.id.year_text));
        assertEquals("Description 0", text(info, R.id.description_text));
        assertTrue(activity.showingTrackInfo);
        // A page that parsed leaves no bad HTML kept.
        assertNull(activity.lastBadHtml);

        // A page that does not parse is kept; the dialog shows the item alone. (On a new screen:
        // Robolectric prepares a managed dialog only when it creates it.)
        activity = start();
        info = trackInfo(activity, 1);
        // The raw body is kept with its tags, as StreamMetadataTask reports it with code -1.
        assertEquals("<html>Not here</html>", activity.lastBadHtml);
        assertEquals("Track 1", text(info, R.id.title_text));
        // text returns empty for a hidden view, so the Shoutcast section is hidden here.
        assertEquals("", text(info, R.id.shoutcast_text));
        assertEquals("Description 1", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfAFileWithTags() throws Exception {
        // evening.mp3 carries artist, album and year tags, which are shown beside the item's own
        // title.
        View info = trackInfo(startWith("asset", "evening.mp3"), 0);
        assertEquals("Track 0", text(info, R.id.title_text));
        assertEquals("AllSongs Test Band", text(info, R.id.artist_text));
        assertEquals("Test Tones", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
        assertEquals("", text(info, R.id.shoutcast_text));
        assertEquals("Description 0", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfAFileWithoutTagsOrThatCannotBeOpened() throws Exception {
        // Row 0 is an asset without tags, and row 1 an asset name with no file behind it.
        Audio529798 activity = startWith("asset", "untagged.mp3", "missing.mp3");
        View info = trackInfo(activity, 0);
        assertEquals("Track 0", text(info, R.id.title_text));
        // Empty tags leave the tag views hidden, and the dialog still opens with the item's own
        // text.
        assertEquals("", text(info, R.id.artist_text) + text(info, R.id.album_text) + text(info, R.id.year_text));
        assertEquals("Description 0", text(info, R.id.description_text));

        // An asset that cannot be opened (on a new screen, as above)
        info = trackInfo(start(), 1);
        assertEquals("Track 1", text(info, R.id.title_text));
        assertEquals("", text(info, R.id.artist_text) + text(info, R.id.album_text) + text(info, R.id.year_text));
        assertEquals("Description 1", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoComesBackAfterARotation() throws Exception {
        Audio529798 activity = startWith("asset", "evening.mp3");
        // Rows have no long-press menu here.
        assertFalse(((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).isLongClickable());
        trackInfo(activity, 0);
        // Recreating keeps the showingTrackInfo flag across the rotation.
        activity = controller.recreate().get();
        // Robolectric keeps managed dialogs itself and restores none: show dialog 2 as the system's restore does.
        assertTrue(activity.showingTrackInfo);
        activity.showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View info = dialog.findViewById(R.id.scrollview);
        // The restored dialog shows the same tags without a new tap.
        assertEquals("Track 0", text(info, R.id.title_text));
        assertEquals("AllSongs Test Band", text(info, R.id.artist_text));
        assertEquals("Test Tones", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
        assertEquals("", text(info, R.id.shoutcast_text));
        assertEquals("Description 0", text(info, R.id.description_text));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the dismiss, which clears showingTrackInfo.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void trackInfoOfARowBeingReplacedCannotBeGot() {
        Audio529798 activity = start();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        View row = recycler.getChildAt(0);

        // A tap between a new list's arrival and its layout has no position.
        Intent expanded = new Intent(Audio529798_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED")
                .addCategory(Intent.CATEGORY_DEFAULT);
        // sendBroadcastSync runs the screen's receiver at once, so the click below lands before
        // the next layout.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(expanded);
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The screen answers a tap without a position with the same toast as a failed tag read.
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers ----

    /** Starts the screen as the launcher does and runs the playlist manager for it. */
    private Audio529798 start() {
        Intent launch = new Intent().setClassName(app, app.getPackageName() + ".Audio529798");
        controller = Robolectric.buildActivity(Audio529798.class, launch).setup();
        Audio529798 activity = controller.get();
        Intent request;
        // Drains every service the screen started. Handling one request may start another, so the
        // loop runs until none are left.
        while ((request = shadowOf(app).getNextStartedService()) != null) {
            // Idling before and after delivers the broadcasts exchanged around each request.
            shadowOf(Looper.getMainLooper()).idle();
            // The manager runs on this thread instead of on a worker thread.
            Robolectric.buildIntentService(Audio529798_PlaylistManager.class, request).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    /** Starts the screen with a saved playlist of these tracks: "Track i", "Description i". */
    private Audio529798 startWith(String type, String... files) throws Exception {
        String[] titles = new String[files.length];
        String[] descriptions = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
            descriptions[i] = "Description " + i;
            types[i] = type;
        }
        // The manager finds this file on the following start and loads it instead of expanding the
        // resources.
        Playlist playlist = new Playlist.Builder(Audio529798.class.getName(), "Audio529798/playlist")
                .addTracks(files, titles, descriptions, types).build();
        new Playlist.PlaylistLoader(playlist).save(app, "Audio529798_playlist.json");
        return start();
    }

    /** Taps row i and waits for its fetch; the view of the track info dialog that follows. */
    private static View trackInfo(Audio529798 activity, int i) throws Exception {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.getChildAt(i).performClick();
        // A null task means there is nothing to wait for.
        MetadataTask<?> task = activity.currentTask;
        if (task != null) {
            // Waits at most 30 seconds for the background fetch. The idle after it runs the result
            // on the main thread and shows the dialog.
            task.get(30, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must be a showing AlertDialog, the track info one.
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    private static void assertRows(Audio529798 activity, String... titles) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The child count must equal the number of titles, so every row is laid out and there is
        // no extra one.
        assertEquals(titles.length, recycler.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(recycler.getChildAt(i), R.id.row_title));
        }
    }

    /** The text of a shown view, "" when it is hidden. */
    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // Hidden views read as empty, so assertions cannot tell a hidden view from a shown empty
        // one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
