/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, reporting each outcome
 * as a local broadcast and recording a status name in shared preferences so other components can
 * query it through the static helpers. onHandleIntent dispatches on the intent action: LOAD goes
 * through loadPlaylist, EXPAND builds a new playlist from the static currentPlaylist plus four
 * string-array resources and may then call savePlaylist, and SAVE writes currentPlaylist.
 * onStartCommand runs on the main thread, so a CANCEL intent can flag and cancel the loader or
 * expander while other work is in progress. onDestroy cancels remaining work unless a save is
 * running.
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

public class Audio528204_PlaylistManager extends IntentService {
	
    /**
     * Action names matched in onHandleIntent and onStartCommand; createLoadIntent builds LOAD
     * intents.
     */
    private static final String ACTION_LOAD   = "com.WelbeRa.AllSongs.Audio528204.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE   = "com.WelbeRa.AllSongs.Audio528204.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.WelbeRa.AllSongs.Audio528204.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.WelbeRa.AllSongs.Audio528204.PlaylistManager.action.CANCEL";

    /**
     * Resource ids of string arrays read during EXPAND; an absent extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.WelbeRa.AllSongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.WelbeRa.AllSongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.WelbeRa.AllSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.WelbeRa.AllSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    private static final String EXTRA_FILENAME = "com.WelbeRa.AllSongs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.WelbeRa.AllSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.WelbeRa.AllSongs.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.WelbeRa.AllSongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Package-visible so getStatus, which is called with any ContextWrapper, opens the same
     * preferences file that setStatus writes.
     */
    static final String SHARED_PREFERENCES_NAME = "com.WelbeRa.AllSongs.Audio528204.PlaylistManager";
    private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";

    private static final String ACTION_BROADCAST_PREFIX = "com.WelbeRa.AllSongs.Audio528204.PlaylistManager.broadcast.";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    
    private static final String EXTRA_DATA_PREFIX = "com.WelbeRa.AllSongs.PlaylistManager.extra.";
    static final String EXTRA_DATA_PLAYLIST_ID   = EXTRA_DATA_PREFIX + "PLAYLIST_ID";
    
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms. Applies only when a LOAD intent carries no max-age
     * extra; createLoadIntent always puts 0, which turns the age check off.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;   // last updated within 1 day
    
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
    
    /**
     * Replaced each time a load, save or expansion starts, and read from the main thread so CANCEL
     * and onDestroy can stop the current one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder expander;
    
    /**
     * Set by CANCEL and never cleared in this instance, so any LOAD or EXPAND handled afterwards
     * by the same instance ends as a cancellation.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives this service instance while the process lives; set by a successful
     * LOAD or EXPAND and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcaster;


    public Audio528204_PlaylistManager() {
        super("Audio528204_PlaylistManager");
    }
    
    
    /**
     * The action and broadcast names above all begin with this prefix; the extra names use a
     * different one.
     */
    public static String getActionPrefix() {
        return "com.WelbeRa.AllSongs.Audio528204.PlaylistManager.";
    }


    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent playlistIntent = new Intent(ACTION_LOAD, null, context, Audio528204_PlaylistManager.class);
        playlistIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
        playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return playlistIntent;
    }
    
    
    /**
     * Returns null unless the file opens and passes the age check. The status says why, except
     * after a cancelled open, which leaves it as LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
    		try {
	            // Taken before open, so time spent opening the file does not count towards the
	            // playlist's age.
	            long now = System.currentTimeMillis();
	            
	            loader.open(this, filename);
	            
	            if (!loader.isCancelled() && !loader.isFailed()) {
		            long ageMillis = now - loader.timestamp;
		            
		            // With the default 86,400,000 ms and a timestamp 2 hours old, ageMillis is
		            // 7,200,000, so the file is read. A timestamp in the future gives a negative
		            // age and makes the file STALE.
		            if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
		                result = loader.read(this);
		                
		                setStatus(PlaylistLoadStatus.FRESH);
	                    // AudioService hears of the playlist before onHandleIntent broadcasts it.
	                    AudioService.onPlaylistLoaded(result);
		            } else {
		                setStatus(PlaylistLoadStatus.STALE);
		            }
	            } else if (loader.isFailed()) {
	                setStatus(PlaylistLoadStatus.ERROR_LOADING);
	            }
            } catch (FileNotFoundException fileNotFoundEx) {
                setStatus(PlaylistLoadStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                
                setStatus(PlaylistLoadStatus.ERROR_LOADING);
            }
        }
        
        return result;
    }
    
    
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set here as well as by the SAVE branch because the EXPAND branch calls this method
            // directly after EXPANDED.
            setStatus(PlaylistLoadStatus.SAVING);
            
            // Replacing loader makes the save visible to CANCEL; onDestroy skips cancelling it
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
		    try {
	            loader.save(this, filename);
	            
	            setStatus(PlaylistLoadStatus.SAVED);
	        
	            // broadcast the result
	            Intent callbackIntent = new Intent();
	            callbackIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
	            callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            callbackIntent.putExtra(EXTRA_FILENAME, filename);
	            broadcaster.sendBroadcast(callbackIntent);

            	// Skips the error tail, which is reached only on invalid input or an IOException.
            	return;
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
        }
	    
	    setStatus(PlaylistLoadStatus.ERROR_SAVING);
	    broadcastError(filename, null);
    }
    
    
    /**
     * The field is updated first, then the name is written with commit, which completes
     * synchronously, so getStatus from another component sees the new value once this returns.
     */
    private void setStatus(PlaylistLoadStatus status) {
        this.status = status;
        
        // also persist the status to shared preferences, so it can be queried from outside this service
        SharedPreferences settings =
        		getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
        	if (editor != null) {
        		// Stored as the enum name, which getStatus parses back with valueOf.
        		editor.putString(SHARED_PREFERENCES_KEY_STATUS, status.name());
        		editor.commit();
        	}
        }
    }
    
    
    /**
     * Reports whatever status is current, so callers set the failure status first; every call site
     * here does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent callbackIntent = new Intent();
        callbackIntent.setAction(ACTION_BROADCAST_ERROR);
        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
        callbackIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	callbackIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	callbackIntent.putExtra(EXTRA_DATA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(callbackIntent);
    }
    
    
    /**
     * Returns UNKNOWN if no status has been stored yet. Renaming a PlaylistLoadStatus constant makes
     * older stored names fail in valueOf with IllegalArgumentException.
     */
    static PlaylistLoadStatus getStatus(ContextWrapper context) {
    	PlaylistLoadStatus result = PlaylistLoadStatus.UNKNOWN;
    	
	    SharedPreferences settings =
				context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
	    
		// The contains check separates a status that was never written, which yields UNKNOWN, from
		// a stored one.
		if (settings != null && settings.contains(SHARED_PREFERENCES_KEY_STATUS)) {
			String statusName = settings.getString(SHARED_PREFERENCES_KEY_STATUS, PlaylistLoadStatus.UNKNOWN.name());
			result = PlaylistLoadStatus.valueOf(statusName);
		}
		
		return result;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistLoadStatus.EXPANDING;
    }
    
    
    /**
     * Reads the persisted value rather than the field, so it works without a reference to a
     * running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistLoadStatus status = getStatus(context);
        return status == PlaylistLoadStatus.LOADING || status == PlaylistLoadStatus.EXPANDING;
    }
    
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistLoadStatus status = getStatus(context);
        return status == PlaylistLoadStatus.SAVING || status == PlaylistLoadStatus.EXPANDING;
    }
    
    
	@Override
    public void onCreate() {
	    /* must be first step before doing anything else */
        super.onCreate();
        
        // Every broadcast this service sends goes through this instance.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    
    @Override
    public void onDestroy() {
    	// don't cancel the loader while saving
    	if (status != PlaylistLoadStatus.SAVING) {
	        if (loader != null && (loader.isPending() || loader.isRunning())) {
	        	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        }
    	}
	        
        // The expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
    	
    	/* this is called when the service is no longer needed */
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so an empty filename moves it
                // straight on to ERROR_LOADING.
                setStatus(PlaylistLoadStatus.LOADING);
                
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                
	            if (filename != null && !"".equals(filename)) {
		            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		            
		            // Checked after loadPlaylist returns; the expander test also sees any expander
		            // left over from an earlier EXPAND in this instance.
		            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		                setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
		                broadcastError(filename, null);
		            } else if (playlist != null) {
		                // broadcast any new playlist
		                if (playlist != null) {
		                    Intent callbackIntent = new Intent();
		                    callbackIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
		                    callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    
		                    // Set before sending, so receivers calling getCurrentPlaylist get the
		                    // playlist just loaded.
		                    currentPlaylist = playlist;
		                    callbackIntent.putExtra(EXTRA_FILENAME, filename);
		                    callbackIntent.putExtra(EXTRA_DATA_PLAYLIST_ID, playlist.id);
		
		                    broadcaster.sendBroadcast(callbackIntent);
		                }
		            } else {
		                // broadcast that no playlist was loaded
	                    Intent callbackIntent = new Intent();
	                    callbackIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
	                    callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Tells receivers which case produced no playlist: NOT_FOUND, STALE or
	                    // ERROR_LOADING.
	                    callbackIntent.putExtra(EXTRA_STATUS, status.name());
	                    callbackIntent.putExtra(EXTRA_FILENAME, filename);
	                    broadcaster.sendBroadcast(callbackIntent);
		            }
	            } else {
	                setStatus(PlaylistLoadStatus.ERROR_LOADING);
	                broadcastError(filename, null);
	            }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored even when there is no current playlist to expand.
                setStatus(PlaylistLoadStatus.EXPANDING);
                
                // Snapshot of the static, so a concurrent setCurrentPlaylist cannot change the
                // source mid-expansion.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                	String sourcePlaylistId = sourcePlaylist.id;
	                Playlist newPlaylist = null;
	                
		            // All four extras must name string-array resources, since getStringArray
		            // throws Resources.NotFoundException for an unknown id such as the default 0.
		            int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                
		            String filename = intent.getStringExtra(EXTRA_FILENAME);
		            // An empty filename disables saving, but a null filename passes this test;
		            // with the flag set, savePlaylist then rejects it and reports ERROR_SAVING.
		            boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                
		            if (cancelled) {
		                setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
		                broadcastError(null, sourcePlaylist.id);
		                return;
		            } else if (sourcePlaylist != null) {
		                Resources resources = getResources();
		                if (resources != null) {
		                	// The builder keeps the source id and name and copies its author,
		                	// version, description and creation time, so the expanded playlist
		                	// shares the source identity.
		                	expander = new Playlist.Builder(sourcePlaylist.id, sourcePlaylist.name);
		    	            if (expander != null) {
				                String[] files = resources.getStringArray(filesResourceId);
				                String[] titles = resources.getStringArray(titlesResourceId);
				                String[] descriptions = resources.getStringArray(descriptionsResourceId);
				                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
			
				                expander.author = sourcePlaylist.author;
				                expander.version = sourcePlaylist.version;
				                expander.description = sourcePlaylist.description;
				                expander.creationTime = sourcePlaylist.creationTime;
			                    newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		    	            }
		                }
		            }
	                
		            // A CANCEL from onStartCommand that arrives during the build ends up here.
		            if (expander != null && expander.isCancelled()) {
		                setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
		                broadcastError(null, sourcePlaylistId);
		            } else if (newPlaylist != null) {
		                setStatus(PlaylistLoadStatus.EXPANDED);
		                // AudioService is told before the broadcast and before currentPlaylist is
		                // replaced.
		                AudioService.onPlaylistExpanded(newPlaylist);
		                
		                if (newPlaylist != null) {
		                    Intent callbackIntent = new Intent();
		                    callbackIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
		                    callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    
		                    currentPlaylist = newPlaylist;
		                    callbackIntent.putExtra(EXTRA_DATA_PLAYLIST_ID, newPlaylist.id);
		                    broadcaster.sendBroadcast(callbackIntent);
		                }
		
		                // Runs after the EXPANDED broadcast, so the status then moves on to SAVING
		                // and then SAVED or ERROR_SAVING.
		                if (saveAfterExpand) {
		                	savePlaylist(newPlaylist, filename);
		                }
		            } else {
		                setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
		                broadcastError(null, sourcePlaylistId);
		            }
                } else {
	                // No current playlist, so the error broadcast carries no playlist id.
	                setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Stored so observers see SAVING at once; savePlaylist sets it again.
                setStatus(PlaylistLoadStatus.SAVING);
                
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand
            }
        }
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	    // Runs on the main thread as each intent arrives, unlike onHandleIntent, which is how
	    // CANCEL reaches a load or expansion already in progress.
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	if (loader != null) {
	        		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        	}
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	        	
	        	// Asks the service to stop; onDestroy then cancels anything still pending or
	        	// running.
	        	stopSelf();
	        }
	    }

	    // super also queues the intent for onHandleIntent, where CANCEL does nothing.
	    return super.onStartCommand(intent, flags, startId);
    }

}
