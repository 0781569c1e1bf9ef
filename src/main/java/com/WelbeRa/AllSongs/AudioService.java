/*
 * Plays one track at a time from the playlist a screen hands it, with a fresh MediaPlayer per
 * track, prepared asynchronously. Screens send actions through onStartCommand and read state
 * through the bound service; every state change, track change, position tick and error goes out as
 * a local broadcast. State is mirrored into the playlist object and, keyed by track uri, into the
 * cache map registered as audio_cache.dat, which also supplies downloaded copies to play instead
 * of the network. Playlists loaded on worker threads reach the service through static methods that
 * hop to the main thread.
 */
package com.WelbeRa.AllSongs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlists the screens hand it, one MediaPlayer per track, and reports to them through
 * local broadcasts. Started with its action strings and bound by the screens.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync to onPrepared; only Playing runs the position ticker and
     * starts the foreground notification.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.WelbeRa.AllSongs.audio.action.";
    private static final String BROADCAST = "com.WelbeRa.AllSongs.broadcast.";
    private static final String EXTRA = "com.WelbeRa.AllSongs.extra.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The service while it runs; read and written on the main thread only. */
    private static AudioService running;

    /** Position to resume from when autoResume is on; 0 = the start. */
    public int resumePosition;
    /**
     * Off: every track starts at 0 whatever resumePosition holds.
     */
    private boolean autoResume;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release; every call that asks the player for
     * position or duration checks it first.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * Echoed in STATE_CHANGED; kept from the last start intent that carried PLAYER_TYPE.
     */
    private int playerType;
    /** Id of the playlist an autoplay PLAY waits for, with the index to play once it is loaded. */
    private String pendingPlaylistId;
    private int pendingIndex;
    private final Handler handler = new Handler();

    /**
     * Reposts itself every second only while Playing, and setState removes it on every change, so
     * at most one ticker runs. Each tick also stores the position as progress in the cache map,
     * leaving the cache state as it is.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                Intent intent = newBroadcast("POSITION_CHANGED");
                intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
                send(intent);
                markInCache(currentItem, null, getPosition());
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Called by the playlist managers on their worker thread after a playlist was loaded fresh. The
     * service adopts it on the main thread when it has the id of the playlist it plays or the one a
     * pending autoplay waits for.
     */
    static void onPlaylistLoaded(final Playlist p) {
        if (p == null)
            return;
        // Posting to the main looper keeps running and the playlist fields touched on the main
        // thread only.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // With no running service the loaded playlist is dropped.
                if (running != null)
                    running.adopt(p);
            }
        });
    }

    /**
     * Called by the playlist managers on their worker thread after a playlist was expanded, with the
     * expanded playlist. The service adopts it as it does a loaded one.
     */
    static void onPlaylistExpanded(Playlist p) {
        onPlaylistLoaded(p);
    }

    private void adopt(Playlist p) {
        // A pending autoplay wins: its playlist is adopted and the waiting index played, whatever
        // was playing.
        if (p.id != null && p.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = p;
            play(pendingIndex);
        } else if (p.isSamePlaylist(playlist) && p != playlist) {
            // The reloaded copy goes on from the item being played.
            if (currentItem != null) {
                // Tried first with the item, then with its uri string; when neither finds it, the
                // copy keeps its own current index.
                int index = p.indexOf(currentItem);
                if (index == -1)
                    index = p.indexOf(currentItem.uri);
                if (p.isValidIndex(index))
                    p.setCurrentIndex(index);
            }
            // The copy takes over the current state, so screens reading playlist.playbackState see
            // the same value.
            p.playbackState = state;
            playlist = p;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy only while it is still this instance, so a late destroy of an older
        // instance cannot clear a newer one.
        running = this;
        // Notification channels exist from API 26; below that NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Removing the ticker stops position broadcasts from a destroyed service.
        handler.removeCallbacks(positionTicker);
        if (running == this)
            running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an intent with no action does nothing; every path returns
        // START_NOT_STICKY, so the system does not recreate the service after killing it.
        final String action = intent != null ? intent.getAction() : null;
        if (action == null)
            return START_NOT_STICKY;
        // The previous type is kept when the extra is missing.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);

        if (action.equals(getPlayAction())) {
            // A screen with no current row yet asks for index -1: its first track.
            final int index = Math.max(intent.getIntExtra(EXTRA + "TRACK_INDEX", 0), 0);
            final String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // The autoplay form names its playlist; one the service does not hold is loaded first.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // TRACK_INDEX is held back until adopt sees a playlist with this id.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                // Without a load intent the wait stays set, for a playlist loaded some other way;
                // a cancelled intent ends the wait.
                final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                try {
                    if (loadIntent != null)
                        loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            } else if (state == PlaybackState.Paused && playlist != null && AudioItem.areSame(currentItem, playlist.getItem(index))) {
                // Resumes in place when the paused track is the row asked for; the player keeps
                // its position.
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // Any other case, including PLAY on the same row while Playing, restarts from that
                // index with a new player.
                play(index);
            }
        } else if (action.equals(getPauseAction())) {
            // PAUSE outside Playing, for example while Preparing, is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getPrevAction()) || action.equals(getNextAction())) {
            if (playlist != null) {
                // Compared after the move: when previous or next leaves the index unchanged, the
                // current track keeps playing.
                final int index = playlist.getCurrentIndex();
                if (action.equals(getPrevAction()))
                    playlist.previous();
                else
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                if (playlist.getCurrentIndex() != index)
                    play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /** Plays item index of the playlist from the start (or from resumePosition when autoResume is on). */
    private void play(int index) {
        final AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // No playlist or no item at the index: nothing changes, the old track keeps playing.
        if (item == null)
            return;
        playlist.setCurrentIndex(index);
        // The track played so far stops here.
        markInCache(currentItem, CacheItem.CacheState.STOPPED, getPosition());
        // Released before the new player is made, so only one player holds the audio stream and
        // wake lock.
        releasePlayer();
        currentItem = item;
        nowPlayingText = item.title != null ? item.title : "";
        // Sent before the player exists, so a screen querying now sees hasTrack false and duration
        // -1.
        send(newBroadcast("TRACK_CHANGED"));
        Intent textIntent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        send(textIntent);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The player holds a partial wake lock while playing and gives it up on release.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                final String folder = playlist.folder;
                // The asset path is the uri under the playlist's folder: folder music and uri
                // a.mp3 give music/a.mp3; a null or empty folder uses the uri alone.
                final AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // A remote item plays from its downloaded file when the cache map lists one that
                // still exists on disk.
                final String cached = cachedPath(item.uri);
                player.setDataSource(cached != null ? cached : item.uri);
            }
        } catch (IOException e) {
            // fail broadcasts ERROR and stops the whole service, not just this track.
            fail();
            return;
        }
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // With autoResume on and resumePosition 5000, every prepared track starts at 5 s; with it
        // off they start at 0.
        if (autoResume && resumePosition > 0)
            mp.seekTo(resumePosition);
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At a track's end: ONE_TRACK plays it again, ALL_TRACKS wraps after the last, OFF stops there. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Played to its end, the track keeps no progress; released, it has no position to keep.
        markInCache(currentItem, null, 0);
        // Released first, so play's markInCache gets position -1 and keeps the zero progress just
        // written.
        releasePlayer();
        // Kept to tell whether next moved: with OFF, an unchanged index after next means the last
        // track ended, so playback stops.
        final int index = playlist.getCurrentIndex();
        if (getRepeatMode() != Playlist.RepeatMode.ONE_TRACK) {
            // null: the track ended, it is not the user's Next.
            playlist.next(null);
            if (playlist.getCurrentIndex() == index && getRepeatMode() == Playlist.RepeatMode.OFF) {
                stop();
                return;
            }
        }
        // Under ONE_TRACK the index never moved, so the same track is played again with a new
        // player.
        play(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    private void fail() {
        Intent intent = newBroadcast("ERROR");
        // Names the track by nowPlayingText, which is empty before any track was played.
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, nowPlayingText));
        send(intent);
        stop();
    }

    private void stop() {
        // Stopped while it still has its item and position, for the cache map.
        setState(PlaybackState.Stopped);
        releasePlayer();
        currentItem = null;
        // Ends the started state; a screen still bound keeps the service alive until it unbinds.
        stopSelf();
    }

    private void releasePlayer() {
        // Cleared first, so getPosition and getDuration return -1 once the player is gone.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Mirrored into the playlist, so a screen holding the same object sees the state without a
        // broadcast.
        if (playlist != null)
            playlist.playbackState = newState;
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        send(intent);
        // Playing writes only the state, since progress -1 is skipped; Paused and Stopped also
        // store the position; Preparing writes nothing.
        if (newState == PlaybackState.Playing)
            markInCache(currentItem, isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING, -1);
        else if (newState != PlaybackState.Preparing)
            markInCache(currentItem, newState == PlaybackState.Paused ? CacheItem.CacheState.PAUSED
                    : CacheItem.CacheState.STOPPED, getPosition());

        handler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing) {
            handler.postDelayed(positionTicker, 1000L);
            // Only Stopped removes the foreground notification; Paused leaves it as it is.
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(nowPlayingText)
                    .setContentText(getString(R.string.app_name))
                    .build());
        } else if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        }
    }

    /**
     * Writes item's state and progress into the screens' cache map, keyed by its uri as
     * Playlist.getItemKey, for their row menus; a null state or a negative progress is left as it is.
     * No map registered (no screen bound the cache service): nothing is written.
     */
    private static void markInCache(AudioItem item, CacheItem.CacheState cacheState, int progress) {
        // Looked up on every call, so a map registered or dropped later is seen at once.
        final AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        if (map == null || item == null)
            return;
        if (progress >= 0)
            map.setProgress(item.uri, progress);
        if (cacheState != null)
            map.setState(item.uri, cacheState);
    }

    private static Intent newBroadcast(String name) {
        // Receivers match on the prefix plus the name and on category DEFAULT.
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps the caller's object, so index changes on the screen reach playback. */
    void setPlaylist(Playlist p) {
        playlist = p;
    }

    void setAutoResume(boolean on) {
        autoResume = on;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    boolean hasTrack() {
        return prepared;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing from the network rather than from an asset or a downloaded file. */
    boolean isStreaming() {
        // A remote or live item without an existing downloaded file counts as streaming.
        return currentItem != null && !currentItem.isAsset() && cachedPath(currentItem.uri) == null;
    }

    /** The downloaded copy of uri in the screens' current cache, null when there is none. */
    private static String cachedPath(String uri) {
        final AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        // Needs both a cache entry and a file at its path; once the file is deleted, the track
        // plays from its uri again.
        if (map == null || !map.isInCache(uri))
            return null;
        final String path = map.getPath(uri);
        return new File(path).exists() ? path : null;
    }

    int getDuration() {
        // -1 while preparing or without a player, the same value getPosition gives.
        return prepared ? player.getDuration() : -1;
    }

    int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    void seekTo(int position) {
        // A seek before preparation is dropped, not kept for later.
        if (prepared)
            player.seekTo(position);
    }

    Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist these defaults apply: SEQUENTIAL here, OFF for the repeat mode.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    String getPlayAction() {
        // onStartCommand compares each intent's action against these strings.
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getPrevAction() {
        return ACTION + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }
}
