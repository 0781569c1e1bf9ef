/*
 * Checks that Audio528204 autoplays the launch track once its playlist arrives after the screen
 * and its service are set up.
 */
package com.WelbeRa.AllSongs;

import static com.WelbeRa.AllSongs.ScreenTestSupport.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Where Audio528204 differs from the other screens (JOBS.md section 1, column 204). */
@RunWith(RobolectricTestRunner.class)
public class Audio528204Test {

    private ScreenTestSupport s;

    @Before
    public void setUp() {
        s = new ScreenTestSupport(Audio528204.class);
    }

    @After
    public void tearDown() {
        // The current playlist is static; clearing it keeps this test's list from reaching later
        // tests.
        Audio528204_PlaylistManager.setCurrentPlaylist(null);
        s.close();
    }

    /** The autoplay gate tests isStopped (MENDS, D1): a list that arrives after the bind plays on an idle service. */
    @Test
    public void launchTrackPlaysOnAnIdleServiceWhenTheListArrivesLater() {
        // With the manager's status stored as LOADING, launching with AutoPlayTrack 1 sends no
        // play request yet.
        s.app.getSharedPreferences("com.WelbeRa.AllSongs.Audio528204.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistLoadStatus.LOADING.name()).commit();
        s.launch(new Intent().putExtra("AutoPlayTrack", 1));
        assertNull(s.take(s.audio.getPlayAction()));

        final Playlist.Builder builder = new Playlist.Builder(s.app);
        builder.key = "Audio528204/playlist_968728_739462_528204";
        builder.id = Audio528204.class.getName();
        // The list is put in place directly rather than through the manager, and a PLAYLIST_LOADED
        // broadcast then announces it.
        Audio528204_PlaylistManager.setCurrentPlaylist(builder.addTracks(s.app, s.array("files"), s.array("titles"),
                s.array("descriptions"), s.array("types")).build());
        LocalBroadcastManager.getInstance(s.app).sendBroadcast(new Intent(
                "com.WelbeRa.AllSongs.Audio528204.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));

        // The play request that follows carries TRACK_INDEX 1, the value of the launch extra.
        assertEquals(1, s.take(s.audio.getPlayAction()).getIntExtra(EXTRA + "TRACK_INDEX", -1));
    }
}
