/*
 * Runs a started and bound Android service that keeps one current AudioCacheMap of audio items and
 * coordinates four helper services: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read cache files, and AudioCacheUpdater records downloads that belong
 * to a cache file other than the current one. Requests arrive as start intents through
 * onStartCommand or as direct calls from bound clients. Each helper is started with an intent and
 * answers with local broadcasts, which the inner receivers turn into map updates and client
 * broadcasts. A static registry maps cache filenames to maps; the service registers a map under
 * its name before starting a save, and before loading a file it holds no map for. savingFilename
 * and loadingFilename block repeat saves and loads of the same file, lastChangeTime against
 * lastSaveTime decides whether a save is needed, and pendingDownloadCount keeps the service in the
 * foreground until the downloads it started have ended.
 */
package com.WelbeRa.AllSongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads audio files into the cache, keeps track of their state in an AudioCacheMap,
 * saves and loads that map through helper services and reports changes to clients
 * with local broadcasts.
 */
public class AudioCacheService extends Service
        implements CacheListener {

    // Actions (Commands)
    public static final String ACTION_START = "com.WelbeRa.AllSongs.AudioCache.action.START";
    /**
     * Saves under EXTRA_FILENAME, or under the current filename when that extra is missing or
     * empty. With EXTRA_ONLY_IF_CHANGED set, the save is skipped unless something changed since
     * the last confirmed save.
     */
    public static final String ACTION_SAVE_CACHE =
            "com.WelbeRa.AllSongs.AudioCache.action.SAVE_CACHE";
    /**
     * Starts a plain load of EXTRA_FILENAME, falling back to the current filename in the same way
     * as ACTION_SAVE_CACHE.
     */
    public static final String ACTION_LOAD_CACHE =
            "com.WelbeRa.AllSongs.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.WelbeRa.AllSongs.AudioCache.action.SET_ITEM";
    /**
     * Calls download with EXTRA_FROM_URI, EXTRA_OVERWRITE, EXTRA_AUTOPLAY and
     * EXTRA_AUTOPLAY_INTENT; the two boolean extras default to false.
     */
    public static final String ACTION_DOWNLOAD = "com.WelbeRa.AllSongs.AudioCache.action.DOWNLOAD";
    /**
     * Calls delete with the key under EXTRA_FROM_URI.
     */
    public static final String ACTION_DELETE = "com.WelbeRa.AllSongs.AudioCache.action.DELETE";

    // Extras (Parameters)
    public static final String EXTRA_FILENAME = "com.WelbeRa.AllSongs.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.WelbeRa.AllSongs.extra.ONLY_IF_CHANGED";
    /**
     * Set by requestLoad on loader requests and read back from the loader's broadcasts. When it is
     * true, a loaded map is merged into the current one and its file removed, and a missing file
     * is flagged in preferences.
     */
    public static final String EXTRA_MERGE_AND_DELETE = "com.WelbeRa.AllSongs.extra.MERGE_AND_DELETE";
    /**
     * The source URI also serves as the item key in the cache map and in activeDownloads.
     */
    public static final String EXTRA_FROM_URI = "com.WelbeRa.AllSongs.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.WelbeRa.AllSongs.extra.OVERWRITE";
    /**
     * Passed through the downloader and the updater. When it is true on a finished download, the
     * PendingIntent under EXTRA_AUTOPLAY_INTENT is sent.
     */
    public static final String EXTRA_AUTOPLAY = "com.WelbeRa.AllSongs.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT =
            "com.WelbeRa.AllSongs.extra.AUTOPLAY_INTENT";
    /**
     * Names the cache file a download belongs to. The downloader receiver compares it with
     * currentFilename to tell downloads for the current map from those handed to the updater.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.WelbeRa.AllSongs.extra.AUDIO_CACHE_FILENAME";
    /**
     * Item key sent to the updater and read back from its broadcasts.
     */
    public static final String EXTRA_KEY = "com.WelbeRa.AllSongs.extra.KEY";

    // Broadcasts Sent (Outgoing)
    public static final String BROADCAST_DOWNLOADING =
            "com.WelbeRa.AllSongs.AudioCache.broadcast.DOWNLOADING";
    /**
     * Sent with EXTRA_FROM_URI and the path under the TO_PATH extra, either by the downloader
     * receiver or after the updater reports SAVED.
     */
    public static final String BROADCAST_DOWNLOADED =
            "com.WelbeRa.AllSongs.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED =
            "com.WelbeRa.AllSongs.AudioCache.broadcast.DELETED";
    /**
     * Sent by download in place of a new request when the item is in the cache, its file exists
     * and overwrite is false.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE =
            "com.WelbeRa.AllSongs.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Sent only after the saver confirms the file the service is currently saving.
     */
    public static final String BROADCAST_SAVED = "com.WelbeRa.AllSongs.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.WelbeRa.AllSongs.AudioCache.broadcast.LOADED";
    /**
     * EXTRA_FILE holds the item key, or an empty string when the error belongs to no item, as with
     * a failed save or load.
     */
    public static final String BROADCAST_ERROR = "com.WelbeRa.AllSongs.AudioCache.broadcast.ERROR";
    /**
     * Carries under EXTRA_FILENAME the name of a save or load that its helper cancelled.
     */
    public static final String BROADCAST_CANCELLED =
            "com.WelbeRa.AllSongs.AudioCache.broadcast.CANCELLED";
    /**
     * Sent for each state change the current map reports, with the state's enum name under
     * EXTRA_STATUS and the key under EXTRA_FILE.
     */
    public static final String BROADCAST_STATUS_CHANGE =
            "com.WelbeRa.AllSongs.AudioCache.broadcast.STATUS_CHANGE";

    public static final String EXTRA_ERROR_MESSAGE =
            "com.WelbeRa.AllSongs.extra.ERROR_MESSAGE";
    public static final String EXTRA_STATUS = "com.WelbeRa.AllSongs.extra.STATUS";
    public static final String EXTRA_FILE = "com.WelbeRa.AllSongs.extra.FILE";


    /**
     * Cache file the current map belongs to. It stays empty until setCurrent names one, and each
     * download request is tagged with it.
     */
    private String currentFilename = "";
    /**
     * File handed to the saver and not yet confirmed, or empty when idle. saveCache drops a second
     * save of this same file until the saver reports SAVED, CANCELLED or ERROR for it.
     */
    private String savingFilename;
    /**
     * When non-empty as a save ends, the saver receiver loads this file next. loadCache clears it
     * when that file is loaded.
     */
    private String queuedFilename = "";
    /**
     * File in a plain load; loadCache drops repeat requests for it, and the loader receiver clears
     * it when that load ends.
     */
    private String loadingFilename;

    /**
     * Start time of the last save the saver confirmed, which hasChanged compares against.
     */
    private long lastSaveTime;
    /**
     * Wall-clock milliseconds of the last item state change or finished load.
     */
    private long lastChangeTime;
    /**
     * Taken when a save is handed to the saver and copied into lastSaveTime once that save is
     * confirmed.
     */
    private long savingStartTime;

    /**
     * Keys of downloads in progress. It is created on first use and set back to null whenever it
     * empties, and isActiveDownload treats null as empty.
     */
    private Set<String> activeDownloads;

    /**
     * Downloads started and not yet ended. The receivers clamp it at zero, so an extra end report
     * cannot drive it negative.
     */
    private int pendingDownloadCount;

    /**
     * Each receiver is registered with the local broadcast manager in onCreate, then unregistered
     * and set to null in onDestroy; a non-null field marks it as registered.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Assigned in onCreate. All client broadcasts and all helper results pass through this
     * in-process manager, so the broadcast methods need the service to have been created.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Turns a delete result reported by the map into DELETED or into an error broadcast naming the
     * path. It is attached to every map the service makes current.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(@NonNull String uri, @NonNull String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map all item methods work on. switchCache and mergeCache replace it and onDestroy sets
     * it to null, which is why the public item methods check it first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheDeleteListener);

    /**
     * Created lazily and reused, so progress updates change one notification in place.
     */
    private NotificationCompat.Builder notificationBuilder;

    private NotificationManager notificationManager;

    /**
     * Process-wide registry from cache filename to map. Being static, it lets a map registered by
     * the service be found by name from outside the instance through getCacheMap. It is created on
     * first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers an AudioCacheMap for sharing between the Service and a Client.
     *
     * @param filename name of the cache file the map belongs to
     * @param cacheMap the map to register, or null to remove the registered one
     */
    public static void registerCacheMap(@NonNull String filename,
                                        @Nullable AudioCacheMap cacheMap) {
        // Null or empty names are ignored, so no map is ever stored under an empty key.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                // A null map removes the entry, since ConcurrentHashMap does not accept null
                // values.
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Gets an AudioCacheMap from the Service for sharing between the Service and a Client.
     *
     * @param filename name of the cache file the map belongs to
     * @return the registered map, or null if there is none
     */
    @Nullable
    public static AudioCacheMap getCacheMap(@NonNull String filename) {
        // Returns null for an empty name and before anything has been registered.
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Hands a save to the saver. The map is registered under the filename first so it can be found
     * by that name, then the file and the start time that hasChanged later compares against are
     * recorded. A save of the file already in flight is dropped. A save of a different file
     * replaces savingFilename, so a later confirmation for the earlier file no longer matches and
     * is ignored.
     */
    private void saveCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 &&
                cacheMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();
            // On Android O and later the saver is started as a foreground service.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private boolean hasChanged() {
        // The map is dirty when the last status change is newer than the last completed save.
        // lastChangeTime is set by statusListener and after loads; lastSaveTime only when the
        // saver reports SAVED for the file in flight, to the time that save started. A
        // change stamped in the same millisecond as that start compares equal and does not count.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves the current map under currentFilename only when hasChanged is true. An empty
     * currentFilename makes saveCache do nothing.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            saveCache(currentFilename, cacheMap);
        }
    }

    /**
     * Starts a plain load without EXTRA_MERGE_AND_DELETE, so the loader receiver switches to the
     * map when LOADED arrives for the current filename. A request for the file already loading is
     * dropped, and loadingFilename stays set until the loader reports back.
     */
    final void loadCache(@NonNull String filename) {
        if (filename != null && filename.length() > 0 &&
                !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(intent);
            // Loading the queued file satisfies the queue entry, so it is cleared here and not
            // loaded again after the next save ends.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Makes the map registered for filename current. With none registered, a new empty map is
     * created, registered and handed to a loader. Later, LOADED calls this again and finds
     * whichever map is then registered. When a registered map exists, the listeners are moved onto
     * it. With shouldMerge set, the map passes the previous map to mergeFrom before it replaces
     * it.
     */
    private void switchCache(@NonNull String filename, boolean shouldMerge) {
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(cacheDeleteListener);
            // The placeholder map gets the status listener, so changes made while the file loads
            // are still broadcast.
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            // Listeners are attached before the map becomes current, so its later changes stamp
            // lastChangeTime and reach clients.
            newCache.deleteListener = cacheDeleteListener;
            newCache.statusListener = statusListener;
            // When the registered map is already the current object, as when LOADED returns the
            // placeholder made above, the merge is skipped.
            if (shouldMerge && cacheMap != null && newCache != cacheMap) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }
        // The filename is updated in both branches, after the map it names is in place.
        currentFilename = filename;
    }

    /**
     * Handles loads started by requestLoad. The map registered for the loaded file gets the
     * service's listeners, receives the current map through mergeFrom and becomes current. It is
     * registered under currentFilename, not under its own name. The loaded file is then deleted in
     * the background, flagged as not found, and its own registry entry removed. Returns false and
     * changes nothing for an empty name, for the current file's own name, or when no map is
     * registered for it.
     */
    private static boolean mergeCache(@NonNull AudioCacheService service,
                                      @NonNull String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(service.currentFilename)) {
            AudioCacheMap newCache = getCacheMap(filename);
            if (newCache != null) {
                if (newCache != null) {
                    newCache.deleteListener = service.cacheDeleteListener;
                    newCache.statusListener = service.statusListener;
                    if (newCache != service.cacheMap && service.cacheMap != null) {
                        newCache.mergeFrom(service.cacheMap);
                    }
                    service.cacheMap = newCache;
                    registerCacheMap(service.currentFilename, service.cacheMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = service.getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onResult(boolean result) {
                            // The result of deleting the merged file is not used
                        }
                    }).execute(path);
                }
                // The flag stops requestLoad from asking for this file again now that its items
                // live in the current map.
                AudioCacheService.markNotFound(service, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Stores true under "notfound_" plus the filename in the service's private preferences, the
     * same key requestLoad reads. apply updates the in-memory values at once and writes to disk in
     * the background.
     */
    private static void markNotFound(@NonNull Context context, @Nullable String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Hands a finished download that belongs to a cache file other than the current one to the
     * updater. All extras of the downloader broadcast, autoplay ones included, are copied first,
     * then the cache filename, key and path are set over them. Nothing starts if any of those
     * three is null or empty.
     */
    private static void startUpdater(@NonNull AudioCacheService service,
                                     @Nullable String filename,
                                     @Nullable String key,
                                     @Nullable String path,
                                     @Nullable Intent downloaderIntent) {
        if (filename != null && !filename.isEmpty() &&
                key != null && !key.isEmpty() &&
                path != null && !path.isEmpty()) {
            Intent updaterIntent = new Intent(
                    "com.WelbeRa.AllSongs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    service.getApplicationContext(), AudioCacheUpdater.class);
            if (downloaderIntent != null) {
                updaterIntent.putExtras(downloaderIntent.getExtras());
            }
            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
            updaterIntent.putExtra(EXTRA_KEY, key);
            updaterIntent.putExtra("com.WelbeRa.AllSongs.extra.PATH", path);
            ContextCompat.startForegroundService(service, updaterIntent);
        }
    }

    /**
     * Returns the text after the last separator, for the notification text. A forward slash wins
     * whenever one is present: "C:\\m\\x.mp3" gives "x.mp3", "a/b\\c" gives "b\\c", a name without
     * separators comes back whole and null gives an empty string.
     */
    private static String baseName(String pathName) {
        if (pathName == null) return "";
        int unixSlash = pathName.lastIndexOf('/');
        int windowsSlash = pathName.lastIndexOf('\\');
        int slashIndex = -1;
        if (unixSlash >= 0) {
            slashIndex = unixSlash;
        } else if (windowsSlash >= 0) {
            slashIndex = windowsSlash;
        }
        if (slashIndex >= 0) {
            pathName = pathName.substring(slashIndex + 1);
        }
        return pathName;
    }

    /**
     * Saves the current map under the given name. A null name, as from ACTION_SAVE_CACHE with no
     * name and no current file, is ignored by saveCache.
     */
    private void saveCacheFile(String filename) {
        saveCache(filename, cacheMap);
    }

    /**
     * ArraySet keeps one copy of each key, so adding a key that is already active changes nothing.
     */
    private void addActiveDownload(@NonNull String key) {
        if (activeDownloads == null) {
            activeDownloads = new ArraySet<>();
        }
        activeDownloads.add(key);
    }

    /**
     * A null set or a null key counts as not active.
     */
    final boolean isActiveDownload(@NonNull String key) {
        return activeDownloads != null && key != null && activeDownloads.contains(key);
    }

    /**
     * Every broadcast to clients carries CATEGORY_DEFAULT, the same category the service adds to
     * its own filters.
     */
    final void broadcastDownloaded(@NonNull String uri, @NonNull String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra("com.WelbeRa.AllSongs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with no message and no item; the empty EXTRA_FILE sets it apart from item errors.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(@NonNull String key, @NonNull String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and loads, which both carry the filename rather than an item key.
     */
    final void broadcastCancelled(@NonNull String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(@NonNull String uri, @NonNull String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra("com.WelbeRa.AllSongs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load switches to the map, or after a merge load succeeds.
     */
    final void broadcastLoaded(@NonNull String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private CacheListener.ItemStatusListener listener;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Prepares what commands and broadcasts rely on: the network checker, the broadcast manager,
     * the notification channel, a current map carrying the status listener, and the four
     * receivers. Each receiver is created only while its field is null.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.init(this);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on, and the download notification is posted
        // to this channel there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel =
                    new NotificationChannel(AUDIO_CACHE_CHANNEL_ID, channelName,
                            NotificationManager.IMPORTANCE_LOW);
            // The channel shows nothing on the lock screen and adds no badge, light or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the shared AudioCacheMap.EMPTY is replaced by a new map, so the
        // listener set next is never attached to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheDeleteListener);
        }
        cacheMap.statusListener = statusListener;

        IntentFilter filter;

        // Listens for the five downloader broadcasts handled by FileDownloaderReceiver.
        if (downloaderReceiver == null) {
            filter = new IntentFilter("com.WelbeRa.AllSongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.WelbeRa.AllSongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.WelbeRa.AllSongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.WelbeRa.AllSongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.WelbeRa.AllSongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            filter = new IntentFilter("com.WelbeRa.AllSongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.WelbeRa.AllSongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.WelbeRa.AllSongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any save in flight, so the first saveCache of any file is accepted.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            filter = new IntentFilter("com.WelbeRa.AllSongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.WelbeRa.AllSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.WelbeRa.AllSongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.WelbeRa.AllSongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Clears any load in flight, so the first loadCache of any file is accepted.
                loadingFilename = "";
            }
        }

        // Listens for the updater's results for downloads recorded in other cache files.
        if (updaterReceiver == null) {
            filter = new IntentFilter("com.WelbeRa.AllSongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.WelbeRa.AllSongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.WelbeRa.AllSongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no helper result arrives while the map is torn down.
     * savingFilename is cleared beforehand, which lets the final save go ahead even when a save of
     * the same file was in flight. The map stays reachable through the registry that saveCache
     * fills, while its listeners are detached so it no longer calls into this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Dispatches the start intent by action. START_NOT_STICKY means the system does not restart
     * the service by itself after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing name falls back to the current file; with neither, null is passed on and
            // saveCache ignores it.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                } else {
                    filename = null;
                }
            }
            boolean onlyIfChanged = intent
                    .getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With onlyIfChanged false, the save is requested even when nothing changed.
            if (!onlyIfChanged || hasChanged()) {
                saveCacheFile(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as for saving; loadCache ignores a null name.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                } else {
                    filename = null;
                }
            }
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The result of download is dropped here. Clients learn the outcome from
            // ALREADY_IN_CACHE, STATUS_CHANGE and the later download broadcasts.
            download(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            delete(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Shared by the channel made in onCreate and the builder, so the download notification posts
     * into that channel.
     */
    private static final String AUDIO_CACHE_CHANNEL_ID = "audio_cache";

    /**
     * Built once and reused by download and by progress updates, which overwrite the content text
     * and progress. setOnlyAlertOnce keeps repeated updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    AUDIO_CACHE_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Asks the loader to read another cache file for merging into the current map. The request is
     * skipped for the current file and for any file markNotFound has flagged, whether it was
     * merged before or found missing. The result comes back as LOADED with EXTRA_MERGE_AND_DELETE
     * and is handled by mergeCache. loadingFilename is not set, so these loads run alongside plain
     * ones.
     */
    public final void requestLoad(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(
                        "AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Switches the current map to filename. While currentFilename is still empty, the items
     * gathered so far are merged into the new file's registered map. Later switches save the old
     * map under its own name and switch without merging, so the old items stay with the old file.
     * The same name returns at once, and with no current map the switch happens without any save.
     */
    public final void setCurrent(@NonNull String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // Registering here keeps the old map findable under its name even when saveCache
                // drops the save because one for that file is running, so switching back reuses
                // the map instead of loading it.
                registerCacheMap(currentFilename, cacheMap);
                saveCacheFile(currentFilename);
            }
            switchCache(filename, false);
        }
    }

    /**
     * The item methods below delegate to the current map. While there is none, as after onDestroy,
     * they do nothing or return a neutral value.
     */
    public final void setItemProgress(@NonNull String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemFlag(@NonNull String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    public final void setItemStatus(@NonNull String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setState(key, status);
        }
    }

    /**
     * Without a map, CacheItem.empty() is returned in place of null.
     */
    public final CacheItem getCacheItem(@NonNull String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isDownloaded(@NonNull String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    public final boolean isInCache(@NonNull String key) {
        if (cacheMap != null) {
            return cacheMap.isInCache(key);
        }
        return false;
    }

    /**
     * Without a map the path is an empty string.
     */
    public final String getCachePath(@NonNull String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * Starts a download, or reports that none is needed. A key already active returns true at
     * once. Without overwrite, an item whose recorded file exists is set READY and reported as
     * ALREADY_IN_CACHE. Otherwise, when the network is available, the item is QUEUED with a temp
     * path in the map's directory, the service enters the foreground, and the downloader is
     * started. Returns false for no map, an empty uri, or no network.
     */
    public final boolean download(@NonNull final String uri, boolean overwrite,
                                  boolean autoPlay, @Nullable PendingIntent autoPlayIntent) {
        if (isActiveDownload(uri)) {
            return true;
        }
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // An item that is listed in the cache but whose file is gone falls through to a new
            // download.
            if (!overwrite && cacheMap.isInCache(uri)) {
                final String path = cacheMap.getPath(uri);
                if (new File(path).exists()) {
                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, uri);
                    intent.putExtra("com.WelbeRa.AllSongs.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
                // The directory is created before the temp path inside it is given to the
                // downloader.
                new File(cacheMap.getDirectory()).mkdirs();
                String path = cacheMap.makeTempPath(uri);
                // The path is stored in the map and then read back for the request, so the map and
                // the downloader agree on it.
                cacheMap.setPath(uri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra("com.WelbeRa.AllSongs.extra.TO_PATH", cacheMap.getPath(uri));
                intent.putExtra("com.WelbeRa.AllSongs.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                // Tags the request with the current file, so the receiver can tell whether the
                // result still belongs to the current map.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                intent.putExtra("com.WelbeRa.AllSongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                }
                // The downloader always gets false here; the overwrite argument only decides
                // whether the cached-file check above is skipped.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.WelbeRa.AllSongs.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                Notification notification = getNotificationBuilder()
                        .setContentText("").build();
                // The count rises, and startForeground runs, for each request sent to the
                // downloader. The receivers lower it and leave the foreground state only when it
                // reaches zero.
                ++pendingDownloadCount;
                // Uses the same notification ID that PROGRESS updates later reuse, so the
                // foreground notification shows the progress.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // The key is marked active only after the request is sent; a repeat call for it
                // then returns early at the top.
                addActiveDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Same as download with no overwrite and no autoplay.
     */
    public final boolean downloadQueued(@NonNull String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Sends a cancel request only for QUEUED or DOWNLOADING items. The state is not changed here;
     * the count is lowered and the state set to CANCELLED only when the downloader answers.
     */
    public final void cancelDownload(@NonNull String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            final CacheItem.CacheState state = cacheMap.getState(uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.WelbeRa.AllSongs.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra("com.WelbeRa.AllSongs.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Removes the downloaded file of an item that is in the cache while keeping its entry. When
     * the file exists, it is deleted in the background and the outcome broadcast from the
     * callback. When it is already gone, the item is reset at once without a delete broadcast.
     * Either way the flag is cleared and the state set to READY. Returns false for no map, an
     * empty uri, no network, or an item not in the cache.
     */
    public final boolean delete(@NonNull final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0 &&
                NetworkChecker.isAvailable() && cacheMap.isInCache(uri)) {
            final String path = cacheMap.getPath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                cacheMap.setFlag(uri, false);
                                cacheMap.setState(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    return true;
                } else {
                    cacheMap.setFlag(uri, false);
                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                }
            }
            // An item with an empty path counts as handled and returns true without any change.
            return true;
        }
        return false;
    }

    /**
     * Attached to every map the service makes current. Each change stamps lastChangeTime, which
     * keeps hasChanged true until a save that started later is confirmed. The change is broadcast
     * as STATUS_CHANGE and then forwarded to listener when one is set.
     */
    private CacheListener.ItemStatusListener statusListener =
            new CacheListener.ItemStatusListener() {
                @Override
                public void onItemStatus(String key, CacheItem.CacheState status) {
                    lastChangeTime = System.currentTimeMillis();
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_STATUS_CHANGE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_STATUS, status.name());
                    intent.putExtra(EXTRA_FILE, key);
                    broadcastManager.sendBroadcast(intent);
                    if (listener != null) {
                        listener.onItemStatus(key, status);
                    }
                }
            };

    /**
     * Handles the downloader's broadcasts. A broadcast is current when its cache filename matches
     * currentFilename. Others still update the current map when its isDownloaded is true for the
     * key. CANCELLED and ERROR also end downloads that are still tracked as active after the
     * current file changed, and DOWNLOADED for another file is handed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            boolean current = false;

            String action = intent.getAction();
            String cacheFilename =
                intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A missing filename never counts as current.
            if (cacheFilename != null && cacheFilename.equals(currentFilename)) {
                current = true;
            }

            if ("com.WelbeRa.AllSongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(
                        EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (current || cacheMap.isDownloaded(uri)) {
                        String path = intent.getStringExtra("com.WelbeRa.AllSongs.extra.TO_PATH");
                        cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
                        // Tracking the key here lets the end broadcasts find it even if this
                        // instance did not send the request.
                        addActiveDownload(uri);
                        // Broadcast download status update to clients
                        Intent statusIntent = new Intent();
                        statusIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
                        statusIntent.putExtra("com.WelbeRa.AllSongs.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(statusIntent);
                    }
                }
            }

            if ("com.WelbeRa.AllSongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(
                        EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (current || cacheMap.isDownloaded(uri)) {
                        String path = intent.getStringExtra("com.WelbeRa.AllSongs.extra.TO_PATH");
                        // The flag is set before the state, so the STATUS_CHANGE sent for
                        // DOWNLOADED already sees the item flagged.
                        cacheMap.setFlag(uri, true);
                        cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
                        final boolean autoPlay =
                            intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoPlay) {
                            PendingIntent pendingIntent =
                                    intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the key is removed, so the count drops only for a download
                        // that was current or still tracked. With two downloads running, the count
                        // is 2; the first DOWNLOADED lowers it to 1 and the service stays in the
                        // foreground; the second lowers it to 0, saves if changed and removes the
                        // notification.
                        boolean wasActive = current || isActiveDownload(uri);
                        if (activeDownloads != null) {
                            activeDownloads.remove(uri);
                            if (activeDownloads.isEmpty()) {
                                activeDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        if (wasActive) {
                            --pendingDownloadCount;
                            if (pendingDownloadCount <= 0) {
                                pendingDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download for another cache file is also handed to the updater. If its key
                    // was already removed above, the updater's SAVED only repeats the DOWNLOADED
                    // broadcast without touching the count.
                    if (!current) {
                        final String path = intent.getStringExtra("com.WelbeRa.AllSongs.extra.TO_PATH");
                        startUpdater(AudioCacheService.this, cacheFilename, uri, path, intent);
                    }
                }
            }

            if ("com.WelbeRa.AllSongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(
                        EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (current || cacheMap.isDownloaded(uri)) {
                        // Bytes and total default to 0 when missing. They drive the progress bar
                        // of the notification posted under the foreground ID, so the one
                        // notification updates in place.
                        long bytes = intent.getLongExtra("com.WelbeRa.AllSongs.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.WelbeRa.AllSongs.extra.TOTAL_BYTES", 0);
                        String name = "";
                        final String path = intent.getStringExtra("com.WelbeRa.AllSongs.extra.TO_PATH");
                        if (path != null) {
                            name = baseName(path);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int)totalBytes, (int)bytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.WelbeRa.AllSongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(
                        EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (current || cacheMap.isDownloaded(uri)) {
                        // Only a map that knows the item records the cancellation; the count below
                        // depends on tracking, not on the map.
                        cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
                    }
                    // A download started before a switch of the current cache still ends here.
                    if (current || isActiveDownload(uri)) {
                        if (activeDownloads != null) {
                            activeDownloads.remove(uri);
                            if (activeDownloads.isEmpty()) {
                                activeDownloads = null;
                            }
                        }

                        // Ending the last pending download saves the map if it changed and leaves
                        // the foreground, removing the notification.
                        --pendingDownloadCount;
                        if (pendingDownloadCount <= 0) {
                            pendingDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.WelbeRa.AllSongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (current || cacheMap.isDownloaded(uri)) {
                        // The error state is recorded before clients are told, so the
                        // STATUS_CHANGE for ERROR goes out ahead of the error broadcast.
                        cacheMap.setState(uri, CacheItem.CacheState.ERROR);
                        String err = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A downloader message is passed on with the key; without one, a generic
                        // error without an item is sent.
                        if (err != null && err.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_FILE, uri).putExtra(EXTRA_ERROR_MESSAGE, err);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }
                    // As with CANCELLED, a download started before a switch still ends here.
                    if (current || isActiveDownload(uri)) {
                        if (activeDownloads != null) {
                            activeDownloads.remove(uri);
                            if (activeDownloads.isEmpty()) {
                                activeDownloads = null;
                            }
                        }

                        --pendingDownloadCount;
                        if (pendingDownloadCount <= 0) {
                            pendingDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's results, acting only on the file in savingFilename, so results for a
     * superseded save are ignored. Each outcome clears savingFilename, which lets the next save of
     * that file start, and then loads the queued file if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.WelbeRa.AllSongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Only changes made before the save started are in the file.
                    lastSaveTime = savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Cleared after lastSaveTime is set and clients are told, so a save requested
                    // from a client's SAVED handler is accepted.
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            // lastSaveTime is left unchanged, so hasChanged stays true and the next saveIfChanged
            // tries again.
            if ("com.WelbeRa.AllSongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            // As with CANCELLED, the map stays marked as changed; clients get a generic error
            // without an item.
            if ("com.WelbeRa.AllSongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Splits the loader's results by EXTRA_MERGE_AND_DELETE. Merge loads come from requestLoad and
     * go through mergeCache; plain loads come from loadCache and switch to the loaded map while
     * its file is still current. Merge results never touch loadingFilename, and merge failures
     * send nothing to clients.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.WelbeRa.AllSongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent
                            .getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        // LOADED is broadcast only when mergeCache took the map; a load for the
                        // current file or for an unregistered name is dropped.
                        if (mergeCache(AudioCacheService.this, filename)) {
                            // Stamping a change marks the merged map for the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load of a file that is no longer current is dropped here.
                        if (filename.equals(AudioCacheService.this.currentFilename)) {
                            // Items set on the placeholder map while the file loaded are passed to
                            // mergeFrom on the map now registered for the file, when that is a
                            // different object.
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }

            if ("com.WelbeRa.AllSongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // For a merge load, the missing file is flagged so requestLoad skips it from then on;
            // for the file in a plain load, a generic error is sent.
            if ("com.WelbeRa.AllSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent
                        .getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

            // Errors from merge loads are dropped without a flag, so requestLoad may ask for that
            // file again.
            if ("com.WelbeRa.AllSongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent
                        .getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete &&
                        filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads recorded in other cache files; the key arrives
     * under EXTRA_KEY and the path under the PATH extra. SAVED, CANCELLED and ERROR lower
     * pendingDownloadCount only for keys still active, and leave the foreground when it reaches
     * zero.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.WelbeRa.AllSongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.WelbeRa.AllSongs.extra.PATH");

                    // The autoplay extras are read from the updater's broadcast; startUpdater
                    // copied the downloader's extras into the updater request.
                    final boolean autoPlay =
                            intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoPlay) {
                        PendingIntent pendingIntent =
                                intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only a key still tracked as active lowers the count, so a download already
                    // ended by the downloader receiver is not counted twice.
                    if (isActiveDownload(uri)) {
                        if (activeDownloads != null) {
                            activeDownloads.remove(uri);
                            if (activeDownloads.isEmpty()) {
                                activeDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        --pendingDownloadCount;
                        if (pendingDownloadCount <= 0) {
                            pendingDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key that is no longer active still gets DOWNLOADED, so clients learn
                        // where the file is, without changing the count.
                        broadcastDownloaded(uri, path);
                    }
                }
            }

            // A cancelled update only ends the tracked download; clients get no broadcast.
            if ("com.WelbeRa.AllSongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0 &&
                        isActiveDownload(uri)) {
                    if (activeDownloads != null) {
                        activeDownloads.remove(uri);
                        if (activeDownloads.isEmpty()) {
                            activeDownloads = null;
                        }
                    }

                    --pendingDownloadCount;
                    if (pendingDownloadCount <= 0) {
                        pendingDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // A failed update ends the tracked download the same way, again without a client
            // broadcast.
            if ("com.WelbeRa.AllSongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0 &&
                        isActiveDownload(uri)) {
                    if (activeDownloads != null) {
                        activeDownloads.remove(uri);
                        if (activeDownloads.isEmpty()) {
                            activeDownloads = null;
                        }
                    }

                    --pendingDownloadCount;
                    if (pendingDownloadCount <= 0) {
                        pendingDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
