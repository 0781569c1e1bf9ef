/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist, EXPAND
 * builds a larger playlist from the current one plus string-array resources, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistLoadStatus both in a field and in
 * SharedPreferences, so the static helpers can report progress to callers that hold only a
 * context. Results go out as local broadcasts, and the static currentPlaylist is shared between
 * intents. EXPAND and SAVE need currentPlaylist set first, by an earlier LOAD or by
 * setCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread, so it can stop work
 * that is already running.
 */
package com.WelbeRa.AllSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio529798_PlaylistManager extends IntentService {

    public Audio529798_PlaylistManager() {
        super("Audio529798_PlaylistManager");
    }

    /**
     * Sets the max age to 0, so loadPlaylist accepts a saved playlist of any age; an intent
     * without this extra gets the 86400000 ms (24 h) default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.WelbeRa.AllSongs.Audio529798.PlaylistManager.action.LOAD", null, context, Audio529798_PlaylistManager.class);
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or reported as an
     * error by the loader. After a cancel no status is set here, so it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist;
        // The loader is kept in a field so that onStartCommand and onDestroy can mark it CANCELLED
        // from the main thread while open or read is running.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            playlist = null;
            try {
                // The time is taken before open, and the age is now minus the loader's timestamp:
                // a file saved 1000 ms ago passes a 86400000 ms limit, while a timestamp in the
                // future gives a negative age and counts as STALE.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // A max age of zero or less accepts a saved playlist of any age
                    if (maxAgeMillis <= 0L || (now - playlistLoader.timestamp >= 0L && now - playlistLoader.timestamp <= maxAgeMillis)) {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistLoadStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent stores it in
                        // currentPlaylist and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistLoadStatus.STALE);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistLoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistLoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistLoadStatus.ERROR_LOADING);
            }
        } else {
            playlist = null;
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works without the service instance and returns UNKNOWN if
     * no status was ever written; valueOf throws IllegalArgumentException for a stored string that
     * matches no constant name.
     */
    static PlaylistLoadStatus getStatus(ContextWrapper context) {
        PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.WelbeRa.AllSongs.Audio529798.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistLoadStatus.valueOf(prefs.getString("STATUS", PlaylistLoadStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        return "com.WelbeRa.AllSongs.Audio529798.PlaylistManager.";
    }

    /**
     * The playlist set here is the source for the next EXPAND and SAVE.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist covers a SAVE that arrives before any playlist has been loaded or set.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistLoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the loader alone, so a save in progress is
        // not cancelled.
        setStatus(PlaylistLoadStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistLoadStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.WelbeRa.AllSongs.Audio529798.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistLoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * commit writes synchronously, so getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistLoadStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.WelbeRa.AllSongs.Audio529798.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so each caller runs setStatus before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.WelbeRa.AllSongs.Audio529798.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean flag = false;
        if (getStatus(context) == PlaylistLoadStatus.EXPANDING)
            flag = true;
        return flag;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean flag = false;
        PlaylistLoadStatus status = getStatus(context);
        if (status == PlaylistLoadStatus.LOADING || status == PlaylistLoadStatus.EXPANDING)
            flag = true;
        return flag;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean flag = false;
        PlaylistLoadStatus status = getStatus(context);
        if (status == PlaylistLoadStatus.SAVING || status == PlaylistLoadStatus.EXPANDING)
            flag = true;
        return flag;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class uses this manager, so it must exist before onHandleIntent
        // runs.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Runs after stopSelf from a CANCEL, or when the queue drains; a loader that is still open
        // or read is flagged CANCELLED unless a save is in progress.
        if (status != PlaylistLoadStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The framework can deliver a null intent when it restarts the service.
        if (intent == null)
            return;
        String action = intent.getAction();
        if ("com.WelbeRa.AllSongs.Audio529798.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is set first so that isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistLoadStatus.LOADING);
            String filename = intent.getStringExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.FILENAME");
            long maxAgeMillis = intent.getLongExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            Playlist playlist = null;
            if (filename != null && !"".equals(filename))
                playlist = loadPlaylist(filename, maxAgeMillis);
            else {
                setStatus(PlaylistLoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The cancelled flag from onStartCommand overrides the status that loadPlaylist set.
            // If the cancel arrives after read, AudioService has already been notified, but
            // currentPlaylist is not updated and CANCELLED_LOADING is broadcast.
            if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction("com.WelbeRa.AllSongs.Audio529798.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Storing the playlist here makes it the source for later EXPAND and SAVE
                    // intents.
                    currentPlaylist = playlist;
                    playlistLoadedIntent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.FILENAME", filename);
                    playlistLoadedIntent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                }
            } else {
                Intent playlistNotLoadedIntent = new Intent();
                playlistNotLoadedIntent.setAction("com.WelbeRa.AllSongs.Audio529798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status is STALE, NOT_FOUND or ERROR_LOADING.
                playlistNotLoadedIntent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.STATUS", status.name());
                playlistNotLoadedIntent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                return;
            }
            return;
        }
        if ("com.WelbeRa.AllSongs.Audio529798.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistLoadStatus.EXPANDING);
            // A local copy of the static field, so the expansion works on one playlist even if
            // setCurrentPlaylist is called meanwhile.
            Playlist sourcePlaylist = currentPlaylist;

            if (sourcePlaylist != null) {
                String sourcePlaylistId = sourcePlaylist.id;
                // The resource ids default to 0, which is never a valid id, so getStringArray
                // throws Resources.NotFoundException when an extra is missing.
                int filesResId = intent.getIntExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.FILENAME");
                // Saving needs the flag and a filename that isn't empty; a null filename passes
                // this check, but savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;
                // Checks a cancel that arrived before expansion starts, before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder is kept in a field so that a CANCEL during addTracks can
                        // call cancel on it.
                        playlistExpander = new Playlist.Builder(sourcePlaylist.id, sourcePlaylist.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.artist = sourcePlaylist.artist;
                            playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                            playlistExpander.album = sourcePlaylist.album;
                            playlistExpander.baseUrl = sourcePlaylist.baseUrl;
                            // The four arrays are handed to addTracks together and the result is
                            // built into a new playlist; the source playlist itself is not changed
                            // here.
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Catches a cancel that arrived while the builder was adding tracks.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistLoadStatus.EXPANDED);
                    // AudioService is notified with the expanded playlist before currentPlaylist
                    // is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction("com.WelbeRa.AllSongs.Audio529798.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the source, so a later SAVE or EXPAND
                        // starts from it.
                        currentPlaylist = expandedPlaylist;
                        playlistExpandedIntent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }
                    if (saveAfterExpanding) {
                        // The status goes from EXPANDED to SAVING, then to SAVED or ERROR_SAVING,
                        // and the PLAYLIST_SAVED broadcast follows PLAYLIST_EXPANDED.
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                } else {
                    // Reached when getResources returned null or the builder produced no playlist.
                    setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }
            } else {
                // No playlist has been loaded or set, so there is nothing to expand and no id to
                // report.
                setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            return;
        }

        if ("com.WelbeRa.AllSongs.Audio529798.PlaylistManager.action.SAVE".equals(action)) {
            // With currentPlaylist null, savePlaylist changes this to ERROR_SAVING and broadcasts
            // ERROR.
            setStatus(PlaylistLoadStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.FILENAME"));
            return;
        }

        // CANCEL is handled in onStartCommand
        if ("com.WelbeRa.AllSongs.Audio529798.PlaylistManager.action.CANCEL".equals(action)) ;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onHandleIntent handles one intent at a time, so a CANCEL queued there would run only
            // after the work it is meant to stop; here it takes effect at once.
            if ("com.WelbeRa.AllSongs.Audio529798.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag is never reset, so any later LOAD or EXPAND handled by this same
                // instance is reported as cancelled.
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // super.onStartCommand still queues the CANCEL intent, but onHandleIntent does
                // nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The volatile fields are written on the main thread (onStartCommand, onDestroy) and read on
     * the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.Builder playlistExpander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * A static field, so the playlist outlives this service instance and can be read by
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
}
