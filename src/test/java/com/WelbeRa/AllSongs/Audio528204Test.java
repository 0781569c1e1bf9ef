package com.WelbeRa.AllSongs;

import static com.WelbeRa.AllSongs.ScreenTestSupport.EXTRA;
import static com.WelbeRa.AllSongs.ScreenTestSupport.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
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
        Audio528204_PlaylistManager.setCurrentPlaylist(null);
        s.close();
    }

    /** The autoplay gate tests isStopped (MENDS, D1): a list that arrives after the bind plays on an idle service. */
    @Test
    public void launchTrackPlaysOnAnIdleServiceWhenTheListArrivesLater() {
        s.app.getSharedPreferences("com.WelbeRa.AllSongs.Audio528204.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistLoadStatus.LOADING.name()).commit();
        s.launch(new Intent().putExtra("AutoPlayTrack", 1));
        assertNull(s.take(s.audio.getPlayAction()));

        final Playlist.Builder builder = new Playlist.Builder(s.app);
        builder.key = "Audio528204/playlist_968728_739462_528204";
        builder.id = Audio528204.class.getName();
        Audio528204_PlaylistManager.setCurrentPlaylist(builder.addTracks(s.app, s.array("files"), s.array("titles"),
                s.array("descriptions"), s.array("types")).build());
        LocalBroadcastManager.getInstance(s.app).sendBroadcast(new Intent(
                "com.WelbeRa.AllSongs.Audio528204.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));

        assertEquals(1, s.take(s.audio.getPlayAction()).getIntExtra(EXTRA + "TRACK_INDEX", -1));
    }

    /** An asset that cannot be opened shows title and description (MENDS join of Audio528204TrackInfoFallback). */
    @Test
    public void trackInfoOfAnAssetThatCannotBeOpened() {
        s.launchWithPlaylist(null);
        final int row = s.rowWhere(AudioItem::isAsset);
        final AudioItem item = s.playlist().getItem(row);
        item.uri = "missing.mp3";
        s.choose(6, row);
        final Dialog dialog = s.trackInfo();
        assertEquals(item.title, dialogText(dialog, R.id.title_text));
        assertEquals(item.description, dialogText(dialog, R.id.description_text));
        assertNull(dialogText(dialog, R.id.artist_text));
    }

    /** The share text of a row lists album, artist and year in that order. */
    @Test
    public void shareARowWithAlbumArtistAndYear() {
        s.launchWithPlaylist(null);
        final int row = s.rowWhere(AudioItem::hasLink);
        final AudioItem item = s.playlist().getItem(row);
        item.album = "Dusk";
        item.artist = "The Tones";
        item.year = "2001";
        s.choose(4, row);
        final Intent send = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(s.app.getString(R.string.listening_to, item.title + " (Dusk, The Tones, 2001) " + item.uri),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
