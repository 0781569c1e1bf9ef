/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, one intent at
 * a time, and reports each outcome as a local broadcast. The current stage is kept both in a
 * volatile field and in SharedPreferences, so other components can query it through readStatus and
 * its helpers. The playlist lives in a static field: LOAD sets it, EXPAND reads it, builds a new
 * playlist with tracks from four string-array resources and replaces it, and SAVE writes it to a
 * file. EXPAND and SAVE therefore need a playlist set earlier by LOAD or setLoadedPlaylist. CANCEL
 * is caught in onStartCommand on the main thread, where it flags the running loader or builder and
 * stops the service.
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

public class Audio528193_PlaylistManager extends IntentService {
   /**
    * Action strings the service accepts; getActionPrefix returns their shared prefix, which the
    * broadcast actions below also start with.
    */
   public static final String PLAYLIST_LOAD_ACTION_LOAD      = "com.WelbeRa.AllSongs.Audio528193.PlaylistManager.action.LOAD";
   public static final String PLAYLIST_LOAD_ACTION_EXPAND    = "com.WelbeRa.AllSongs.Audio528193.PlaylistManager.action.EXPAND";
   public static final String PLAYLIST_LOAD_ACTION_SAVE      = "com.WelbeRa.AllSongs.Audio528193.PlaylistManager.action.SAVE";
   public static final String PLAYLIST_LOAD_ACTION_CANCEL    = "com.WelbeRa.AllSongs.Audio528193.PlaylistManager.action.CANCEL";
   /**
    * Extra keys used both in request intents and in the broadcasts sent back.
    */
   public static final String PLAYLIST_LOAD_ARG_FILENAME     = "com.WelbeRa.AllSongs.PlaylistManager.extra.FILENAME";
   public static final String PLAYLIST_LOAD_ARG_MAX_AGE      = "com.WelbeRa.AllSongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String PLAYLIST_LOAD_ARG_FILES_RES_ID = "com.WelbeRa.AllSongs.PlaylistManager.extra.FILES_RES_ID";
   public static final String PLAYLIST_LOAD_ARG_TITLES_RES_ID= "com.WelbeRa.AllSongs.PlaylistManager.extra.TITLES_RES_ID";
   public static final String PLAYLIST_LOAD_ARG_DESCRIPTIONS_RES_ID = "com.WelbeRa.AllSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String PLAYLIST_LOAD_ARG_TRACK_TYPES_RES_ID  = "com.WelbeRa.AllSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String PLAYLIST_LOAD_ARG_SAVE_AFTER_EXPANDING = "com.WelbeRa.AllSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   public static final String PLAYLIST_LOAD_ARG_PLAYLIST_ID  = "com.WelbeRa.AllSongs.PlaylistManager.extra.PLAYLIST_ID";
   public static final String PLAYLIST_LOAD_BCAST_ACTION_PLAYLIST_LOADED     = "com.WelbeRa.AllSongs.Audio528193.PlaylistManager.broadcast.PLAYLIST_LOADED";
   public static final String PLAYLIST_LOAD_BCAST_ACTION_PLAYLIST_NOT_LOADED = "com.WelbeRa.AllSongs.Audio528193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   public static final String PLAYLIST_LOAD_BCAST_ACTION_PLAYLIST_EXPANDED   = "com.WelbeRa.AllSongs.Audio528193.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   public static final String PLAYLIST_LOAD_BCAST_ACTION_PLAYLIST_SAVED      = "com.WelbeRa.AllSongs.Audio528193.PlaylistManager.broadcast.PLAYLIST_SAVED";
   public static final String PLAYLIST_LOAD_BCAST_ACTION_ERROR = "com.WelbeRa.AllSongs.Audio528193.PlaylistManager.broadcast.ERROR";
   public static final String PLAYLIST_LOAD_BCAST_ARG_STATUS = "com.WelbeRa.AllSongs.PlaylistManager.extra.STATUS";

   /**
    * Preferences file in which setStatus stores the status enum's name under STATUS_KEY.
    */
   private static final String PREFS_NAME = "com.WelbeRa.AllSongs.Audio528193.PlaylistManager";
   private static final String STATUS_KEY = "STATUS";

   /**
    * Static so the playlist outlives each service instance and can be read by callers after a
    * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
    */
   private static Playlist loadedPlaylist;
   private LocalBroadcastManager broadcaster;
   /**
    * These fields are volatile because onStartCommand and onDestroy run on the main thread while
    * onHandleIntent runs on the worker thread.
    */
   private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
   private volatile boolean cancelled;
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.Builder expander;

   public Audio528193_PlaylistManager() {
      super("Audio528193_PlaylistManager");
   }

   /**
    * A max age of 0 turns off the staleness check in loadPlaylist. An intent without the extra
    * gets a 24-hour limit instead.
    */
   static Intent createLoadIntent(Context context, String playlistFile) {
      Intent serviceIntent = new Intent(
            PLAYLIST_LOAD_ACTION_LOAD,
            null,
            context,
            Audio528193_PlaylistManager.class
      );

      serviceIntent.putExtra(
            PLAYLIST_LOAD_ARG_FILENAME,
            playlistFile
      );

      serviceIntent.putExtra(
            PLAYLIST_LOAD_ARG_MAX_AGE,
            0L
      );

      return serviceIntent;
   }

   public static String getActionPrefix() {
      return "com.WelbeRa.AllSongs.Audio528193.PlaylistManager.";
   }

   static void setLoadedPlaylist(Playlist playlist) {
      loadedPlaylist = playlist;
   }

   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   /**
    * Returns UNKNOWN when no status has been stored yet. The stored string goes through valueOf,
    * so it must be an enum constant name, as setStatus writes.
    */
   static PlaylistLoadStatus readStatus(ContextWrapper ctx) {
      PlaylistLoadStatus value = PlaylistLoadStatus.UNKNOWN;
      SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

      if (prefs != null && prefs.contains(STATUS_KEY))
         value = PlaylistLoadStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistLoadStatus.UNKNOWN.name()));

      return value;
   }

   static boolean isExpanding(ContextWrapper ctx) {
      return readStatus(ctx) == PlaylistLoadStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper ctx) {
      PlaylistLoadStatus status = readStatus(ctx);
      return status == PlaylistLoadStatus.LOADING || status == PlaylistLoadStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper ctx) {
      PlaylistLoadStatus status = readStatus(ctx);
      return status == PlaylistLoadStatus.SAVING || status == PlaylistLoadStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();

      // The broadcaster must exist before any intent is handled, since every result path sends
      // through it.
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A pending or running loader is marked cancelled unless a save is in progress, which is
      // left to finish.
      if (status != PlaylistLoadStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
         loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }

      if (expander != null && (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }
      super.onDestroy();
   }

   /**
    * Returns null on cancel, failed open, stale file, missing file or I/O error, and sets a
    * matching status in each case except cancel. The caller in onHandleIntent decides which
    * broadcast to send.
    */
   private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
      Playlist p = null;

      // Stored in the field so a CANCEL intent or onDestroy can reach the loader while it works.
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         try {
            long now = System.currentTimeMillis();
            long age;
            loader.open(this, playlistFile);
            // A failed open is reported as ERROR_LOADING; a cancelled one is left to the caller.
            if (loader.isFailed()) setStatus(PlaylistLoadStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.isFailed()) { return p; }

            // Age is measured from the file's stored timestamp. With the 24-hour default
            // (86,400,000 ms), a file written 25 hours ago is 90,000,000 ms old and is reported
            // STALE. A timestamp in the future gives a negative age and is also STALE.
            age = now - loader.timestamp;

            // A playlist older than the maximum age is not loaded
            if (maxAgeMillis > 0L && ( age < 0L || age > maxAgeMillis)) {
               setStatus(PlaylistLoadStatus.STALE);
               return p;
            }

            p = loader.read(this);
            setStatus(PlaylistLoadStatus.FRESH);
            // AudioService is told about the new playlist before onHandleIntent stores it and
            // broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(p);
         } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistLoadStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistLoadStatus.ERROR_LOADING);
         }
      }

      return p;
   }

   /**
    * Needs a non-null playlist and a non-empty filename. Otherwise, or on an IOException, it ends
    * with ERROR_SAVING and an error broadcast. On success it sets SAVED and broadcasts
    * PLAYLIST_SAVED with the filename.
    */
   private void savePlaylist(Playlist p, String playlistFile) {
      Intent broadcastIntent;

      if (p != null && playlistFile != null && !"".equals(playlistFile)) {
         setStatus(PlaylistLoadStatus.SAVING);

         // Replaces the loader field with a saving loader. While the status is SAVING, onDestroy
         // does not cancel it.
         loader = new Playlist.PlaylistLoader(p);
         if (loader == null) return;

         try {
            loader.save(this, playlistFile);
            setStatus(PlaylistLoadStatus.SAVED);

            broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_LOAD_BCAST_ACTION_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            broadcastIntent.putExtra(PLAYLIST_LOAD_ARG_FILENAME, playlistFile);
            broadcaster.sendBroadcast(broadcastIntent);

            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      setStatus(PlaylistLoadStatus.ERROR_SAVING);
      broadcastError(playlistFile, null);
   }

   /**
    * The current status name goes in the intent so receivers can tell which stage failed. The
    * filename and playlist id are added only when known.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(Audio528193_PlaylistManager.PLAYLIST_LOAD_BCAST_ACTION_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

      broadcastIntent.putExtra(Audio528193_PlaylistManager.PLAYLIST_LOAD_BCAST_ARG_STATUS, status.name());

      if (filename != null)
         broadcastIntent.putExtra(PLAYLIST_LOAD_ARG_FILENAME, filename);

      if (playlistId != null)
         broadcastIntent.putExtra(PLAYLIST_LOAD_ARG_PLAYLIST_ID, playlistId);

      broadcaster.sendBroadcast(broadcastIntent);
   }

   /**
    * The field serves threads in this service, and the preference serves readStatus callers.
    * commit writes synchronously, so the new value is stored by the time this returns.
    */
   private void setStatus(PlaylistLoadStatus status) {
      this.status = status;
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor;

      if (prefs != null) {
         editor = prefs.edit();
         if (editor != null) {
            editor.putString(STATUS_KEY, status.name());
            editor.commit();
         }
      }
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         Intent broadcastIntent;
         Playlist p = null;

         final String action = intent.getAction();

         // LOAD path: load the file, then broadcast PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or an
         // error.
         if (PLAYLIST_LOAD_ACTION_LOAD.equals(action)) {
            setStatus(PlaylistLoadStatus.LOADING);

            final String playlistFile = intent.getStringExtra(PLAYLIST_LOAD_ARG_FILENAME);
            // Without the extra, the maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms.
            final long maxAgeMillis = intent.getLongExtra(PLAYLIST_LOAD_ARG_MAX_AGE, 24 * 60 * 60 * 1000L);

            if (playlistFile != null && !"".equals(playlistFile)) {
               p = loadPlaylist(playlistFile, maxAgeMillis);
            } else {
               setStatus(PlaylistLoadStatus.ERROR_LOADING);
               broadcastError(playlistFile, null);
               return;
            }

            // Cancellation is checked after loading and wins over a result, so a playlist read
            // just before CANCEL is discarded.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
               setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
               broadcastError(playlistFile, null);
            } else if (p != null) {
               if (p != null) {
                  broadcastIntent = new Intent();
                  broadcastIntent.setAction(Audio528193_PlaylistManager.PLAYLIST_LOAD_BCAST_ACTION_PLAYLIST_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                  // The playlist is stored before the broadcast so receivers can fetch it with
                  // getLoadedPlaylist.
                  setLoadedPlaylist(p);

                  broadcastIntent.putExtra(PLAYLIST_LOAD_ARG_FILENAME, playlistFile);
                  broadcastIntent.putExtra(PLAYLIST_LOAD_ARG_PLAYLIST_ID, p.id);

                  broadcaster.sendBroadcast(broadcastIntent);
               }
            } else {
               broadcastIntent = new Intent();
               broadcastIntent.setAction(Audio528193_PlaylistManager.PLAYLIST_LOAD_BCAST_ACTION_PLAYLIST_NOT_LOADED);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

               // The status is NOT_FOUND, STALE or ERROR_LOADING.
               broadcastIntent.putExtra(Audio528193_PlaylistManager.PLAYLIST_LOAD_BCAST_ARG_STATUS, status.name());
               broadcastIntent.putExtra(PLAYLIST_LOAD_ARG_FILENAME, playlistFile);

               broadcaster.sendBroadcast(broadcastIntent);
            }
         } else if (PLAYLIST_LOAD_ACTION_EXPAND.equals(action)) {
            // EXPAND path: build a new playlist from the loaded one's id, name and file metadata
            // plus the tracks in the resource arrays.
            setStatus(PlaylistLoadStatus.EXPANDING);

            p = getLoadedPlaylist();

            if (p != null) {
               final String loadedPlId = p.id;
               final int filesResId, titlesResId, descriptionsResId, trackTypesResId;
               final String playlistFile;
               final boolean saveAfter;

               // All four resource ids must be supplied. A missing one reads as 0, which
               // getStringArray rejects with Resources.NotFoundException.
               filesResId = intent.getIntExtra(PLAYLIST_LOAD_ARG_FILES_RES_ID, 0);
               titlesResId = intent.getIntExtra(PLAYLIST_LOAD_ARG_TITLES_RES_ID, 0);
               descriptionsResId = intent.getIntExtra(PLAYLIST_LOAD_ARG_DESCRIPTIONS_RES_ID, 0);
               trackTypesResId = intent.getIntExtra(PLAYLIST_LOAD_ARG_TRACK_TYPES_RES_ID, 0);
               playlistFile = intent.getStringExtra(PLAYLIST_LOAD_ARG_FILENAME);
               // An empty filename turns saving off. A null filename leaves saveAfter as the extra
               // says, and savePlaylist then fails with ERROR_SAVING.
               saveAfter = !"".equals(playlistFile) && intent.getBooleanExtra(PLAYLIST_LOAD_ARG_SAVE_AFTER_EXPANDING, false);

               if (cancelled) {
                  setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                  broadcastError(null, p.id);
                  p = null;
                  return;
               } else if (p != null) {
                  Resources res = getResources();
                  String fileNames[], fileTitles[], fileDescriptions[], fileTypes[];

                  if (res != null) {
                     // Kept in the field so CANCEL or onDestroy can call cancel on the builder
                     // during addTracks or build.
                     expander = new Playlist.Builder(p.id, p.name);

                     if (expander != null) {
                        fileNames = res.getStringArray(filesResId);
                        fileTitles = res.getStringArray(titlesResId);
                        fileDescriptions = res.getStringArray(descriptionsResId);
                        fileTypes = res.getStringArray(trackTypesResId);

                        expander.cachedCoverFilename = p.cachedCoverFilename;
                        expander.cachedThumbFilename = p.cachedThumbFilename;
                        expander.fileAssetFilename = p.fileAssetFilename;
                        expander.artistName = p.artistName;

                        p = expander.addTracks(fileNames, fileTitles, fileDescriptions, fileTypes).build();
                     } else {
                        p = null;
                     }
                  } else {
                     p = null;
                  }
               }

               // The builder's cancel flag is checked after building. The original id is kept in
               // loadedPlId because p may be null by now.
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                  broadcastError(null, loadedPlId);
               } else {
                  if (p != null) {
                     setStatus(PlaylistLoadStatus.EXPANDED);
                     // AudioService is told first, then PLAYLIST_EXPANDED is sent, and only then
                     // is the optional save run, so EXPANDED comes before any SAVED or save error.
                     AudioService.onPlaylistExpanded(p);

                     if (p != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio528193_PlaylistManager.PLAYLIST_LOAD_BCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        setLoadedPlaylist(p);

                        broadcastIntent.putExtra(PLAYLIST_LOAD_ARG_PLAYLIST_ID, p.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                      }

                      if (saveAfter) {
                         savePlaylist(p, playlistFile);
                      }
                  } else {
                     setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                     broadcastError(null, loadedPlId);
                  }
               }
            } else {
               // No playlist was loaded, so the error carries neither a filename nor an id.
               setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if (PLAYLIST_LOAD_ACTION_SAVE.equals(action)) {
            setStatus(PlaylistLoadStatus.SAVING);

            // savePlaylist sets SAVING again and handles a null playlist or filename by reporting
            // ERROR_SAVING.
            savePlaylist(getLoadedPlaylist(), intent.getStringExtra(PLAYLIST_LOAD_ARG_FILENAME));
         } else if (PLAYLIST_LOAD_ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // onStartCommand runs on the main thread before the intent joins the worker queue, so CANCEL
      // takes effect while an earlier LOAD or EXPAND is still running. stopSelf then ends the
      // service, and onDestroy runs.
      if (intent != null && PLAYLIST_LOAD_ACTION_CANCEL.equals(intent.getAction())) {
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
