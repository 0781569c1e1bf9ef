package com.WelbeRa.AllSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Where Audio528204 differs from the other screens (JOBS.md §1, column 204). */
@RunWith(RobolectricTestRunner.class)
public class Audio528204Test {

    private Application app;
    private AudioService audioService;
    private ActivityController<Audio528204> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        audioService = Robolectric.setupService(AudioService.class);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.WelbeRa.AllSongs.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        AudioCacheService cacheService = Robolectric.setupService(AudioCacheService.class);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        Audio528204_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    private Audio528204 launch(Intent intent) {
        controller = Robolectric.buildActivity(Audio528204.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static AudioItem row(Audio528204 activity, int row) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        return ((PlaylistAdapter) recycler.getAdapter()).getItem(row);
    }

    private static void selectRowAction(Audio528204 activity, int group, int row) {
        activity.onContextItemSelected(new RoboMenu(activity).add(group, row, 0, "action"));
        ShadowLooper.idleMainLooper();
    }

    /** The gate tests isStopped (MENDS, D1): an idle service plays the launch's AutoPlayTrack. */
    @Test
    public void autoPlayTrackStartsOnAnIdleServiceWhenTheListArrives() {
        app.getSharedPreferences("com.WelbeRa.AllSongs.Audio528204.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistLoadStatus.LOADING.name()).commit();
        Audio528204 activity = launch(new Intent(app, Audio528204.class).putExtra("AutoPlayTrack", 1));
        shadowOf(app).clearStartedServices();

        Playlist.Builder builder = new Playlist.Builder(activity);
        builder.key = "Audio528204/playlist_968728_739462_528204";
        builder.addTracks(activity, R.array.Audio528204_track_files, R.array.Audio528204_track_titles,
                R.array.Audio528204_track_descriptions, R.array.Audio528204_track_types);
        builder.id = Audio528204.class.getName();
        Audio528204_PlaylistManager.setCurrentPlaylist(builder.build());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.WelbeRa.AllSongs.Audio528204.PlaylistManager.broadcast.PLAYLIST_LOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT));
        ShadowLooper.idleMainLooper();

        Intent play = shadowOf(app).getNextStartedService();
        assertNotNull(play);
        assertEquals("com.WelbeRa.AllSongs.audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra("com.WelbeRa.AllSongs.extra.TRACK_INDEX", -1));
    }

    /** An asset that cannot be opened shows dialog 2 with title and description (MENDS join). */
    @Test
    public void assetThatCannotBeOpenedShowsTitleAndDescription() {
        Audio528204 activity = launch(new Intent(app, Audio528204.class));
        row(activity, 0).uri = "missing.mp3";

        selectRowAction(activity, 6, 0);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Morning Tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short tone from the app's assets",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    /** A row's share text lists album before artist. */
    @Test
    public void rowShareTextPutsAlbumBeforeArtist() {
        Audio528204 activity = launch(new Intent(app, Audio528204.class));
        AudioItem item = row(activity, 1);
        item.album = "Dusk";
        item.artist = "The Tones";
        item.year = "2001";

        selectRowAction(activity, 4, 1);

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Evening Tone (web) (Dusk, The Tones, 2001) http://localhost:8080/evening.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
