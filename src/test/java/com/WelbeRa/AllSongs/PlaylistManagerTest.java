/*
 * Runs each of the six playlist manager services through its LOAD, EXPAND, SAVE and CANCEL
 * requests and checks three results: the local broadcasts it sends, the status it stores in shared
 * preferences and the static playlist it holds. Robolectric builds each manager, and the test
 * calls its onHandleIntent by reflection on the test thread, then idles the main looper so
 * LocalBroadcastManager delivers. The static playlist is read and written through a reflective
 * accessor whose name differs per manager, and setUp clears it because it outlives every test.
 * Saved playlists are written with Playlist.PlaylistLoader and then rewritten with a chosen
 * timestamp to make them fresh or stale.
 */
package com.WelbeRa.AllSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The LOAD, EXPAND, SAVE and CANCEL jobs of the six playlist managers, through the managers themselves. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Each row gives the screen number that builds every action, file and preference name, the
     * manager class, and the suffix of its static get/set pair; only Audio528193 uses
     * LoadedPlaylist.
     */
    @Parameters(name = "Audio{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                {"528193", Audio528193_PlaylistManager.class, "LoadedPlaylist"},
                {"528203", Audio528203_PlaylistManager.class, "CurrentPlaylist"},
                {"528204", Audio528204_PlaylistManager.class, "CurrentPlaylist"},
                {"528206", Audio528206_PlaylistManager.class, "CurrentPlaylist"},
                {"529798", Audio529798_PlaylistManager.class, "CurrentPlaylist"},
                {"530186", Audio530186_PlaylistManager.class, "CurrentPlaylist"},
        });
    }

    /**
     * Prefix of every request and reply extra; all managers share it, unlike the per-screen action
     * prefix.
     */
    private static final String EXTRA = "com.WelbeRa.AllSongs.PlaylistManager.extra.";

    private final String n;
    private final Class<? extends Service> managerClass;
    private final String playlistAccessor;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Not final, because loadMissingFile swaps it for a name that has no file before sending LOAD.
     */
    private String filename;

    public PlaylistManagerTest(String n, Class<? extends Service> managerClass, String playlistAccessor) {
        this.n = n;
        this.managerClass = managerClass;
        this.playlistAccessor = playlistAccessor;
    }

    @Before
    public void setUp() throws Exception {
        filename = "Audio" + n + "_playlist.json";
        // The playlist is static in the manager, so whatever the previous test left would
        // otherwise be seen here.
        setPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // One action is registered per expected reply; a reply outside these five would not be
        // recorded, so broadcastNames would leave it out.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix() + "broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private String prefix() {
        // For n = 528203 this gives "com.WelbeRa.AllSongs.Audio528203.PlaylistManager.", which is
        // followed by "action." for requests and "broadcast." for replies.
        return "com.WelbeRa.AllSongs.Audio" + n + ".PlaylistManager.";
    }

    private void setPlaylist(Playlist p) throws Exception {
        // The accessor is looked up as a declared static method, so it is made accessible and
        // invoked with a null receiver.
        Method m = managerClass.getDeclaredMethod("set" + playlistAccessor, Playlist.class);
        m.setAccessible(true);
        m.invoke(null, p);
    }

    private Playlist getPlaylist() throws Exception {
        Method m = managerClass.getDeclaredMethod("get" + playlistAccessor);
        m.setAccessible(true);
        return (Playlist) m.invoke(null);
    }

    private Intent request(String action) {
        // The explicit component addresses this manager class, and the intent also carries the
        // per-screen action.
        Intent intent = new Intent(prefix() + "action." + action, null, context, managerClass);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /** Runs one request on a new manager, as its worker thread would, and delivers the broadcasts. */
    private void handle(Service manager, Intent intent) throws Exception {
        Method m = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(manager, intent);
        // The manager's replies go through the main looper; without idling it, broadcasts would
        // still be empty when the asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void handle(Intent intent) throws Exception {
        handle(Robolectric.buildService(managerClass).create().get(), intent);
    }

    private String storedStatus() {
        // The preference file is named after the prefix without its trailing dot, for example
        // "com.WelbeRa.AllSongs.Audio528203.PlaylistManager".
        return context.getSharedPreferences(prefix().substring(0, prefix().length() - 1), Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }

    /**
     * Strips the prefix plus "broadcast." from each recorded action, so the replies read as short
     * names such as PLAYLIST_LOADED.
     */
    private List<String> broadcastNames() {
        List<String> names = new ArrayList<>();
        for (Intent b : broadcasts)
            names.add(b.getAction().substring((prefix() + "broadcast.").length()));
        return names;
    }

    /** The screen's playlist as its builder makes it. */
    private Playlist screenPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(context);
        // The key and id follow the screen's own naming, so isSamePlaylist can match what a
        // manager loads or expands against this playlist.
        builder.key = "Audio" + n + "/playlist_968728_739462_" + n;
        builder.id = "com.WelbeRa.AllSongs.Audio" + n;
        return builder.addTracks(new String[] {"morning.mp3"}, new String[] {"Morning"}, new String[] {"d"},
                new String[] {"asset"}).build();
    }

    /**
     * Saves the screen playlist, then rewrites only the JSON timestamp to now minus age, so the
     * file looks as old as the test needs; an age of 0 makes it as fresh as possible.
     */
    private void writeSavedPlaylist(long age) throws Exception {
        new Playlist.PlaylistLoader(screenPlaylist()).save(context, filename);
        File file = context.getFileStreamPath(filename);
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        json.put("timestamp", System.currentTimeMillis() - age);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    @Test
    public void loadFresh_handsOverThePlaylistAndBroadcastsLoaded() throws Exception {
        // One hour old is well inside the one-day limit, so the load counts as FRESH.
        writeSavedPlaylist(60 * 60 * 1000L);

        handle(request("LOAD"));

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcastNames());
        assertEquals(filename, broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("com.WelbeRa.AllSongs.Audio" + n, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("FRESH", storedStatus());
        assertTrue(getPlaylist().isSamePlaylist(screenPlaylist()));
        assertEquals("morning.mp3", getPlaylist().getItem(0).uri);
    }

    @Test
    public void loadStale_isNotLoaded() throws Exception {
        writeSavedPlaylist(2 * 24 * 60 * 60 * 1000L);   // older than the default day

        handle(request("LOAD"));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), broadcastNames());
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("STALE", storedStatus());
        // A stale file must not replace the static playlist that setUp cleared.
        assertNull(getPlaylist());
    }

    @Test
    public void loadMissingFile_isNotFound() throws Exception {
        // No file is written under this name, so opening it fails as not found rather than as a
        // parse error.
        filename = "Audio" + n + "_missing.json";

        handle(request("LOAD"));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), broadcastNames());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", storedStatus());
    }

    @Test
    public void expandWithSaveAfter_expandsTheScreenArraysAndSavesThem() throws Exception {
        Playlist.Builder seed = new Playlist.Builder(context);
        seed.key = "Audio" + n + "/playlist_968728_739462_" + n;
        seed.id = "com.WelbeRa.AllSongs.Audio" + n;
        Playlist unexpanded = seed.build();
        setPlaylist(unexpanded);
        // The service plays the unexpanded playlist and takes the expanded one over.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // The service holds the unexpanded instance, which lets the test check later that the
        // manager hands it the expanded one.
        service.setPlaylist(unexpanded);
        Intent expand = request("EXPAND");
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // For "TRACK_TYPES", the lower-cased "track_types" loses "track_", giving
            // "Audio<n>_track_types"; for "FILES" it gives "Audio<n>_track_files".
            String res = "Audio" + n + "_track_" + array.toLowerCase().replace("track_", "");
            expand.putExtra(EXTRA + array + "_RES_ID", context.getResources().getIdentifier(res, "array", context.getPackageName()));
        }
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        handle(expand);

        // With SAVE_AFTER_EXPANDING set, one request yields both replies in this order and leaves
        // SAVED as the last stored status.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcastNames());
        assertEquals(seed.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("SAVED", storedStatus());
        Playlist expanded = getPlaylist();
        assertTrue(expanded.isSamePlaylist(seed.build()));
        String[] files = context.getResources().getStringArray(
                context.getResources().getIdentifier("Audio" + n + "_track_files", "array", context.getPackageName()));
        // Audio528203 holds the M3U entry, which becomes its two tracks.
        assertEquals(files.length + ("528203".equals(n) ? 1 : 0), expanded.size());
        // Reads the file back to show that the save wrote every expanded track.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, filename);
        assertEquals(expanded.size(), loader.read(context).size());
        assertSame(expanded, service.getPlaylist());
        service.onDestroy();
    }

    @Test
    public void save_writesTheCurrentPlaylist_orReportsAnError() throws Exception {
        setPlaylist(screenPlaylist());

        // The second half reuses the same file name while no playlist is held, and that must end
        // as ERROR_SAVING.
        handle(request("SAVE"));

        assertEquals(Arrays.asList("PLAYLIST_SAVED"), broadcastNames());
        assertEquals(filename, broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("SAVED", storedStatus());
        assertTrue(context.getFileStreamPath(filename).exists());

        broadcasts.clear();
        setPlaylist(null);
        handle(request("SAVE"));

        assertEquals(Arrays.asList("ERROR"), broadcastNames());
        assertEquals("ERROR_SAVING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_SAVING", storedStatus());
    }

    @Test
    public void cancel_makesTheNextLoadAndExpandOfThatManagerEndCancelled() throws Exception {
        writeSavedPlaylist(0L);
        // startCommand delivers CANCEL to this one instance; the later requests reuse it through
        // handle(manager, ...), which is how the cancel reaches them.
        Service manager = Robolectric.buildService(managerClass, request("CANCEL")).create().startCommand(0, 1).get();

        handle(manager, request("LOAD"));

        assertEquals(Arrays.asList("ERROR"), broadcastNames());
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_LOADING", storedStatus());
        // The fresh file written above would otherwise load, so a null playlist shows that the
        // load stopped.
        assertNull(getPlaylist());

        broadcasts.clear();
        // A playlist is held again before EXPAND, and the reply must still be CANCELLED_EXPANDING,
        // so the cancel lasts beyond the first request.
        setPlaylist(screenPlaylist());
        handle(manager, request("EXPAND"));

        assertEquals(Arrays.asList("ERROR"), broadcastNames());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", storedStatus());
    }
}
