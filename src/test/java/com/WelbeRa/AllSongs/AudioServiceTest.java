/*
 * Tests AudioService playback on Robolectric's fake MediaPlayer. Each test installs a playlist
 * built from app resource arrays and sends commands by calling onStartCommand directly, then
 * idling the main looper. It then checks the order of state and error broadcasts, position
 * broadcasts, the current item and the playback state. The media info provider makes every source
 * last 10 s and fails the live stream 2 s in, so advancing the main looper clock drives track
 * ends, position updates and errors. Further tests cover loading a playlist through its manager
 * service, adopting a reloaded copy, and playing a cached file instead of streaming.
 */
package com.WelbeRa.AllSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix of every intent extra the service reads or sends.
     */
    private static final String EXTRA = "com.WelbeRa.AllSongs.extra.";
    /**
     * The only source the default provider fails; track index 2 of the playlist is expected to be
     * this URL.
     */
    private static final String LIVE = "http://localhost:8000/";

    private final Application app = RuntimeEnvironment.getApplication();
    /** STATE_CHANGED states, and ERROR messages as "ERROR:" + message, in order. */
    private final List<String> events = new ArrayList<>();
    /**
     * SEEK_POSITION of each POSITION_CHANGED broadcast, or -1 if the extra is missing.
     */
    private final List<Integer> positions = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // Every track lasts 10 s, except that the live stream fails 2 s into playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // 10000 ms duration and no preparation delay, so preparing completes on the next idle.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
            if (source.equals(DataSource.toDataSource(LIVE)))
                info.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        IntentFilter filter = new IntentFilter("com.WelbeRa.AllSongs.broadcast.STATE_CHANGED");
        filter.addAction("com.WelbeRa.AllSongs.broadcast.POSITION_CHANGED");
        filter.addAction("com.WelbeRa.AllSongs.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().endsWith("STATE_CHANGED"))
                    events.add(intent.getStringExtra(EXTRA + "STATE"));
                else if (intent.getAction().endsWith("ERROR"))
                    events.add("ERROR:" + intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
                else
                    positions.add(intent.getIntExtra(EXTRA + "SEEK_POSITION", -1));
            }
        }, filter);
        // Created but never started; commands reach it only through command().
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /** The playlist of screen 528193 as it builds it: morning.mp3 (asset), a remote file, the live stream, untagged.mp3 (asset). */
    private Playlist playlist() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.key = "Audio528193/playlist_968728_739462_528193";
        builder.id = "com.WelbeRa.AllSongs.Audio528193";
        // The four resource arrays are read in parallel, one entry per track.
        return builder.addTracks(app, R.array.Audio528193_track_files, R.array.Audio528193_track_titles,
                R.array.Audio528193_track_descriptions, R.array.Audio528193_track_types).build();
    }

    private void command(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        // Idling lets the prepare and start callbacks run before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        command(service.getPlayAction(), index);
    }

    /** Play with no current row (index -1) starts the first track, an asset. */
    @Test
    public void playsAnAssetTrack() {
        service.setPlaylist(playlist());
        play(-1);
        // Preparing and Playing both arrive within one idle because preparation has no delay.
        assertEquals(Arrays.asList("Preparing", "Playing"), events);
        assertEquals("Morning Tone", service.getNowPlayingText());
        assertEquals(10000, service.getDuration());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Two seconds of clock give one position broadcast per second, at 1000 and 2000 ms.
        assertEquals(Arrays.asList(1000, 2000), positions);
    }

    @Test
    public void pausesAndResumes() {
        service.setPlaylist(playlist());
        play(0);
        command(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        play(0);
        // Resuming goes straight to Playing without another Preparing.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), events);
    }

    @Test
    public void stops() {
        service.setPlaylist(playlist());
        play(0);
        command(service.getStopAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), events);
        // A stopped service reports position -1.
        assertEquals(-1, service.getPosition());
    }

    /** Next on the last track and previous on the first, under each repeat mode. */
    @Test
    public void nextAndPreviousAtBothEnds() {
        final Playlist playlist = playlist();
        service.setPlaylist(playlist);
        // Each row holds the mode, the index expected after next from track 3, and the index
        // expected after previous from track 0. OFF and ONE_TRACK stay at the ends, and only
        // ALL_TRACKS wraps.
        final Object[][] cases = {
                {Playlist.RepeatMode.OFF, 3, 0},
                {Playlist.RepeatMode.ONE_TRACK, 3, 0},
                {Playlist.RepeatMode.ALL_TRACKS, 0, 3},
        };
        for (Object[] c : cases) {
            service.setRepeatMode((Playlist.RepeatMode) c[0]);
            play(3);
            command(service.getNextAction(), 0);
            // assertSame compares the playlist's own item objects; the mode name is the failure
            // message.
            assertSame(c[0].toString(), playlist.getItem((Integer) c[1]), service.getCurrentItem());
            play(0);
            command(service.getPrevAction(), 0);
            assertSame(c[0].toString(), playlist.getItem((Integer) c[2]), service.getCurrentItem());
            assertTrue(service.isPlaying());
        }
    }

    /** At the end of the last track: OFF stops, ONE_TRACK plays it again, ALL_TRACKS goes to the first. */
    @Test
    public void trackEndFollowsRepeatMode() {
        final Playlist playlist = playlist();
        service.setPlaylist(playlist);
        // Each row holds the mode, the expected state name and the expected item index once the
        // last track ends.
        final Object[][] cases = {
                {Playlist.RepeatMode.OFF, "Stopped", -1},
                {Playlist.RepeatMode.ONE_TRACK, "Playing", 3},
                {Playlist.RepeatMode.ALL_TRACKS, "Playing", 0},
        };
        for (Object[] c : cases) {
            service.setRepeatMode((Playlist.RepeatMode) c[0]);
            play(3);
            // Ten seconds is exactly the track length, so completion fires.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
            assertEquals(c[0].toString(), c[1], service.getPlaybackState().name());
            assertSame(c[0].toString(), playlist.getItem((Integer) c[2]), service.getCurrentItem());
        }
    }

    /** A source that can't be opened, and a stream that fails while it plays. */
    @Test
    public void reportsAFailingSource() {
        // Makes opening the remote URL throw, so track 1 fails before any Preparing is broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8080/night.mp3"), new IOException("refused"));
        service.setPlaylist(playlist());
        play(1);
        assertEquals(Arrays.asList("ERROR:Unable to play Night Tone", "Stopped"), events);

        events.clear();
        play(2);
        // Two seconds of clock reach the error scheduled for the live stream.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(Arrays.asList("Preparing", "Playing", "ERROR:Unable to play Tone Radio", "Stopped"), events);
    }

    /** The autoplay PLAY of a download names a playlist the service does not hold: it is loaded, then played. */
    @Test
    public void autoplayLoadsItsPlaylistFirst() throws Exception {
        final Playlist saved = playlist();
        // Written to the file that the load intent below names.
        new Playlist.PlaylistLoader(saved).save(app, "Audio528193_playlist.json");

        Intent playIntent = new Intent("com.WelbeRa.AllSongs.audio.action.PLAY", null, app, AudioService.class);
        playIntent.putExtra(EXTRA + "TRACK_INDEX", 3);
        playIntent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        playIntent.putExtra(EXTRA + "PLAYLIST_ID", saved.id);
        playIntent.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio528193_PlaylistManager.getActionPrefix());
        playIntent.putExtra(EXTRA + "TITLE", "Plain Tone");
        playIntent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio528193_PlaylistManager.createLoadIntent(app, "Audio528193_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(playIntent, 0, 1);
        // The service lacks this playlist, so it stays stopped and sends the load request instead
        // of playing.
        assertTrue(service.isStopped());

        // The manager gets the load request and runs it on its worker thread.
        final Intent loadIntent = shadowOf(app).getNextStartedService();
        // The manager is built by hand, and its handler runs on a separate thread that is joined
        // before the main looper delivers the result.
        final Audio528193_PlaylistManager manager = Robolectric.buildService(Audio528193_PlaylistManager.class).create().get();
        Thread worker = new Thread(() -> manager.onHandleIntent(loadIntent));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(saved.id, service.getPlaylist().id);
        // The now-playing text comes from the TITLE extra of the play intent.
        assertEquals("Plain Tone", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    /** A reloaded copy of the playlist it plays replaces it and goes on from the track being played. */
    @Test
    public void adoptsAReloadedCopy() {
        service.setPlaylist(playlist());
        play(3);
        final Playlist reloaded = playlist();
        // Called statically; the reloaded copy reaches the running service once the main looper
        // idles.
        AudioService.onPlaylistLoaded(reloaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(reloaded, service.getPlaylist());
        // The reloaded copy takes over the current index of the playlist it replaces.
        assertEquals(3, reloaded.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    /** A remote track downloaded to the cache plays from its file, and only the others stream. */
    @Test
    public void playsADownloadedTrackFromTheCache() throws IOException {
        final List<DataSource> sources = new ArrayList<>();
        // Records every data source in order, replacing the default provider, so the live stream
        // plays here without failing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        final Playlist playlist = playlist();
        final String uri = playlist.getItem(1).uri;
        // Only the path matters here, since the fake player never reads the file.
        final File file = File.createTempFile("night", ".mp3");
        final AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(uri, file.getPath());
        map.setFlag(uri, true);
        // Registered under the cache name AudioService is expected to look up; the finally block
        // clears it so the static entry cannot leak into other tests.
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        try {
            service.setPlaylist(playlist);
            play(1);
            // The first source opened is the local file, not the remote URI of track 1.
            assertEquals(DataSource.toDataSource(file.getPath()), sources.get(0));
            assertTrue(service.isPlaying() && !service.isStreaming());
            play(2);
            assertEquals(DataSource.toDataSource(LIVE), sources.get(1));
            assertTrue(service.isStreaming());
        } finally {
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
        }
    }
}
