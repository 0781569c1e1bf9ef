/*
 * Loads, expands and saves a playlist on the IntentService worker thread. It records each step as
 * a PlaylistLoadStatus, both in a field and in private shared preferences, and reports the outcome
 * through local broadcasts. A load reads a file with Playlist.PlaylistLoader, checks its age and
 * stores the result in the static current playlist. An expand builds a new playlist from that
 * current one plus string-array resources, using Playlist.Builder, and can then save it. A cancel
 * intent is caught in onStartCommand on the main thread, which flags the loader and expander so
 * the worker sees the cancel once its call returns.
 */
package com.WelbeRa.AllSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressWarnings("ConstantConditions")
public class Audio528203_PlaylistManager extends IntentService {

    /**
     * Load and expand set this and expand and save read it; being static, it outlives a single
     * service instance.
     */
    static private Playlist currentPlaylist;
    /**
     * These four are volatile because onStartCommand and onDestroy write or read them on the main
     * thread while onHandleIntent uses them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.Builder expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistLoadStatus status;
    /**
     * Set in onCreate; every broadcast in this class relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;

            /**
             * Used both as the shared preferences file name and as the base of every action and
             * broadcast name.
             */
            private static final String PREFIX = "com.WelbeRa.AllSongs.Audio528203.PlaylistManager";
            private static final String EXTRA_PREFIX = "com.WelbeRa.AllSongs.PlaylistManager.extra.";
            private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
            private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
            /**
             * Package-visible; it carries the file to load, the expand output file, the save
             * target, and the file named in broadcasts.
             */
            static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
            private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
                private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
                private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
                private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
            private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
                private static final String BROADCAST_PREFIX = PREFIX + ".broadcast.";
                private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
                private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
                    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
                    private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
                    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
                    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
                    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
                    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
                    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
                private static final String ACTION_SAVE = PREFIX + ".action.SAVE";

    /**
     * Every ACTION_ and BROADCAST_ string begins with this value, so a receiver can match on it.
     */
    public static String getActionPrefix() {
        return PREFIX + ".";
    }

    /**
     * Returns null when the loader is cancelled or fails, when the playlist is stale, when the
     * file is missing, or on an IOException. After a cancel the status is not changed.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxPlaylistAgeInMs) {
        Playlist playlist = null;
        PlaylistLoadStatus failStatus = null;
        // Kept in a field so onStartCommand and onDestroy can mark it cancelled while open or read
        // is running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The start time is taken before open(), so the time spent opening does not add to
                // the age.
                long startTime = System.currentTimeMillis();
                loader.open(this, playlistFilename);
                // Neither case sends a broadcast here; onHandleIntent decides what to report.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) setStatus(PlaylistLoadStatus.ERROR_LOADING);
                    return null;
                }
                // Example: startTime 100000 and timestamp 40000 give an age of 60000; with a max
                // of 50000 the playlist is STALE. A timestamp later than startTime gives a
                // negative age, which also counts as stale.
                long playlistAgeMs = startTime - loader.timestamp;
                // A max age of 0 or less means the age is not checked.
                if ((maxPlaylistAgeInMs > 0) && ((playlistAgeMs < 0) || (playlistAgeMs > maxPlaylistAgeInMs))) {
                    setStatus(PlaylistLoadStatus.STALE);
                    return null;
                }
                playlist = loader.read(this);
                setStatus(PlaylistLoadStatus.FRESH);
                // AudioService is told before onHandleIntent stores the playlist and broadcasts
                // it.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                failStatus = PlaylistLoadStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failStatus = PlaylistLoadStatus.ERROR_LOADING;
            }
        }
        if (null != failStatus) {
            setStatus(failStatus);
        }
        return playlist;
    }

    /**
     * Reads the value that setStatus commits, so callers need no service instance. A missing key
     * gives UNKNOWN; a stored name that is not an enum constant makes valueOf throw.
     */
    static PlaylistLoadStatus getStatus(ContextWrapper context) {
        PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFIX, MODE_PRIVATE);
        if ((null != prefs) && prefs.contains("STATUS")) {
            status = PlaylistLoadStatus.valueOf(prefs.getString("STATUS", PlaylistLoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Each of these predicates reads the preferences again and does not use the status field.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistLoadStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistLoadStatus status = getStatus(context);
        return (status == PlaylistLoadStatus.LOADING) || (status == PlaylistLoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistLoadStatus status = getStatus(context);
        return (status == PlaylistLoadStatus.SAVING) || (status == PlaylistLoadStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns the staleness check off; an intent without this extra uses a default of
     * one day instead.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        final Intent intentLoad = new Intent(ACTION_LOAD, null, context, Audio528203_PlaylistManager.class);
        intentLoad.putExtra(EXTRA_FILENAME, playlistFilename);
        intentLoad.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intentLoad;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty input gives ERROR_SAVING and an error broadcast. Otherwise the status goes
     * SAVING, then SAVED with BROADCAST_PLAYLIST_SAVED, or ERROR_SAVING on IOException.
     */
    private void savePlaylist(Playlist playlist, String outputFilename) {
        if ((null == playlist) || (null == outputFilename) || "".equals(outputFilename)) {
            setStatus(PlaylistLoadStatus.ERROR_SAVING);
            broadcastError(outputFilename, null);
            return;
        }
        setStatus(PlaylistLoadStatus.SAVING);
        // This replaces any load loader; while the status is SAVING, onDestroy leaves this loader
        // alone so the write can finish.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, outputFilename);
            setStatus(PlaylistLoadStatus.SAVED);
            final Intent playlistSavedIntent = new Intent();
            playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistSavedIntent.putExtra(EXTRA_FILENAME, outputFilename);
            broadcaster.sendBroadcast(playlistSavedIntent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistLoadStatus.ERROR_SAVING);
        broadcastError(outputFilename, null);
    }

    /**
     * commit writes synchronously, so by the time this returns, getStatus in another component
     * sees the new value.
     */
    private void setStatus(PlaylistLoadStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (null == prefs) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        if (null != editor) {
            editor.putString("STATUS", status.name());
            editor.commit();
        }
    }

    /**
     * Sends the current status name, so callers set the failure status first. The filename and id
     * extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String internalId) {
        final Intent requestFailedIntent = new Intent();
        requestFailedIntent.setAction(BROADCAST_ERROR);
        requestFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        requestFailedIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            requestFailedIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != internalId) {
            requestFailedIntent.putExtra(EXTRA_PLAYLIST_ID, internalId);
        }
        broadcaster.sendBroadcast(requestFailedIntent);
    }

    public Audio528203_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio528203_PlaylistManager");
        // Starting at UNKNOWN means broadcastError always has a status name to send.
        this.status = PlaylistLoadStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load in progress is cancelled, but a save is left to run.
        if ((status != PlaylistLoadStatus.SAVING) && (null != loader) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((null != expander) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that started the service. When
     * this method returns, IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // The load path goes LOADING, then success, a not-loaded broadcast or an error
            // broadcast.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistLoadStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxPlaylistAgeInMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // The filename is checked after LOADING is stored, so an empty or missing name
                // shows as LOADING and then ERROR_LOADING.
                if ((null == playlistFilename) || "".equals(playlistFilename)) {
                    setStatus(PlaylistLoadStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(playlistFilename, maxPlaylistAgeInMs);
                // Cancellation is checked after loading returns and wins over the result, so a
                // STALE or loaded outcome still becomes CANCELLED_LOADING.
                if (cancelled || ((null != loader) && loader.isCancelled()) || ((null != expander) && expander.isCancelled())) {
                    setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                if (null != playlist) {
                    final Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so receivers that call getCurrentPlaylist see
                    // the new playlist.
                    setCurrentPlaylist(playlist);
                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(playlistLoadedIntent);
                    return;
                }
                final Intent playlistNotLoadedIntent = new Intent();
                playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                broadcaster.sendBroadcast(playlistNotLoadedIntent);
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                // The expand path needs a current playlist from an earlier load or expand.
                setStatus(PlaylistLoadStatus.EXPANDING);
                final Playlist original = getCurrentPlaylist();
                if (null == original) {
                    setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String originalId = original.id;
                // Each resource id defaults to 0 when its extra is absent.
                final int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty string turns saving off here; a null filename passes, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(outputFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                Resources resources;
                Playlist playlist;
                if (cancelled) {
                    setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    playlist = null;
                    return;
                } else if ((null == original) || (null == (resources = getResources()))) {
                    playlist = null;
                } else {
                    // Held in a field so a cancel can reach it. The new playlist keeps the
                    // original id, name and metadata and gets tracks from four parallel resource
                    // arrays.
                    expander = new Playlist.Builder(original.id, original.name);
                    if (expander != null) {
                        files = resources.getStringArray(playlistFilesResId);
                        titles = resources.getStringArray(playlistTitlesResId);
                        descriptions = resources.getStringArray(playlistDescriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);
                        expander.recommendedAppName = original.recommendedAppName;
                        expander.source = original.source;
                        expander.summary = original.summary;
                        expander.options = original.options;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    } else {
                        playlist = null;
                    }
                }
                // A cancel during the build wins over any built playlist.
                if ((null != expander) && expander.isCancelled()) {
                    setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalId);
                } else if (playlist != null) {
                    // After EXPANDED, the optional save moves the status on to SAVING and then
                    // SAVED or ERROR_SAVING.
                    setStatus(PlaylistLoadStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (null != playlist) {
                        final Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(playlistExpandedIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, outputFilename);
                    }
                } else {
                    setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                    broadcastError(null, originalId);
                }
                return;
            } else
                if (ACTION_SAVE.equals(action)) {
                    // savePlaylist sets SAVING again unless its input is invalid, in which case
                    // the status goes straight to ERROR_SAVING.
                    setStatus(PlaylistLoadStatus.SAVING);
                    savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
                } else if (ACTION_CANCEL.equals(action)) {
                    // Cancelling is handled in onStartCommand.
                }
        }
    }

    // Cancel requests are handled here, as onHandleIntent only sees them after the current work is done.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so it can flag the loader and expander while the worker is
        // busy. The cancelled flag is never reset, so later loads and expands on this instance
        // count as cancelled. The intent still goes to super and later reaches onHandleIntent,
        // which ignores it.
        if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
