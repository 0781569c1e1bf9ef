/*
 * Runs each player screen's user jobs from start to finish. A new ScreenTestSupport per test
 * launches the screen as the launcher would and captures the intents it sends, so a test can take
 * one, check its extras and then run it against the real AudioService, AudioCacheService and
 * playlist managers. Screens whose playlist can expand load and expand it through their manager;
 * the others build it straight from resources. Row context-menu choices are made by group id
 * through s.choose, and each test checks the intents, service state, views, toasts, dialogs and
 * the mode preferences that all screens share.
 */
package com.WelbeRa.AllSongs;

import static com.WelbeRa.AllSongs.ScreenTestSupport.EXTRA;
import static com.WelbeRa.AllSongs.ScreenTestSupport.PM_EXTRA;
import static com.WelbeRa.AllSongs.ScreenTestSupport.dialogText;
import static com.WelbeRa.AllSongs.ScreenTestSupport.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of JOBS.md section 1, one test each, run through each player screen as the launcher
 * starts it, with the real AudioService and AudioCacheService. Screens join by adding their class to
 * screens().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {"Audio528193"},
                {"Audio528203"},
                {"Audio528204"},
                {"Audio530186"},
                {"Audio528206"},
        });
    }

    private final String screen;
    private ScreenTestSupport s;
    private Context app;

    public ScreenJobsTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws ClassNotFoundException {
        // The screen class is found by name, so a screen listed without a matching activity fails
        // here with ClassNotFoundException.
        s = new ScreenTestSupport(Class.forName("com.WelbeRa.AllSongs." + screen).asSubclass(Activity.class));
        app = s.app;
    }

    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed.
        s.close();
    }

    private void click(int id) {
        s.activity.findViewById(id).performClick();
        ScreenTestSupport.settle();
    }

    private SharedPreferences modes() {
        // One preference file, named after AudioActivity, holds the shuffle and repeat modes for
        // every screen.
        return app.getSharedPreferences("com.WelbeRa.AllSongs.AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void opensWithItsPlaylist() {
        s.launch(null);
        if (s.expandable()) {
            final Intent load = s.take(s.pmAction("LOAD"));
            assertEquals(screen + "_playlist.json", load.getStringExtra(PM_EXTRA + "FILENAME"));
            // 86,400,000 ms is 24 × 60 × 60 × 1000, one day: the age beyond which the manager
            // reports a saved playlist as STALE.
            assertEquals(86400000L, load.getLongExtra(PM_EXTRA + "MAX_AGE_MILLISECS", 0));
            s.run(load);
            // Nothing saved yet: the manager answers NOT_LOADED and the screen asks it to expand.
            final Intent expand = s.run(s.pmAction("EXPAND"));
            // EXPAND names the screen's resource arrays by id and asks for a save, so the next
            // launch has a file to load.
            assertEquals(s.array("files"), expand.getIntExtra(PM_EXTRA + "FILES_RES_ID", 0));
            assertEquals(s.array("types"), expand.getIntExtra(PM_EXTRA + "TRACK_TYPES_RES_ID", 0));
            assertTrue(expand.getBooleanExtra(PM_EXTRA + "SAVE_AFTER_EXPANDING", false));
            s.runManager();
            assertTrue(s.playlist().size() > 0);
            // Opened again, the screen loads the saved playlist and saves it back.
            s.launch(null);
            s.run(s.pmAction("LOAD"));
            // When a load succeeds, the screen follows it with a SAVE request.
            assertNotNull(s.take(s.pmAction("SAVE")));
        } else {
            // A screen that cannot expand sends no LOAD and builds the playlist from its arrays;
            // the playlist id is the activity class name.
            assertNull(s.take(s.pmAction("LOAD")));
            final String[] titles = app.getResources().getStringArray(s.array("titles"));
            assertEquals(titles.length, s.playlist().size());
            assertEquals(titles[1], s.playlist().getItem(1).title);
            assertEquals(s.screen.getName(), s.playlist().id);
        }
        assertEquals(s.playlist().size(), s.list().getAdapter().getItemCount());
        // Opening a screen hands its playlist to AudioService, whose playlist must match it by id
        // and key.
        assertTrue(s.playlist().isSamePlaylist(s.audio.getPlaylist()));
    }

    @Test
    public void rowTapPlaysTheRow() {
        s.launchWithPlaylist(null);
        s.tapRow(1);
        // Tapping only sends the PLAY intent; the test checks its extras and then runs it.
        final Intent play = s.take(s.audio.getPlayAction());
        assertEquals(1, play.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        // The service holds the screen's own instance, so an index change on one shows on the
        // other.
        assertSame(s.playlist(), s.audio.getPlaylist());
        s.run(play);
        // The test polls until playback has started before reading the current item.
        ScreenTestSupport.waitFor(() -> s.audio.isPlaying());
        assertEquals(s.playlist().getItem(1).uri, s.audio.getCurrentItem().uri);
        // While playing, only pause is visible; play comes back once paused, as the next test
        // checks.
        assertTrue(s.shown(R.id.pause));
        assertFalse(s.shown(R.id.play));
        assertEquals(s.audio.getNowPlayingText(), s.text(R.id.track_title));
    }

    @Test
    public void playAndPauseButtons() {
        s.launchWithPlaylist(null);
        s.play(1);
        click(R.id.pause);
        s.run(s.audio.getPauseAction());
        assertTrue(s.audio.isPaused());
        assertTrue(s.shown(R.id.play));
        assertFalse(s.shown(R.id.pause));
        click(R.id.play);
        // Resuming sends PLAY again for row 1, with player type 0.
        final Intent play = s.run(s.audio.getPlayAction());
        assertEquals(1, play.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertEquals(0, play.getIntExtra(EXTRA + "PLAYER_TYPE", -1));
        assertTrue(s.audio.isPlaying());
        assertTrue(s.shown(R.id.pause));
    }

    @Test
    public void stopFromTheMenu() {
        s.launchWithPlaylist(null);
        s.play(1);
        s.option(R.id.stop);
        s.run(s.audio.getStopAction());
        assertTrue(s.audio.isStopped());
        // Stopping resets both the seek bar and the current-time label to zero.
        assertEquals(0, ((SeekBar) s.activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", s.text(R.id.time_current));
        assertTrue(s.shown(R.id.play));
    }

    @Test
    public void prevAndNextWhileTheServiceHoldsThePlaylist() {
        s.launchWithPlaylist(null);
        s.play(1);
        click(R.id.next);
        s.run(s.audio.getNextAction());
        // While the service holds the playlist it owns these moves, so the index changes only
        // after the test runs the NEXT and PREV intents.
        assertEquals(2, s.playlist().getCurrentIndex());
        click(R.id.prev);
        s.run(s.audio.getPrevAction());
        assertEquals(1, s.playlist().getCurrentIndex());
    }

    @Test
    public void prevAndNextMoveOnlyTheScreenWhileAnotherPlaylistPlays() {
        // An expandable screen has no playlist until its manager replies, so Next only shows the
        // no-playlist toast.
        if (s.expandable()) {
            // No playlist yet: the buttons only say so.
            s.launch(null);
            click(R.id.next);
            assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        }
        final Playlist other = new Playlist.Builder(app).addTracks(new String[]{"other.mp3"}, new String[]{"Other"},
                new String[]{""}, new String[]{"asset"}).build();
        // A different id means the service's playlist is not the screen's, so the screen keeps a
        // position of its own.
        other.id = "Other";
        s.audio.setPlaylist(other);
        s.launchWithPlaylist(null);
        click(R.id.next);
        click(R.id.next);
        // Two Next presses from no current track go to 0 and then to 1, and Previous returns to 0,
        // all without intents to the service.
        assertEquals(1, s.playlist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, s.playlist().getCurrentIndex());
        assertNull(s.take(s.audio.getNextAction()));
        assertNull(s.take(s.audio.getPrevAction()));
        // The service still holds the other playlist, untouched.
        assertSame(other, s.audio.getPlaylist());
        // The seek bar and times rest while not held.
        assertFalse(s.activity.findViewById(R.id.seekbar).isEnabled());
        assertEquals("0:00", s.text(R.id.time_total));
        assertEquals(app.getString(R.string.no_track), s.text(R.id.track_title));
    }

    @Test
    public void seekBarSeeksThePlayingTrack() {
        s.launchWithPlaylist(null);
        s.play(1);
        final SeekBar bar = s.activity.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        // The bar's range is the track duration in milliseconds, so progress 5000 means 5 s in.
        assertEquals(s.audio.getDuration(), bar.getMax());
        bar.setProgress(5000);
        // A programmatic setProgress reports fromUser as false, so the listener is called directly
        // with true to make the screen seek.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
        ScreenTestSupport.settle();
        assertEquals(5000, s.audio.getPosition());
        // The label is formatted by TimeFormat, here as "0:05".
        assertEquals(TimeFormat.format(5000), s.text(R.id.time_current));
    }

    @Test
    public void shuffleTogglesFromTheButtonAndTheMenu() {
        s.launchWithPlaylist(null);
        // The button toggles the playlist's mode, stores it under PLAYLIST_MODE and shows a toast
        // for the new state.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, s.playlist().shuffleMode);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, s.playlist().shuffleMode);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        final int toasts = ShadowToast.shownToastCount();
        // The options menu sets the mode in the same way but shows no toast, so the toast count
        // stays the same; the menu item is then checked.
        s.option(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, s.playlist().shuffleMode);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertTrue(s.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void repeatCyclesFromTheButtonAndTheMenu() {
        s.launchWithPlaylist(null);
        final Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        final int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        final int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
                R.drawable.ic_repeat_black_24dp};
        // Each press moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF; every mode reaches the
        // service and REPEAT_MODE with its own toast, and only ONE_TRACK uses the repeat-one icon.
        for (int i = 0; i < modes.length; ++i) {
            click(R.id.indicator_repeat);
            assertEquals(modes[i], s.audio.getRepeatMode());
            assertEquals(modes[i].name(), modes().getString("REPEAT_MODE", null));
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(((android.widget.ImageView) s.activity.findViewById(R.id.indicator_repeat))
                    .getDrawable()).getCreatedFromResId());
        }
        final int shown = ShadowToast.shownToastCount();
        // As with shuffle, choosing from the menu sets the mode without a toast.
        s.option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.audio.getRepeatMode());
        assertEquals(shown, ShadowToast.shownToastCount());
        assertTrue(s.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    private String shared() {
        // Sharing starts an ACTION_SEND activity with plain text; this reads the most recently
        // started one.
        final Intent send = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareTellsWhatPlays() {
        s.launchWithPlaylist(null);
        s.option(R.id.share);
        // With nothing playing, the text names the app.
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), shared());
        s.play(1);
        s.option(R.id.share);
        final AudioItem item = s.playlist().getItem(1);
        // Once a track plays, the text uses the now-playing text, followed by the URI when the
        // item has a link.
        assertEquals(app.getString(R.string.listening_to, s.audio.getNowPlayingText())
                + (item.hasLink() ? " " + item.uri : ""), shared());
    }

    @Test
    public void shareARow() {
        s.launchWithPlaylist(null);
        // Picks a row that has a link, so the shared text ends with its URI; group 4 of the row's
        // menu is the share choice.
        final int row = s.rowWhere(AudioItem::hasLink);
        final AudioItem item = s.playlist().getItem(row);
        s.choose(4, row);
        assertEquals(app.getString(R.string.listening_to, item.title + " " + item.uri), shared());
        // The details follow the title in parentheses, in each screen's order (JOBS.md).
        item.artist = "Band";
        item.album = "Best";
        item.year = "1999";
        s.choose(4, row);
        // Only 528193 and 528206 put the artist before the album.
        final boolean artistFirst = screen.equals("Audio528193") || screen.equals("Audio528206");
        assertEquals(app.getString(R.string.listening_to, item.title + (artistFirst ? " (Band, Best, 1999) "
                : " (Best, Band, 1999) ") + item.uri), shared());
        // Without an album the artist leads.
        item.album = "";
        s.choose(4, row);
        assertEquals(app.getString(R.string.listening_to, item.title + " (Band, 1999) " + item.uri), shared());
    }

    @Test
    public void refreshExpandsOnlyAnExpandablePlaylist() {
        s.launchWithPlaylist(null);
        final MenuItem refresh = s.optionsMenu().findItem(R.id.refresh);
        if (!s.expandable()) {
            assertNull(refresh);
            return;
        }
        s.option(R.id.refresh);
        // option() has the menu built afresh: the screen spins the item of that menu.
        final MenuItem spinning = s.menu().findItem(R.id.refresh);
        // The refresh sends EXPAND with the screen's title and description arrays, and the action
        // view stays expanded until the reply arrives.
        final Intent expand = s.take(s.pmAction("EXPAND"));
        assertEquals(s.array("titles"), expand.getIntExtra(PM_EXTRA + "TITLES_RES_ID", 0));
        assertEquals(s.array("descriptions"), expand.getIntExtra(PM_EXTRA + "DESCRIPTIONS_RES_ID", 0));
        assertTrue(spinning.isActionViewExpanded());
        s.run(expand);
        // Running EXPAND lets the manager reply, which collapses the spinning view.
        assertFalse(spinning.isActionViewExpanded());
    }

    @Test
    public void trackInfoOfALiveStream() throws Exception {
        final File mp3 = File.createTempFile("stream", ".mp3");
        Files.write(mp3.toPath(), ScreenTestSupport.asset("night.mp3"));
        // Starts an external streaming-server process on a temporary copy of the asset; its port
        // is then read from that process.
        final java.lang.Process server = ScreenTestSupport.startShoutcast(mp3);
        try {
            final int port = ScreenTestSupport.shoutcastPort(server);
            s.launchWithPlaylist(null);
            final int row = s.rowWhere(item -> item.type.isLiveStream());
            final AudioItem item = s.playlist().getItem(row);
            // Points the row at the local server, so group 6, track info, fetches the stream's
            // metadata.
            item.uri = "http://127.0.0.1:" + port + "/";
            s.choose(6, row);
            final Dialog dialog = s.trackInfo();
            final String newline = System.getProperty("line.separator");
            // The title block is the row's title, a blank line, and then the artist and title the
            // stream reports.
            assertEquals(item.title + newline + newline + "AllSongs Test Band - Night Tone", dialogText(dialog, R.id.title_text));
            final String shoutcast = dialogText(dialog, R.id.shoutcast_text);
            // The stream section starts with the online status and includes the max-listeners line
            // built from what the server reports.
            assertTrue(shoutcast, shoutcast.startsWith(app.getString(R.string.metadata_status_online)));
            assertTrue(shoutcast, shoutcast.contains(app.getString(R.string.metadata_max_listeners, 32)));
            assertEquals(item.description, dialogText(dialog, R.id.description_text));
            // A stream supplies no tag fields, so the artist view has no text.
            assertNull(dialogText(dialog, R.id.artist_text));
            // OK closes it. With the server gone a fresh screen's fetch fails: title and description only.
            ScreenTestSupport.press(dialog, DialogInterface.BUTTON_POSITIVE);
            // showingTrackInfo is read by reflection, and pressing OK must have cleared it.
            assertFalse((Boolean) s.field("showingTrackInfo"));
            server.destroy();
            // Waiting for the process to end makes sure the next fetch finds no server.
            server.waitFor();
            s.launchWithPlaylist(null);
            // The new screen has built its own playlist, so its row is pointed at the stopped
            // server again.
            s.playlist().getItem(row).uri = item.uri;
            s.choose(6, row);
            final Dialog failed = s.trackInfo();
            assertEquals(item.title, dialogText(failed, R.id.title_text));
            // When the fetch fails, only the title and the description are filled.
            assertNull(dialogText(failed, R.id.shoutcast_text));
            assertEquals(item.description, dialogText(failed, R.id.description_text));
        } finally {
            server.destroy();
            mp3.delete();
        }
    }

    @Test
    public void trackInfoOfAnAssetFile() {
        s.launchWithPlaylist(null);
        final int row = s.rowWhere(AudioItem::isAsset);
        final AudioItem item = s.playlist().getItem(row);
        // The row becomes the morning tone, so its title and the tag title agree (Audio528203 shows the row's).
        item.uri = "morning.mp3";
        item.title = "Morning Tone";
        s.choose(6, row);
        final Dialog dialog = s.trackInfo();
        // Title, artist, album and year come from the tags inside the morning asset.
        assertEquals("Morning Tone", dialogText(dialog, R.id.title_text));
        assertEquals("AllSongs Test Band", dialogText(dialog, R.id.artist_text));
        assertEquals("Test Tones", dialogText(dialog, R.id.album_text));
        assertEquals("2019", dialogText(dialog, R.id.year_text));
        assertNull(dialogText(dialog, R.id.shoutcast_text));
        assertEquals(item.description, dialogText(dialog, R.id.description_text));
    }

    /** An asset that does not open: 528193 and 528206 say so in a toast, the others show title and description. */
    @Test
    public void trackInfoOfAnAssetThatCannotBeOpened() {
        s.launchWithPlaylist(null);
        final int row = s.rowWhere(AudioItem::isAsset);
        final AudioItem item = s.playlist().getItem(row);
        // No asset has this name, so opening it fails.
        item.uri = "missing.mp3";
        s.choose(6, row);
        if (screen.equals("Audio528193")) {
            assertEquals(app.getString(R.string.error_getting_asset_track_info, item.title), ShadowToast.getTextOfLatestToast());
        } else if (screen.equals("Audio528206")) {
            assertEquals(app.getString(R.string.local_file_not_found), ShadowToast.getTextOfLatestToast());
        } else {
            final Dialog dialog = s.trackInfo();
            assertEquals(item.title, dialogText(dialog, R.id.title_text));
            assertEquals(item.description, dialogText(dialog, R.id.description_text));
            assertNull(dialogText(dialog, R.id.artist_text));
            assertNull(dialogText(dialog, R.id.album_text));
            assertNull(dialogText(dialog, R.id.year_text));
            assertNull(dialogText(dialog, R.id.shoutcast_text));
            return;
        }
        // The screens that show a toast never open the dialog, so the flag stays false.
        assertFalse((Boolean) s.field("showingTrackInfo"));
    }

    @Test
    public void trackInfoOfARemoteFile() throws Exception {
        // serve publishes the asset's bytes over HTTP, and the row's URI is set to their URL, so
        // the tags are read over the network.
        final HttpServer server = ScreenTestSupport.serve(ScreenTestSupport.asset("night.mp3"));
        try {
            s.launchWithPlaylist(null);
            final int row = s.rowWhere(item -> !item.isAsset() && !item.type.isLiveStream());
            final AudioItem item = s.playlist().getItem(row);
            item.uri = ScreenTestSupport.url(server, "night.mp3");
            s.choose(6, row);
            final Dialog dialog = s.trackInfo();
            // These tags differ from the asset's, which shows they came from the served file.
            assertEquals("Night Tone", dialogText(dialog, R.id.title_text));
            assertEquals("AllSongs Test Band", dialogText(dialog, R.id.artist_text));
            assertEquals("Remote Tones", dialogText(dialog, R.id.album_text));
            assertEquals("2021", dialogText(dialog, R.id.year_text));
            assertEquals(item.description, dialogText(dialog, R.id.description_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void progressDialogWithoutAPendingItemCloses() {
        s.launchWithPlaylist(null);
        // With no item waiting for info, the screen closes progress dialog 3 and shows a toast
        // instead.
        s.activity.showDialog(3);
        ScreenTestSupport.settle();
        assertNull(shadowOf(s.activity).getDialogById(3));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    private void canWriteSettings(boolean allowed) {
        final AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // WRITE_SETTINGS is granted through an app op, so its mode decides whether the screen
        // sends the user to system settings.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Takes the SetRingtoneService start intent and checks its RingtoneManager type: 1 for
     * ringtone, 2 for notification, 4 for alarm.
     */
    private Intent ringtoneRequest(int type) {
        final Intent set = s.takeFor("com.WelbeRa.AllSongs.SetRingtoneService");
        assertNotNull(set);
        assertEquals(type, set.getIntExtra("com.WelbeRa.AllSongs.SetRingtoneService.RINGTONE_TYPE", 0));
        return set;
    }

    @Test
    public void setsRingtoneNotificationAndAlarmAfterThePermissionSteps() {
        // Storage must be mounted for any sound to be set; refusesSoundsItCannotSet shows the
        // toast when it is removed.
        ShadowEnvironment.setExternalStorageState("mounted");
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        s.launchWithPlaylist(null);
        final int row = s.rowWhere(item -> !item.type.isLiveStream());
        final ShadowActivity screen = shadowOf(s.activity);

        // Without WRITE_SETTINGS the user confirms, then the system settings screen opens for request 50.
        canWriteSettings(false);
        // Group 1 asks for the ringtone; because WRITE_SETTINGS is missing, a confirmation dialog
        // comes first.
        s.choose(1, row);
        assertEquals(app.getString(R.string.write_settings_permission_request), s.message(latestDialog()));
        ScreenTestSupport.press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        final ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.WelbeRa.AllSongs", settings.intent.getDataString());
        assertEquals(50, settings.requestCode);

        // Granted there; storage is not granted yet, so the system is asked with request code 1.
        canWriteSettings(true);
        // Feeding the result back for request 50 resumes the job, which then checks the storage
        // permission.
        screen.receiveResult(settings.intent, Activity.RESULT_OK, null);
        final ShadowActivity.PermissionsRequest storage = screen.getLastRequestedPermission();
        assertEquals(1, storage.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting storage and answering request 1 completes the job: the service gets the row's
        // item, the playlist folder and type 1.
        s.answerPermissions(1, storage.requestedPermissions, PackageManager.PERMISSION_GRANTED);
        final Intent ringtone = ringtoneRequest(1);
        final AudioItem item = ringtone.getParcelableExtra("com.WelbeRa.AllSongs.SetRingtoneService.AUDIO_ITEM");
        assertEquals(s.playlist().getItem(row).uri, item.uri);
        assertEquals(s.playlist().folder, ringtone.getStringExtra("com.WelbeRa.AllSongs.SetRingtoneService.AUDIO_FOLDER"));

        // With both permissions the notification sound goes straight to the service.
        s.choose(2, row);
        // Group 2 is the notification sound, type 2, and needs no dialog because both permissions
        // are in place.
        ringtoneRequest(2);

        // Storage withdrawn and a rationale due: the user is told first, then asked with code 3.
        shadowOf(s.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Group 3 is the alarm, type 4, reached only after the rationale dialog and request 3.
        s.choose(3, row);
        assertEquals(app.getString(R.string.file_save_permission_request), s.message(latestDialog()));
        ScreenTestSupport.press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, screen.getLastRequestedPermission().requestCode);
        shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reuses the permission array from the first request, which holds WRITE_EXTERNAL_STORAGE.
        s.answerPermissions(3, storage.requestedPermissions, PackageManager.PERMISSION_GRANTED);
        ringtoneRequest(4);
    }

    @Test
    public void refusesSoundsItCannotSet() {
        ShadowEnvironment.setExternalStorageState("mounted");
        shadowOf(s.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        s.launchWithPlaylist(null);
        final int live = s.rowWhere(item -> item.type.isLiveStream());
        // A live stream cannot become a notification sound, so the screen shows a toast and sends
        // nothing.
        s.choose(2, live);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState("removed");
        // With storage removed, row 0 is refused as an alarm.
        s.choose(3, 0);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // Neither refusal sent anything to SetRingtoneService.
        assertNull(s.takeFor("com.WelbeRa.AllSongs.SetRingtoneService"));
    }

    @Test
    public void downloadsQueuesCancelsAndDeletesThroughTheCache() throws Exception {
        final HttpServer server = ScreenTestSupport.serve(ScreenTestSupport.asset("night.mp3"));
        try {
            s.launchWithPlaylist(null);
            final int row = s.rowWhere(item -> item.isDownloadable() && !item.type.isLiveStream());
            final AudioItem item = s.playlist().getItem(row);
            item.uri = ScreenTestSupport.url(server, "night.mp3");

            // Download and play: the downloader gets the autoplay intent for this row of this playlist.
            s.choose(11, row);
            // Group 11 downloads the file and then plays it.
            final Intent download = s.takeFor(FileDownloader.class);
            assertEquals(item.uri, download.getStringExtra(EXTRA + "FROM_URI"));
            assertTrue(download.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            final PendingIntent autoplay = download.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            // The autoplay PendingIntent wraps a PLAY intent carrying the row, playlist id,
            // manager prefix and title, plus a nested PendingIntent for the manager's LOAD.
            final Intent play = shadowOf(autoplay).getSavedIntent();
            assertEquals("com.WelbeRa.AllSongs.audio.action.PLAY", play.getAction());
            assertEquals(row, play.getIntExtra(EXTRA + "TRACK_INDEX", -1));
            assertEquals(s.playlist().id, play.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals("com.WelbeRa.AllSongs." + screen + ".PlaylistManager.",
                    play.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"));
            assertEquals(item.title, play.getStringExtra(EXTRA + "TITLE"));
            final PendingIntent load = play.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            assertEquals(s.pmAction("LOAD"), shadowOf(load).getSavedIntent().getAction());
            // The cache marks the item QUEUED as soon as the download is requested.
            assertEquals(CacheItem.CacheState.QUEUED, s.cache.getCacheItem(item.uri).state);

            // Cancel while queued.
            s.choose(13, row);
            // Group 13 cancels; the test checks only the CANCEL intent to the downloader and then
            // runs the original download anyway.
            final Intent cancel = s.take("com.WelbeRa.AllSongs.FileDownloader.action.CANCEL");
            assertEquals(item.uri, cancel.getStringExtra(EXTRA + "FROM_URI"));

            // The real downloader fetches it from the test's server; the cache then sends the autoplay.
            s.run(download);
            // The test polls until the cache lists the file.
            ScreenTestSupport.waitFor(() -> s.cache.isInCache(item.uri));
            final File file = new File(s.cache.getCachePath(item.uri));
            assertTrue(file.exists());
            // Once the file is cached, the cache sends the autoplay PLAY for the same row.
            assertEquals(row, s.take("com.WelbeRa.AllSongs.audio.action.PLAY").getIntExtra(EXTRA + "TRACK_INDEX", -1));

            // Delete from cache.
            s.choose(19, row);
            // Group 19 deletes the cached file, and the item returns to READY.
            ScreenTestSupport.waitFor(() -> !file.exists());
            assertFalse(s.cache.isInCache(item.uri));
            assertEquals(CacheItem.CacheState.READY, s.cache.getCacheItem(item.uri).state);

            // Queue it again, without autoplay.
            s.choose(12, row);
            // Group 12 queues the download with AUTOPLAY false.
            final Intent queued = s.takeFor(FileDownloader.class);
            assertEquals(item.uri, queued.getStringExtra(EXTRA + "FROM_URI"));
            assertFalse(queued.getBooleanExtra(EXTRA + "AUTOPLAY", true));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cacheRequestsGoOutAsIntentsWhileTheCacheIsUnbound() {
        // While the cache service cannot be bound, the screen sends ACTION_DOWNLOAD intents with
        // the same extras instead.
        shadowOf(s.app).declareActionUnbindable(AudioCacheService.ACTION_START);
        s.launchWithPlaylist(null);
        final int row = s.rowWhere(item -> item.isDownloadable() && !item.type.isLiveStream());
        final String uri = s.playlist().getItem(row).uri;
        s.choose(11, row);
        final Intent download = s.take(AudioCacheService.ACTION_DOWNLOAD);
        assertEquals(uri, download.getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(download.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertNotNull(download.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        s.choose(12, row);
        assertFalse(s.take(AudioCacheService.ACTION_DOWNLOAD).getBooleanExtra(EXTRA + "AUTOPLAY", true));
    }

    @Test
    public void clearsProgressOfARow() {
        s.launchWithPlaylist(null);
        s.play(1);
        // Progress is keyed by getItemKey, not by the URI.
        final String key = s.playlist().getItemKey(1);
        s.audio.seekTo(5000);
        s.cache.setItemProgress(key, 5000);
        // Group 18 on the playing row resets both the player position and the stored progress.
        s.choose(18, 1);
        assertEquals(0, s.audio.getPosition());
        assertEquals(0, s.cache.getCacheItem(key).progress);
        s.cache.setItemProgress(s.playlist().getItemKey(0), 7000);
        // On a row that is not playing, group 18 clears only the stored progress.
        s.choose(18, 0);
        assertEquals(0, s.cache.getCacheItem(s.playlist().getItemKey(0)).progress);
    }

    @Test
    public void playPauseAndStopARow() {
        s.launchWithPlaylist(null);
        // Group 14 plays the row, 16 pauses it and 17 stops it, each sent as the matching service
        // action.
        s.choose(14, 1);
        assertEquals(1, s.run(s.audio.getPlayAction()).getIntExtra(EXTRA + "TRACK_INDEX", -1));
        ScreenTestSupport.waitFor(() -> s.audio.isPlaying());
        s.restart();
        s.choose(16, 1);
        s.run(s.audio.getPauseAction());
        assertTrue(s.audio.isPaused());
        s.restart();
        s.choose(17, 1);
        s.run(s.audio.getStopAction());
        assertTrue(s.audio.isStopped());
    }

    /** The groups the row's menu offers among 14 to 18, e.g. "[16, 17]". */
    private String playbackGroups(int row) {
        // Groups 14 to 18 are the playback choices; the cache choices are 11 to 13 and 19.
        final List<Integer> groups = new java.util.ArrayList<>();
        for (int group = 14; group <= 18; ++group) {
            if (ScreenTestSupport.find(s.rowMenu(row), group) != null)
                groups.add(group);
        }
        return groups.toString();
    }

    @Test
    public void rowMenuFollowsThePlayerAndItsProgress() {
        s.launchWithPlaylist(null);
        s.play(1);
        // Just after play, the menu offers 16 and 17; 18 appears once the looper has run three
        // seconds of playback.
        assertEquals("[16, 17]", playbackGroups(1));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals("[16, 17, 18]", playbackGroups(1));
        s.choose(16, 1);
        s.run(s.audio.getPauseAction());
        // When paused, group 15 takes the place of 16.
        assertEquals("[15, 17, 18]", playbackGroups(1));
        s.choose(18, 1);
        // Clearing rewinds the paused player to under a second and zeroes both resumePosition and
        // the cache progress.
        assertTrue(s.audio.getPosition() < 1000);
        assertEquals(0, s.audio.resumePosition);
        assertEquals(0, s.cache.getCacheItem(s.playlist().getItemKey(1)).progress);
        s.choose(17, 1);
        s.run(s.audio.getStopAction());
        // When stopped, only group 14 remains.
        assertEquals("[14]", playbackGroups(1));
    }

    @Test
    public void autoPlaysTheLaunchTrackOnce() {
        // The launch extra "AutoPlayTrack" names the row to play on opening.
        s.launchWithPlaylist(new Intent().putExtra("AutoPlayTrack", 2));
        final Intent play = s.take(s.audio.getPlayAction());
        assertEquals(2, play.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        s.run(play);
        ScreenTestSupport.waitFor(() -> s.audio.isPlaying());
        s.restart();
        // A restart must not play that track again.
        assertNull(s.take(s.audio.getPlayAction()));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        s.launchWithPlaylist(null);
        s.play(1);
        s.option(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
