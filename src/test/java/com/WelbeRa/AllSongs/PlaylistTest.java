/*
 * Checks Playlist and AudioItem on their own: moving through tracks under each repeat and shuffle
 * mode, identity comparison, expanding M3U entries from assets or over HTTP, cancelling a builder,
 * saving and reading with PlaylistLoader, and parcelling an AudioItem. Most cases use builder(),
 * which gives each file the same string as its title and description and the asset type, so only
 * the file names differ. The M3U case runs a JDK HttpServer on the loopback address at a free
 * port.
 */
package com.WelbeRa.AllSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

/** The Playlist rules the screens and the managers' jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist.Builder builder(String key, String... files) {
        // Built from an id and a key directly rather than from a Context, so no resources are
        // read.
        Playlist.Builder b = new Playlist.Builder("com.WelbeRa.AllSongs.Audio0", key);
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "asset");
        return b.addTracks(files, files, files, types);
    }

    @Test
    public void nextAndPrevious_stopAtTheEnds_orWrapWhenRepeatingAll() {
        Playlist p = builder("k", "a", "b", "c").build();
        p.next(Playlist.AdvanceTrigger.MANUAL);
        // A new playlist starts with no current track, so the first Next lands on index 0.
        assertEquals(0, p.getCurrentIndex());   // from no track to the first

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;   // the user's Next still moves on
        p.next(Playlist.AdvanceTrigger.MANUAL);
        p.next(Playlist.AdvanceTrigger.MANUAL);
        // Two more Next calls take index 0 to 2 even under ONE_TRACK, because the trigger is
        // MANUAL.
        assertEquals(2, p.getCurrentIndex());
        p.next(Playlist.AdvanceTrigger.MANUAL);
        // At the last track without ALL_TRACKS, Next leaves the index where it is.
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.next(Playlist.AdvanceTrigger.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        // Wrapping works both ways: Next from 2 goes to 0, and Previous from 0 goes back to 2.
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        p.previous();
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffle_playsEveryTrackOnce_andKeepsTheRows() {
        Playlist p = builder("k", "a", "b", "c", "d", "e").build();
        Playlist copy = builder("k", "a", "b", "c", "d", "e").build();
        assertTrue(p.hasSameOrder(copy));

        // shuffle() only reorders play; the mode is set separately so that next() follows that
        // order.
        p.shuffle();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Set<String> played = new HashSet<>();
        // Five Next calls over five tracks; with ALL_TRACKS and a shuffled order, every track must
        // come up exactly once.
        for (int i = 0; i < 5; ++i) {
            p.next(Playlist.AdvanceTrigger.MANUAL);
            played.add(p.getCurrentItem().uri);
        }
        assertEquals(5, played.size());
        // Rows keep their built order: index 0 is still "a" although the play order changed.
        assertEquals("a", p.getItem(0).uri);
        assertTrue(p.hasSameOrder(p));
        assertFalse(p.hasSameOrder(copy));
    }

    @Test
    public void isSamePlaylist_comparesIdAndName() {
        Playlist p = builder("Audio0/playlist", "a").build();
        // The same id and key count as the same playlist even when the tracks differ.
        assertTrue(p.isSamePlaylist(builder("Audio0/playlist", "b", "c").build()));
        // A second build from equal inputs is not the same object.
        assertFalse(p.isSameObject(builder("Audio0/playlist", "a").build()));
        assertFalse(p.isSamePlaylist(builder("Audio1/playlist", "a").build()));
        assertFalse(p.isSamePlaylist(null));
    }

    @Test
    public void m3uEntries_expandFromTheAssetsOrOverHttp() throws Exception {
        // Only the 528203 arrays can expand, as the M3U test below relies on.
        assertTrue(Playlist.isExpandable(context, R.array.Audio528203_track_types, R.array.Audio528203_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio528193_track_types, R.array.Audio528193_track_files));

        Playlist p = new Playlist.Builder(context).addTracks(context, R.array.Audio528203_track_files,
                R.array.Audio528203_track_titles, R.array.Audio528203_track_descriptions,
                R.array.Audio528203_track_types).build();
        assertEquals("audio", p.folder);
        assertEquals("morning.mp3", p.getItem(1).uri);
        assertEquals("Morning Tone", p.getItem(1).title);
        assertTrue(p.getItem(1).isAsset());
        assertEquals("http://localhost:8080/night.mp3", p.getItem(2).uri);
        assertTrue(p.getItem(2).isDownloadable());

        // Port 0 asks the system for a free port, which is read back through getAddress when the
        // list URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/lists/mix.m3u", exchange -> {
            // The body holds a header, a blank line, a bare relative file and an EXTINF-titled
            // absolute URL; the test expects two tracks from it.
            byte[] body = "#EXTM3U\n\none.mp3\n#EXTINF:3,Two\nhttp://127.0.0.1/two.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/mix.m3u";
            Playlist remote = new Playlist.Builder("id", "key").addTracks(new String[] {url},
                    new String[] {"Mix"}, new String[] {"d"}, new String[] {"playlist"}).build();
            assertEquals(2, remote.size());
            // The relative "one.mp3" is resolved against the directory of the M3U URL, /lists/, on
            // the same host and port.
            assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/lists/one.mp3", remote.getItem(0).uri);
            // Without an EXTINF line the file name becomes the title; "Two" is the text after the
            // comma.
            assertEquals("one.mp3", remote.getItem(0).title);
            assertEquals("Two", remote.getItem(1).title);
            assertTrue(remote.getItem(1).hasLink());
        } finally {
            // Stopping in finally frees the port even when an assert fails.
            server.stop(0);
        }
    }

    @Test
    public void build_givesNull_whenAnM3uIsMissingOrTheBuilderIsCancelled() {
        new Playlist.Builder(context);   // as a screen does before its manager expands
        Playlist.Builder missing = new Playlist.Builder("id", "key").addTracks(new String[] {"none.m3u"},
                new String[] {"t"}, new String[] {"d"}, new String[] {"playlist"});
        // An M3U name that cannot be found makes build return null instead of a partial playlist,
        // and the builder is not running afterwards.
        assertNull(missing.build());
        assertFalse(missing.isRunning());

        Playlist.Builder cancelled = builder("k", "a");
        // A builder that has not built yet is pending; cancel makes its later build return null.
        assertTrue(cancelled.isPending());
        cancelled.cancel();
        assertNull(cancelled.build());
    }

    @Test
    public void loader_savesAndReadsThePlaylistWithItsMetadata() throws Exception {
        Playlist.Builder b = builder("Audio0/playlist", "a", "b");
        b.playlistTitle = "Title";
        b.genre = "Genre";
        b.creationTime = "2020";
        Playlist saved = b.build();
        // Item metadata set after build must also be written by the loader.
        saved.getItem(0).year = "1999";
        // Taken before saving, so the stored timestamp can be checked as not earlier.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(context, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "round.json");
        Playlist read = loader.read(context);

        assertTrue(loader.timestamp >= before);
        assertTrue(read.isSamePlaylist(saved));
        // The folder comes back as "audio" although the test never set it.
        assertEquals("audio", read.folder);
        assertEquals("Title", read.title);
        assertEquals("Genre", read.genre);
        assertEquals("2020", read.creationTime);
        // A cover URL that was never set comes back as null, not as an empty string.
        assertNull(read.coverUrl);
        assertEquals(2, read.size());
        assertEquals("b", read.getItem(1).uri);
        assertEquals("1999", read.getItem(0).year);
        assertEquals(AudioItem.TrackType.ASSET, read.getItem(1).type);
    }

    @Test
    public void loader_openTellsAMissingFileFromABrokenOne() throws Exception {
        try {
            new Playlist.PlaylistLoader().open(context, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // A lone "{" cannot be parsed as JSON.
            out.write("{".getBytes("UTF-8"));
        }
        // FileNotFoundException is a subclass of IOException, so it is caught first: a broken file
        // must raise an IOException that is not the not-found kind.
        try {
            new Playlist.PlaylistLoader().open(context, "broken.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void audioItem_survivesAParcel() {
        AudioItem item = new AudioItem("http://localhost:8000/", "Radio", "Live", AudioItem.TrackType.LIVE);
        item.artist = "Artist";
        item.year = "2001";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it must be rewound to 0 before CREATOR reads.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("Radio", copy.title);
        assertEquals("Live", copy.description);
        assertEquals("Artist", copy.artist);
        // album was never set and comes back as "", not null.
        assertEquals("", copy.album);
        assertEquals("2001", copy.year);
        assertTrue(copy.isSameAs(item));
        assertTrue(copy.type.isLiveStream());
        // A live stream is not downloadable even though its URI is HTTP.
        assertFalse(copy.isDownloadable());
    }
}
