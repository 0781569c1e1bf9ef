package com.WelbeRa.AllSongs;

import static com.WelbeRa.AllSongs.ScreenTestSupport.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Where Audio528203 differs from the other screens (JOBS.md section 1, column 203); the rest is in ScreenJobsTest. */
@RunWith(RobolectricTestRunner.class)
public class Audio528203Test {

    private final ScreenTestSupport s = new ScreenTestSupport(Audio528203.class);

    @After
    public void tearDown() {
        s.close();
    }

    @Test
    public void assetThatWillNotOpenShowsTitleAndDescription() throws Exception {
        // A saved playlist under a day old, whose asset is not shipped: the screen loads it as it is.
        final Playlist saved = new Playlist.Builder(Audio528203.class.getName(),
                "Audio528203/playlist_968728_739462_528203").addTracks(new String[] {"gone.mp3"},
                new String[] {"Gone Tone"}, new String[] {"Not in the assets"}, new String[] {"asset"}).build();
        new Playlist.PlaylistLoader(saved).save(s.app, "Audio528203_playlist.json");
        s.launchWithPlaylist(null);

        s.choose(6, 0);

        final Dialog dialog = s.trackInfo();
        assertEquals("Gone Tone", dialogText(dialog, R.id.title_text));
        assertNull(dialogText(dialog, R.id.artist_text));
        assertEquals("Not in the assets", dialogText(dialog, R.id.description_text));
    }
}
