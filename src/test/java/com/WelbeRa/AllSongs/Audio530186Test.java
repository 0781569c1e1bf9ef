package com.WelbeRa.AllSongs;

import static com.WelbeRa.AllSongs.ScreenTestSupport.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Where Audio530186 differs from the other player screens (JOBS.md section 1, column 186). */
@RunWith(RobolectricTestRunner.class)
public class Audio530186Test {

    private ScreenTestSupport s;

    @Before
    public void setUp() {
        s = new ScreenTestSupport(Audio530186.class);
    }

    @After
    public void tearDown() {
        s.close();
    }

    @Test
    public void shareTextCarriesAlbumArtistAndYear() {
        s.launchWithPlaylist(null);
        final int row = s.rowWhere(AudioItem::hasLink);
        final AudioItem item = s.playlist().getItem(row);
        item.album = "Best";
        item.artist = "Band";
        item.year = "1999";
        s.playlist().setCurrentIndex(row);
        s.option(R.id.share);
        assertEquals(s.app.getString(R.string.listening_to, item.title + " (Best, Band, 1999) " + item.uri), shared());
        // Without an album the artist leads.
        item.album = "";
        s.option(R.id.share);
        assertEquals(s.app.getString(R.string.listening_to, item.title + " (Band, 1999) " + item.uri), shared());
    }

    private String shared() {
        final Intent send = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void assetThatCannotBeOpenedShowsTitleAndDescription() {
        s.launchWithPlaylist(null);
        final int row = s.rowWhere(AudioItem::isAsset);
        final AudioItem item = s.playlist().getItem(row);
        item.uri = "missing.mp3";
        s.choose(6, row);
        final Dialog dialog = s.trackInfo();
        assertEquals(item.title, dialogText(dialog, R.id.title_text));
        assertEquals(item.description, dialogText(dialog, R.id.description_text));
        assertNull(dialogText(dialog, R.id.artist_text));
        assertNull(dialogText(dialog, R.id.album_text));
        assertNull(dialogText(dialog, R.id.year_text));
        assertNull(dialogText(dialog, R.id.shoutcast_text));
    }
}
