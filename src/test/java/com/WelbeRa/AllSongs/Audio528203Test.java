package com.WelbeRa.AllSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

/** The track-info paths where Audio528203 differs from the other screens (JOBS.md §1, column 203). */
@RunWith(RobolectricTestRunner.class)
public class Audio528203Test {

    private final Application app = RuntimeEnvironment.getApplication();

    private Audio528203 start() {
        ShadowApplication shadowApp = shadowOf(app);
        AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.WelbeRa.AllSongs.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
        ActivityController<Audio528203> controller = Robolectric.buildActivity(Audio528203.class).setup();
        runManager();
        return controller.get();
    }

    /** Runs the playlist manager on the requests the screen sent, and on those its answers lead to. */
    private void runManager() {
        Intent request;
        while ((request = shadowOf(app).getNextStartedService()) != null) {
            if (Audio528203_PlaylistManager.class.getName().equals(request.getComponent().getClassName())) {
                Robolectric.buildIntentService(Audio528203_PlaylistManager.class, request).create().handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void openTrackInfo(Audio528203 activity, int row) throws Exception {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        shadowOf(Looper.getMainLooper()).idle();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        recycler.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        MenuItem trackInfo = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                trackInfo = menu.getItem(i);
            }
        }
        activity.onContextItemSelected(trackInfo);
        shadowOf(Looper.getMainLooper()).idle();
        if (activity.currentTask != null) {
            activity.currentTask.get(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String section(Dialog dialog, int textId) {
        TextView text = dialog.findViewById(textId);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void assetTrackInfoShowsItsTags() throws Exception {
        Audio528203 activity = start();

        openTrackInfo(activity, 0);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Evening Tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("AllSongs Test Band", section(dialog, R.id.artist_text));
        assertEquals("Test Tones", section(dialog, R.id.album_text));
        assertEquals("2020", section(dialog, R.id.year_text));
        assertEquals("A short tone from the app's assets", section(dialog, R.id.description_text));
    }

    @Test
    public void assetThatWillNotOpenShowsTitleAndDescription() throws Exception {
        // A saved playlist, under a day old, whose only asset is not shipped.
        Playlist.Builder builder = new Playlist.Builder(Audio528203.class.getName(),
                "Audio528203/playlist_968728_739462_528203");
        Playlist saved = builder.addTracks(new String[] {"gone.mp3"}, new String[] {"Gone Tone"},
                new String[] {"Not in the assets"}, new String[] {"asset"}).build();
        new Playlist.PlaylistLoader(saved).save(app, "Audio528203_playlist.json");
        Audio528203 activity = start();

        openTrackInfo(activity, 0);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Gone Tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertNull(section(dialog, R.id.artist_text));
        assertEquals("Not in the assets", section(dialog, R.id.description_text));
        assertNull(activity.pendingItem);
    }

    @Test
    public void refreshExpandsThePlaylistWithTheSpinnerShowing() {
        Audio528203 activity = start();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertEquals(5, recycler.getAdapter().getItemCount());
        MenuItem refresh = toolbar(activity.getWindow().getDecorView()).getMenu().findItem(R.id.refresh);

        activity.onOptionsItemSelected(refresh);

        assertTrue(refresh.isActionViewExpanded());
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals("com.WelbeRa.AllSongs.Audio528203.PlaylistManager.action.EXPAND", expand.getAction());
        assertEquals(R.array.Audio528203_track_files,
                expand.getIntExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.FILES_RES_ID", 0));
        assertTrue(expand.getBooleanExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        runManager();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(5, recycler.getAdapter().getItemCount());
    }

    private static Toolbar toolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
