/*
 * Loads, expands and saves one shared playlist in the background, reporting each outcome as a
 * local broadcast. onHandleIntent dispatches on the intent action. LOAD reads a file through
 * Playlist.PlaylistLoader and checks its age. EXPAND rebuilds the current playlist with tracks
 * taken from four string-array resources through Playlist.Builder, and can save the result
 * afterwards. SAVE writes the current playlist to a file. Every status change goes through
 * setStatus, and a successful load or expand replaces the static currentPlaylist that later
 * intents work on.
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

/**
 * Runs one intent at a time on a worker thread. Status is also stored in shared preferences, so
 * the static isLoadingOrExpanding, isSavingOrExpanding and isExpanding checks work without a service instance.
 */
public class Audio528206_PlaylistManager extends IntentService {

	/**
	 * Prefix shared by the intent actions and the broadcast actions, and exposed through
	 * getActionPrefix.
	 */
	private static final String ACTION_PREFIX = 
			"com.WelbeRa.AllSongs.Audio528206.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Preference file that holds only the STATUS key, stored as a PlaylistLoadStatus enum name.
	 */
	private static final String SHARED_PREFS =
			"com.WelbeRa.AllSongs.Audio528206.PlaylistManager";

	private static final String SHARED_PREF_STATUS_KEY = "STATUS";

	private static final String BROADCAST_ACTION_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Keys for intent extras that onHandleIntent reads and that result broadcasts carry.
	 */
	public static final String EXTRA_FILENAME = 
			"com.WelbeRa.AllSongs.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = 
			"com.WelbeRa.AllSongs.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
			"com.WelbeRa.AllSongs.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.WelbeRa.AllSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.WelbeRa.AllSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.WelbeRa.AllSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.WelbeRa.AllSongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS =
			"com.WelbeRa.AllSongs.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.WelbeRa.AllSongs.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static, so it outlives a single service instance. A successful LOAD or EXPAND assigns it,
	 * and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;

	/**
	 * Written on the worker thread but read on the main thread by onStartCommand and onDestroy,
	 * which cancel whichever loader or builder is in flight.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Builder expander;

	/**
	 * Set only by a CANCEL intent in onStartCommand, and checked after a load and before an
	 * expansion.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Audio528206_PlaylistManager() {
		super("Audio528206_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, while a LOAD intent without
	 * this extra falls back to 86400000 ms.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, 
				Audio528206_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when cancelled, failed, stale, missing or unreadable. On cancel the status
	 * stays LOADING, as set by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) return newPlaylist;

		try {
			// The time is taken before opening, so time spent in open does not count toward the
			// age.
			long now = System.currentTimeMillis();
			loader.open(this, filename);

			// A failure records ERROR_LOADING. A cancel returns null without touching status, so
			// onHandleIntent can replace it with CANCELLED_LOADING.
			if (loader.isFailed()) setStatus(PlaylistLoadStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.isFailed()) return newPlaylist;

			// Example: with a max age of 86400000 and a timestamp 90000000 ms before now,
			// ageMillis is 90000000, which exceeds the limit, so the status becomes STALE.
			long ageMillis = now - loader.timestamp;

			// A timestamp in the future or older than the maximum age makes the playlist stale
			if (maxAgeMillisecs > 0L && 
					(ageMillis < 0L ||	ageMillis > maxAgeMillisecs)) {
				setStatus(PlaylistLoadStatus.STALE);
				return newPlaylist;
			}

			// The body is read only after the age check passes, and AudioService is told before
			// the playlist is returned.
			newPlaylist = loader.read(this);
			setStatus(PlaylistLoadStatus.FRESH);
			AudioService.onPlaylistLoaded(newPlaylist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistLoadStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistLoadStatus.ERROR_LOADING);
		}

		return newPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistLoadStatus readStatus(ContextWrapper ctx) {
		PlaylistLoadStatus managerStatus = PlaylistLoadStatus.UNKNOWN;
		SharedPreferences sharedPreferences = 
				ctx.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (sharedPreferences != null 
				&& sharedPreferences.contains(SHARED_PREF_STATUS_KEY)) {
			String managerStatusString = 
					sharedPreferences.getString(SHARED_PREF_STATUS_KEY, PlaylistLoadStatus.UNKNOWN.name());
			managerStatus = PlaylistLoadStatus.valueOf(managerStatusString);
		}
		return managerStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast. A
	 * successful write gives SAVED and a PLAYLIST_SAVED broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			/* Must have playlist to save */ 
			setStatus(PlaylistLoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// While the status is SAVING, onDestroy leaves the loader alone, so a write already under
		// way is not marked cancelled.
		setStatus(PlaylistLoadStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;

		try {
			loader.save(this, filename);
			setStatus(PlaylistLoadStatus.SAVED);

			Intent saveResultIntent = new Intent();
			saveResultIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
			saveResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			saveResultIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(saveResultIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistLoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated first, so it holds the new value even if preferences are unavailable.
	 * commit writes synchronously, so readStatus sees the value as soon as this method returns.
	 */
	private void setStatus(PlaylistLoadStatus newStatus) {
		status = newStatus;

		SharedPreferences sharedPreferences =
				getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (sharedPreferences == null) return;
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor == null) return;
		editor.putString(SHARED_PREF_STATUS_KEY, newStatus.name());
		editor.commit();
	}

	/**
	 * The current status name tells receivers which step failed. The filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper androidContext) {
		return (readStatus(androidContext) == 
				PlaylistLoadStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper androidContext) {
		PlaylistLoadStatus status = readStatus(androidContext);
		return (status == PlaylistLoadStatus.LOADING || 
				status == PlaylistLoadStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper androidContext) {
		PlaylistLoadStatus status = readStatus(androidContext);
		return (status == PlaylistLoadStatus.SAVING || 
				status == PlaylistLoadStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here, before any intent is handled, because every result path sends through it.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Any status except SAVING lets a pending or running loader be marked cancelled. The
		// builder is cancelled regardless of status.
		if (status != PlaylistLoadStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is set before the filename is validated, so isLoadingOrExpanding reports
			// true from the moment handling starts.
			setStatus(PlaylistLoadStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisecs = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistLoadStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist loadedPlaylist = 
					loadPlaylist(filename, maxAgeMillisecs);

			// Cancellation is checked after loadPlaylist returns and wins over its result, so a
			// playlist read just before a cancel is discarded and CANCELLED_LOADING is broadcast.
			if (cancelled || 
					(loader != null && loader.isCancelled()) ||
					expander != null && expander.isCancelled()) {
				setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (loadedPlaylist != null) {
				if (loadedPlaylist != null) {
					Intent loadResultIntent = new Intent();
					loadResultIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
					loadResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is assigned before the broadcast is sent, so a receiver
					// calling getCurrentPlaylist sees the new playlist.
					currentPlaylist = loadedPlaylist;
					loadResultIntent.putExtra(EXTRA_FILENAME, filename);
					loadResultIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcaster.sendBroadcast(loadResultIntent);
				}
			} else {
				// The status extra carries the reason loadPlaylist set, such as STALE, NOT_FOUND
				// or ERROR_LOADING.
				Intent loadResultIntent = new Intent();
				loadResultIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
				loadResultIntent.addCategory(Intent.CATEGORY_DEFAULT);

				loadResultIntent.putExtra(EXTRA_STATUS, status.name());
				loadResultIntent.putExtra(EXTRA_FILENAME, filename);

				broadcaster.sendBroadcast(loadResultIntent);
			}
			return;
		}

		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistLoadStatus.EXPANDING);

			// Expansion starts from whatever playlist an earlier LOAD, EXPAND or
			// setCurrentPlaylist left behind. With none, it ends as ERROR_EXPANDING.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String playlistId = playlist.id;
			// These four ids are resolved with getStringArray and passed to addTracks in the order
			// paths, titles, descriptions, types.
			int pathsRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off here. A null filename passes through, and
			// savePlaylist then rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = 
					("".equals(filename)) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expandedPlaylist = null;

			if (cancelled) {
				setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					// The builder keeps the current playlist's id and name, and the lines below
					// copy creator, genre, description and imageUrl, so only the tracks come from
					// resources.
					expander = new Playlist.Builder(playlist.id, playlist.name);
					if (expander != null) {
						String[] paths = res.getStringArray(pathsRes);
						String[] titles = res.getStringArray(titlesRes);
						String[] descriptions = res.getStringArray(descriptionsRes);
						String[] types = res.getStringArray(typesRes);

						expander.creator = playlist.creator;
						expander.genre = playlist.genre;
						expander.description = playlist.description;
						expander.imageUrl = playlist.imageUrl;
						expandedPlaylist = 
								expander.addTracks(paths, titles, descriptions, types).build();
					}
				}
			}

			// A builder cancelled during build by CANCEL or onDestroy discards the result and
			// reports CANCELLED_EXPANDING.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist != null) {
				setStatus(PlaylistLoadStatus.EXPANDED);

				// AudioService is notified before currentPlaylist is replaced and before the
				// broadcast goes out.
				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					Intent expandResultIntent = new Intent();
					expandResultIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
					expandResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					expandResultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(expandResultIntent);
				}

				// The save runs after the EXPANDED broadcast, so the status moves from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
			} else {
				setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			return;
		}

		if (ACTION_SAVE.equals(action)) {
			// Set here so isSavingOrExpanding is true even before savePlaylist runs.
			setStatus(PlaylistLoadStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
			return;
		}

		// CANCEL's work is done in onStartCommand, so the queued copy of the intent does nothing
		// here.
		if (ACTION_CANCEL.equals(action)) {
			return;
		}
	}

	/**
	 * This runs on the main thread as each intent arrives, before it is queued, so CANCEL can
	 * reach a loader or builder the worker is still running. stopSelf then brings on onDestroy,
	 * and the intent is still passed to super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) return super.onStartCommand(intent, flags, startId);

		final String action = intent.getAction();

		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
