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

/**
 * IntentService runs onHandleIntent for one queued intent at a time on a worker thread, while
 * onStartCommand and onDestroy run on the main thread. The volatile fields below are shared
 * between those threads.
 */
public class Audio530186_PlaylistManager extends IntentService {

	// actions
	private static final String ACTION_PREFIX = "com.WelbeRa.AllSongs.Audio530186.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	// broadcasts
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// extras
	private static final String EXTRA_PREFIX = "com.WelbeRa.AllSongs.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// default values
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000;	// 1 day
	
	private static final String PREFS_NAME = "com.WelbeRa.AllSongs.Audio530186.PlaylistManager";
	private static final String STATUS = "STATUS"; // SharedPreference key
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * This is static, so it outlives each service instance. Load and save read it, load and expand
	 * replace it, and callers read it after the matching broadcast.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Builder expander;
	private volatile boolean cancelled;
	private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;

	// default constructor required by the system
	public Audio530186_PlaylistManager() {
		super("Audio530186_PlaylistManager");
	}

	/**
	 * Creates an intent to load a playlist and specify the filename for it
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio530186_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so intents from this
		// factory load a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from the given file. Returns null if loading fails, is cancelled
	 * or the playlist is older than the given maximum age.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.open(this, filename);

				// On cancel no status is set here, so the stored status stays as the caller left
				// it.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) setStatus(PlaylistLoadStatus.ERROR_LOADING);
					return playlist;
				}

				// make sure the playlist isn't too old
				long age = start - loader.timestamp;
				if (maxAge > 0 && (age < 0L || age > maxAge)) {
					setStatus(PlaylistLoadStatus.STALE);
					return null;
				}
		
				playlist = loader.read(this);
				setStatus(PlaylistLoadStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistLoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistLoadStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Retrieves current status of loading a playlist.
	 */
	static PlaylistLoadStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;

		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		if (sharedPrefs != null && sharedPrefs.contains(STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a constant name
			// of PlaylistLoadStatus.
			status = PlaylistLoadStatus.valueOf(
					sharedPrefs.getString(STATUS, PlaylistLoadStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	public static String getPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio530186_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist with a specified filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistLoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistLoadStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistLoadStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistLoadStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Sets the status equal to the specified parameter. The method uses
	 * a shared preferences file for storing the status.
	 */
	private void setStatus(PlaylistLoadStatus status) {
		// broadcastError reads this field, so callers set the status before broadcasting.
		this.status = status;
		
		SharedPreferences sharedPrefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				// commit writes synchronously, so the stored status is already updated when the
				// next broadcast goes out and a receiver calls getStatus.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error intent carrying the current status.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns current playlist.
	 * @return current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true if the current status is EXPANDING.
	 * @param context context
	 * @return true if the current status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistLoadStatus.EXPANDING;
	}

	/**
	 * Returns true if the current status is LOADING or EXPANDING.
	 * @param context context
	 * @return true if the current status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistLoadStatus status = getStatus(context);
		return status == PlaylistLoadStatus.LOADING
				|| status == PlaylistLoadStatus.EXPANDING;
	}

	/**
	 * Returns true if the current status is SAVING or EXPANDING.
	 * @param context context
	 * @return true if the current status is SAVING or EXPANDING
	 */
 	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistLoadStatus status = getStatus(context);
		return status == PlaylistLoadStatus.SAVING
				|| status == PlaylistLoadStatus.EXPANDING;
	}

	/*
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left running; only a pending or running load is marked cancelled.
		if (status != PlaylistLoadStatus.SAVING) {
			// stop pending or current load
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		// stop current expand
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/*
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistLoadStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);

				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// check cancelled status
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null){ 
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								Audio530186_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(Audio530186_PlaylistManager.EXTRA_STATUS,
								status.name());
						broadcastIntent.putExtra(Audio530186_PlaylistManager.EXTRA_FILENAME,
								filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							// playlist loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// store the playlist in a static then retrieve & return it later
							Audio530186_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(
									Audio530186_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(
									Audio530186_PlaylistManager.EXTRA_PLAYLIST_ID,
									(playlist != null) ? playlist.id : null);
							// This is sent only after currentPlaylist has been set, so a receiver
							// calling getCurrentPlaylist gets this playlist.
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {					
					setStatus(PlaylistLoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistLoadStatus.EXPANDING);
			
				Playlist playlist = null;
				String playlistId = null;

				// The static is read once into a local so this run works on one snapshot even if
				// the static is replaced later.
				final Playlist currentPlaylist = Audio530186_PlaylistManager.currentPlaylist;
				
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;

					// retrieve several extras necessary for expanding a playlist
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check. With the save flag set, savePlaylist
					// then reports ERROR_SAVING.
					boolean save = (
							!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// check cancelled status
					if (cancelled) {
						setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null){
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.Builder(
									currentPlaylist.id, currentPlaylist.name);

							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions =
										resources.getStringArray(descriptionsResId);
								final String[] trackTypes =
										resources.getStringArray(trackTypesResId);

								// copy metadata from the current playlist
								expander.playlistTitle = currentPlaylist.title;
								expander.description = currentPlaylist.description;
								expander.artist = currentPlaylist.artist;
								expander.coverUrl = currentPlaylist.coverUrl;

								playlist = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// check more, specifically for the expander
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistLoadStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null) {
								// playlist expanded
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// store the playlist in a static then retrieve & return it later
								Audio530186_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra(
										Audio530186_PlaylistManager.EXTRA_PLAYLIST_ID,
										(playlist != null) ? playlist.id : null);
								// The broadcast follows the assignment to currentPlaylist, so
								// receivers can fetch the expanded playlist.
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}

							// Saving happens after the expanded broadcast, so listeners see
							// EXPANDED before the SAVING and SAVED states.
							if (save) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				setStatus(PlaylistLoadStatus.SAVING);

				savePlaylist(Audio530186_PlaylistManager.currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancels this task by setting a flag and cancelling the loader immediately
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread before the cancel intent is queued, so the flag and the
			// loader state change while onHandleIntent may still be working on an earlier intent.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still handed to the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
