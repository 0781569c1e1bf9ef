/*
 * Shows one playlist of tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, while the playing itself is done by AudioService, reached through a bound
 * ServiceConnection and local broadcasts. The playlist is either built directly from resource
 * arrays or, when expandable, loaded, expanded and saved by Audio528204_PlaylistManager, which
 * reports back through PlaylistManagerReceiver; each new playlist is reconciled with the one the
 * service already holds. Both services and three receivers are attached in onStart and released in
 * onStop, so much state here may be null between them. A per-track context menu sets sounds after
 * a permission chain, shares, manages downloads and shows metadata in managed dialogs 2 and 3.
 */
package com.WelbeRa.AllSongs;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio player screen that lists the tracks of a playlist.
 * Actual playback is controlled by AudioService, which runs in the background.
 */
public class Audio528204 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Request codes for the storage permission; the same value also selects the sound type, both
     * in requestStoragePermission when the permission is already held and in
     * onRequestPermissionsResult, and it is parked in permissionRequestCode while the
     * write-settings screen is open.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Passed to startActivityForResult when opening the system write-settings screen;
     * onActivityResult matches it and then resumes the storage-permission step with the saved
     * request code and track index.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Used as context-menu group IDs, while each item's ID holds the track position, so
     * onContextItemSelected reads the action from getGroupId and the track from getItemId.
     * onCreateItemContextMenu adds only the ringtone, notification, alarm, share and track-info
     * entries; the other groups are only handled in onContextItemSelected.
     */
    private static final int MENU_TRACK_RINGTONE = 1;
    private static final int MENU_TRACK_NOTIFICATION = 2;
    private static final int MENU_TRACK_ALARM = 3;
    private static final int MENU_TRACK_SHARE = 4;
    private static final int MENU_GET_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD = 11;
    private static final int MENU_DOWNLOAD_QUEUED = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY_TRACK = 14;
    private static final int MENU_RESUME_TRACK = 15;
    private static final int MENU_PAUSE_TRACK = 16;
    private static final int MENU_STOP_TRACK = 17;
    private static final int MENU_RESET_TRACK = 18;
    private static final int MENU_DELETE = 19;

    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether a parent screen
     * can be navigated to.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state and compared with the no_track string to decide whether the title may be
     * replaced.
     */
    private String statusText;
    /**
     * Set from the binder in playerConnection and cleared only in onDestroy; it is null before the
     * first connection, so nearly every method checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True from cacheConnection's connect callback until onStop unbinds or the service
     * disconnects; onStop unbinds only when it is set.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created and executed each time AudioCacheService connects, then cancelled and dropped in
     * onStop so its result cannot redraw a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track-info dialog, inflated once by onCreateDialog(2); onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text; reset to 0 for every fresh lookup, saved while the
     * dialog is shown and re-applied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays; applyShoutcastInfo or the tag listener in
     * onPrepareDialog fills them, and they travel through the saved instance state so the dialog
     * can be rebuilt after recreation. An empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched while progress dialog 3 is up; it is saved as a
     * parcelable, and a non-null value after recreation makes onCreate treat track info as
     * pending.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it; cleared as soon as a result arrives.
     */
    MetadataTask pendingTask;
    /**
     * URI of the last live stream whose metadata lookup returned null; hasNewHtml compares against
     * it so the same stream is not queried again and gets empty info directly. Declared volatile
     * so a write from a callback thread is visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through Audio528204_PlaylistManager (load, expand, save)
     * instead of being built in onCreate from resource arrays; it also decides whether onStop
     * saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is started once both the playlist and the service are ready;
     * onCreate clears it, and refreshPlaylistList and onServiceConnected clear it after use.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Options-menu item whose action view is expanded to show a spinner; null while no menu exists
     * or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before refreshMenuItem existed; onCreateOptionsMenu replays
     * it, and it is saved in the instance state so a rotation keeps the spinner going.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item stays in the options menu; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list; it may be replaced by the service's own instance when both
     * describe the same playlist, so that current index and playback state are shared.
     */
    private Playlist playlist;
    private CacheListener cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet read; onCreate fills it from the theme, and it is passed to
     * ThemeColors.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;
    /**
     * Permission state carried across asynchronous dialogs and results; -1 means no request is
     * pending. Both fields are set together by the request methods and reset together when the
     * user declines or the result has been handled.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Initial colours until applyThemeColors replaces them with colours from the toolbar theme or
     * swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is set before bindService so a second onStart or playTrackAt does not bind
     * again while the connection is pending; onStop unbinds when either flag is set and clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches for the context-menu and share features; each is checked both when the menu is
     * built and when an item is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Blink phase: the next tick hides the time when false and shows it when true, then flips.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted from metadata callbacks
     * run there and may touch views.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none; it is played once and
     * then reset, and takes precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles playlists when the player service connects: if the service already holds a
     * non-empty playlist equal to this one, its instance is adopted so current index and state
     * match what is playing; if it holds none or an empty one, this playlist is handed over; a
     * different playlist is left alone. Pending autoplay runs afterwards.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef yields the service; get can give
            // null, which is why the following steps test audioService again.
            Audio528204.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio528204.this.serviceBound = true;
            Audio528204.this.refreshPlaybackUi();
            // A paused track on this playlist starts the blinking time display straight away
            // instead of waiting for a state broadcast.
            if (Audio528204.this.audioService != null && Audio528204.this.isCurrentPlaylistPlaying()
                    && Audio528204.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio528204.this.startTitleBlink();
            }
            if (Audio528204.this.playlist != null && Audio528204.this.audioService != null) {
                Playlist servicePlaylist = Audio528204.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio528204.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio528204.this.playlist = servicePlaylist;
                        // Every handover in this class resets resumePosition to 0 and turns
                        // auto-resume off, so playback started from this screen begins at the
                        // requested track rather than at a resumed position.
                        Audio528204.this.audioService.resumePosition = 0;
                        Audio528204.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio528204.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio528204.this.audioService.setPlaylist(Audio528204.this.playlist);
                    Audio528204.this.audioService.resumePosition = 0;
                    Audio528204.this.audioService.setAutoResume(false);
                }
                // Runs even when the service holds a different playlist; playTrackAt then hands
                // this playlist to the service. A specific track wins over the generic first-track
                // request, and both flags end cleared.
                if (Audio528204.this.autoPlayTrack >= 0) {
                    Audio528204.this.playTrackAt(Audio528204.this.autoPlayTrack);
                    Audio528204.this.autoPlayTrack = -1;
                    Audio528204.this.autoPlayPending = false;
                } else if (Audio528204.this.autoPlayPending) {
                    Audio528204.this.playTrackAt(0);
                    Audio528204.this.autoPlayPending = false;
                }
            }
            // Called last because getShuffleModeSetting and getRepeatModeSetting may fall back to
            // the service once it is known.
            Audio528204.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio528204.this.serviceBound = false;
        }
    };

    /**
     * Once the cache service connects, it selects the shared cache file, asks for this screen's
     * own cache file to be loaded, and starts a CacheSyncTask that reconciles item states with the
     * files on disk and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio528204.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio528204.this.cacheServiceBound = true;
            Audio528204.this.audioCacheService.setCurrent("audio_cache.dat");
            Audio528204.this.audioCacheService.requestLoad("Audio528204_cache.dat");
            // The task gets the activity through its field before execute, because doInBackground
            // reads the playlist and both services from it.
            Audio528204.this.cacheSyncTask = new CacheSyncTask();
            Audio528204.this.cacheSyncTask.activity = Audio528204.this;
            Audio528204.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio528204.this.cacheServiceBound = false;
            Audio528204.this.cacheListener = null;
        }
    };

    // Toggles the current time display while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView is found lazily elsewhere, so ticks before it exists change nothing.
            // Because titleBlinkOn starts false, the first tick hides the time; stopTitleBlink
            // forces it visible again.
            if (Audio528204.this.currentTimeView != null) {
                Audio528204.this.currentTimeView.setVisibility(Audio528204.this.titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                Audio528204.this.titleBlinkOn = !Audio528204.this.titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service once a second: it copies the position into the seek bar and time label,
     * then re-posts itself only while the service reports playing, so the chain ends by itself on
     * pause or stop and refreshPlaybackUi starts it again. It stops updating once onStop sets
     * seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio528204.this.audioService != null) {
                if (Audio528204.this.seekBar != null) {
                    int position = Audio528204.this.audioService.getPosition();
                    // -1 means the service has no position; the label then shows 0:00.
                    if (position != -1) {
                        Audio528204.this.seekBar.setProgress(position);
                        Audio528204.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        Audio528204.this.seekBar.setProgress(position);
                        Audio528204.this.setCurrentTime("0:00");
                    }
                    if (Audio528204.this.audioService.isPlaying()) {
                        Audio528204.this.seekBar.postDelayed(Audio528204.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text as the title followed by the non-empty album, artist and year in
     * parentheses, then the URI for linkable items; without a title the URI alone is used.
     * Example: title Song, no album, artist Band, year 1999 gives Song (Band, 1999). The text
     * always goes through the listening_to format, even when it is empty.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean albumAvailable = album != null && album.length() > 0;
                boolean artistAvailable = artist != null && artist.length() > 0;
                boolean yearAvailable = year != null && year.length() > 0;

                // Parentheses appear only if at least one of album, artist or year is present, and
                // commas go only between present parts, so a lone year gives Song (1999).
                if (albumAvailable || artistAvailable || yearAvailable) {
                    text = title + " (";
                    if (albumAvailable) {
                        text += album;
                        if (artistAvailable) {
                            text += ", " + artist;
                        }
                        if (yearAvailable) {
                            text += ", " + year;
                        }
                    } else if (artistAvailable) {
                        text += artist;
                        if (yearAvailable) {
                            text += ", " + year;
                        }
                    } else if (yearAvailable) {
                        text += year;
                    }
                    text = text + ")";
                } else {
                    text = title;
                }

                // Linkable items also expose their URI after the title text, separated by a space.
                if (audioItem.hasLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE before setting a sound. Without it the system dialog is
     * requested, after a rationale dialog if the platform asks for one, and
     * onRequestPermissionsResult completes the job; with it startSetRingtone runs at once. The
     * code and index are stored first because the rationale dialog and the permission result
     * arrive later and read them from the fields.
     */
    private void requestStoragePermission(int requestCode, int index) {
        // save the request code and track index in case we need them later.
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // We don't have WRITE_EXTERNAL_STORAGE permission so show the dialog box explaining why we need it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                this.showConfirmDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int choice) {
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored field is used as request code so
                                        // onRequestPermissionsResult can map it back to the sound
                                        // type.
                                        ActivityCompat.requestPermissions(Audio528204.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Audio528204.this.permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears both fields so a later result cannot
                                        // act on a stale track index.
                                        Audio528204.this.permissionRequestCode = -1;
                                        Audio528204.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Audio528204.this.permissionRequestCode = -1;
                                Audio528204.this.pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // We don't need to explain why we need the permission, we can show the permission
                // dialog directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            // We have the storage permission so skip the dialog and just do the job
            switch (requestCode) {

                // The request code maps to a RingtoneManager type; an unknown code does nothing
                // here but still clears the pending state below.
                case PERMISSION_REQUEST_RINGTONE: {
                    this.startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case PERMISSION_REQUEST_NOTIFICATION: {
                    this.startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case PERMISSION_REQUEST_ALARM: {
                    this.startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }

            }

            // The job ran synchronously, so nothing remains pending.
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED broadcast, handled by
     * PlaylistManagerReceiver, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist. onCreate
     * passes 0 while track info is being restored; otherwise callers pass 86400000 ms, that is 24
     * hours.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.WelbeRa.AllSongs.Audio528204.PlaylistManager.action.LOAD", null, this,
                Audio528204_PlaylistManager.class);
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.FILENAME", "Audio528204_playlist.json");
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the track-info fields for a live stream. Only null or the ShoutcastInfo.empty()
     * instance itself, compared by reference, counts as no info. With info, the title gains the
     * stream title and the stream text lists status, listeners, peak, limit and bitrate. Artist,
     * album and year are always cleared here.
     */
    private void applyShoutcastInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        String shoutcast;
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title Radio and stream title News give Radio, an empty line, then
            // News; an empty stream title leaves just Radio.
            this.trackInfoTitle = shoutcastInfo.getStreamTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getStreamTitle() : audioItem.title;
            // Any non-zero status counts as online; each statistic ends up on its own line, joined
            // with the platform line separator.
            shoutcast = new StringBuilder()
                    .append(this.getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcastInfo.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcastInfo.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Receives the stream lookup result, possibly off the main thread. Pending state is cleared at
     * once so cancelling dialog 3 no longer cancels a finished task; the field updates and dialog
     * swap are posted to the main thread, where the progress dialog is removed before the info
     * dialog is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio528204.this.removeDialog(3);
                    Audio528204.this.applyShoutcastInfo(audioItem, shoutcastInfo);
                    Audio528204.this.trackInfoScrollY = 0;
                    // showingTrackInfo must be set before showDialog because onPrepareDialog fills
                    // the info view only when it is true.
                    Audio528204.this.showingTrackInfo = true;
                    Audio528204.this.showDialog(2);
                    Audio528204.this.hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Recolours the shuffle indicator: sequential shows the shuffle icon in the inactive colour,
     * shuffle keeps the current drawable in the active colour; any other value falls back to the
     * inactive look and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;

                case SHUFFLE:
                    color = this.activeColor;
                    break;

                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this playlist and, separately, to the service's playlist, then
     * updates the icon, stores the mode name under PLAYLIST_MODE and shows the message. The stored
     * name is read back with valueOf, so renaming the enum constants would break stored settings.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist;
        if (this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only if its order differs from this playlist's;
            // when both fields point to the same object it was already shuffled above, and
            // hasSameOrder prevents a second reshuffle.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !audioServicePlaylist.hasSameOrder(this.playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = this.getPlayerPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getShuffleModeSetting call sees the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Recolours the repeat indicator: off uses the plain icon in the inactive colour, one-track
     * uses the repeat-one icon and all-tracks the plain icon, both in the active colour; the
     * SRC_IN filter applied after the switch is what the icon ends up with.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;

                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike setShuffleMode, the service is told through setRepeatMode rather than by editing its
     * playlist. Menu items pass a null message, so only the indicator button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = this.getPlayerPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            this.showToast(message);
        }
    }

    /**
     * One listener serves both buttons and switches on the button value; a back press or outside
     * touch goes to cancelListener instead, which is why callers reset their pending state in both
     * places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the caller says playing and the
     * service's playlist is this one, so playback of another playlist shows play here. Buttons are
     * looked up lazily and skipped if missing.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean playing;
        if (isPlaying && this.isCurrentPlaylistPlaying()) {
            playing = true;
        } else {
            playing = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service builds for it.
     */
    private boolean isCachedFile(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * False for a null URI and for the stream whose lookup last failed; true otherwise.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * On platforms that gate system settings, writing a sound needs the write-settings grant,
     * which only the system settings screen can give. After the user agrees, that screen opens for
     * this package, and onActivityResult continues with requestStoragePermission using the fields
     * stored here.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        // save the request code and track index in case we need them later.
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = index;

        this.showConfirmDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package named in this URI selects whose grant the settings
                                // screen shows.
                                intent.setData(Uri.parse("package:com.WelbeRa.AllSongs"));
                                Audio528204.this.startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio528204.this.permissionRequestCode = -1;
                                Audio528204.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio528204.this.permissionRequestCode = -1;
                        Audio528204.this.pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Hands the newly loaded playlist to the service, keeping the track that is currently playing.
    private void syncServicePlaylist(Playlist sourcePlaylist) {
        // Only acts when the service is connected. If the service holds another object for the
        // same playlist, the current index is kept when its item still matches the service's
        // current item; otherwise that item is searched in the new list, first as an item and then
        // by URI. Example: index -1 with current item X, found at position 5, makes 5 current. A
        // different playlist in the service stops here without a handover.
        if (this.audioService != null && sourcePlaylist != null) {
            Playlist audioPlaylist = this.audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.refreshState();
                if (!audioPlaylist.isSameObject(this.playlist)) {
                    if (!audioPlaylist.isSamePlaylist(sourcePlaylist)) {
                        return;
                    }
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = sourcePlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = sourcePlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // untouched.
                    if (sourcePlaylist.isValidIndex(currentIndex)) {
                        sourcePlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied even when both fields point to the same object, so
                // the list rows show the live state.
                sourcePlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(sourcePlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * One Toast is created lazily and reused, with its text replaced on each call; empty or null
     * messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Sets activeColor and inactiveColor and applies them to the controls. A textColor of -1 means
     * derive the colour from the toolbar theme; if that theme attribute is missing, activeColor
     * keeps its previous value. The inactive colour is derived from the theme given the active
     * one, or equals it without a theme. Called from onCreate with -1 and again when the toolbar
     * swatch is ready.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int themeAttr = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                textColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainStyle(this, themeAttr));
                this.activeColor = textColor;
            }
        } else {
            this.activeColor = textColor;
        }
        this.inactiveColor = this.activeColor;
        int themeAttr = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            this.inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.obtainStyle(this, themeAttr), this.activeColor);
        }
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Indicators start in the inactive colour; updateModeIcons later sets the colour that
        // matches the current modes.
        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Validates before handing the job to SetRingtoneService: external storage must be mounted, a
     * playlist must exist, the index must be valid, the item must not be a live stream, and a
     * ringtone needs a phone-capable device. A pendingTrackIndex of -1 fails the index check and
     * shows the could-not-get-item toast.
     */
    private void startSetRingtone(int index, int typeFlags) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            Playlist playlist = this.playlist;
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem audioItem = null;
            boolean valid = playlist.isValidIndex(index);
            if (valid) {
                audioItem = playlist.getItem(index);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // getSoundTypeName throws for types other than alarm, ringtone and
                    // notification; the callers in this class pass only those three.
                    String typeName = this.getSoundTypeName(typeFlags);
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, typeName),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if ((!this.isPhoneCapable()) && (typeFlags == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The item, the playlist folder and the sound type travel as extras of the service
                // intent.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.WelbeRa.AllSongs.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.WelbeRa.AllSongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.WelbeRa.AllSongs.SetRingtoneService.RINGTONE_TYPE", typeFlags);
                this.startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = this.getSoundTypeName(typeFlags);
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Makes trackIndex current, hands the playlist to the service and sends a play command. The
     * item is looked up through the adapter, so with no adapter or no service nothing starts,
     * although the index has already changed. startService is used besides binding, so the service
     * stays started when this screen unbinds in onStop.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.WelbeRa.AllSongs.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the cached view makes refreshPlaybackUi treat the title as stale and fetch
            // the service's now-playing text.
            this.trackTitleView = null;
            // Not bound yet: bind now and let onServiceConnected refresh the UI once the
            // connection arrives.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int type) {
        String string;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                string = this.getString(R.string.alarm_sound);
                break;
            }

            case RingtoneManager.TYPE_RINGTONE: {
                string = this.getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                string = this.getString(R.string.notification_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return string;
    }

    /**
     * statusText is updated even if the view is missing, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String titleOrMessage) {
        statusText = titleOrMessage;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleOrMessage);
        }
    }

    /**
     * Requests a fresh expansion from the resource arrays. An empty playlist descriptor with key,
     * expand policy, stored modes and this class name as id is published through the manager's
     * static slot; the intent carries only resource IDs and the file name, with saving after
     * expanding turned on. The reply is PLAYLIST_EXPANDED, which stops the spinner started here,
     * or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.WelbeRa.AllSongs.Audio528204.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio528204_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio528204/playlist_968728_739462_528204";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = this.getShuffleModeSetting();
        builder.repeatMode = this.getRepeatModeSetting();
        builder.id = this.getClass().getName();
        Audio528204_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio528204_track_files);
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio528204_track_titles);
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio528204_track_descriptions);
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio528204_track_types);
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.FILENAME", "Audio528204_playlist.json");
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Shows this.playlist in the list, creating the adapter on first use, and scrolls to the row
     * stored by savePlaybackPosition. Autoplay then needs both playlist and service, otherwise
     * onServiceConnected handles it. A request only starts playback when the service is stopped,
     * or paused on another playlist, so a track paused on this playlist is not restarted.
     */
    private void refreshPlaylistList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio528204));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // autoPlayTrack is consumed even when playback is not started, so it fires at most
            // once.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named store rather than getPreferences, so the modes are kept apart from this activity's
     * own preference file, which holds the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences("com.WelbeRa.AllSongs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default; valueOf throws IllegalArgumentException for an
     * unknown stored name. The fallbacks to the playlist, the service and OFF run only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences sharedPreferences = this.getPlayerPreferences();
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatModeSetting, with the PLAYLIST_MODE key and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences sharedPreferences = this.getPlayerPreferences();
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in this activity's own
     * preferences, together with the playlist's playback state and current index. Runs in onPause
     * and before a refresh; refreshPlaylistList reads listIndex back.
     */
    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service's playlist is the same playlist as this one, whatever the playback
     * state; stopped and paused count too.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Decides whether the context menu goes straight to the storage-permission step or first
     * through the write-settings screen.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        // The permission is granted by default on earlier versions
        return true;
    }

    /**
     * A missing TelephonyManager counts as capable; only a reported PHONE_TYPE_NONE hides the
     * ringtone entry and rejects ringtone requests.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu item exists, the spinner starts now and the flag is cleared; otherwise the flag
     * stays true and onCreateOptionsMenu calls this again once the item is found.
     */
    private void startRefreshSpinner() {
        this.refreshSpinning = true;
        if (this.refreshMenuItem != null) {
            this.refreshSpinning = false;
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    /**
     * Looks the seek bar up again if onStop dropped it, then zeroes both bar and time label.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Re-finds the seek bar on every call, since onStop drops it. When the service is missing or
     * holds another playlist, the controls are reset and disabled, the title shows no_track and
     * the list is redrawn. Otherwise the bar is enabled, its range and both times come from the
     * service, the progress poller starts if playing and the seek listener is installed.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if ((this.audioService == null) || (!this.isCurrentPlaylistPlaying())) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            this.stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            // The title is replaced only when stale: no cached view, no text yet, or the no_track
            // placeholder; this keeps error or stream text set by broadcasts.
            if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                this.setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            String time;
            if (position != -1) {
                seekBar.setProgress(position);
                time = TimeFormat.format(position);
            } else {
                seekBar.setProgress(0);
                time = "0:00";
            }
            this.setCurrentTime(time);

            int duration = audioService.getDuration();
            // A duration of -1 means unknown and is shown as 0:00.
            this.setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

            if (audioService.isPlaying()) {
                // Starts the once-a-second progress chain; progressUpdater keeps re-posting itself
                // while playing.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromTouch) {
                // Only user drags seek the service; progress set by the poller or by broadcasts
                // has fromTouch false and would otherwise seek playback back. The time label
                // follows the drag either way.
                if ((fromTouch) && (audioService != null)) {
                    if (isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        updatePlayPauseVisibility(this.audioService.isPlaying());
    }

    /**
     * Publishes this.playlist through the manager's static slot and asks the manager to write it
     * to the JSON file. Used from onStop and after a load; the PLAYLIST_SAVED reply needs no
     * action.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.WelbeRa.AllSongs.Audio528204.PlaylistManager.action.SAVE", null, this,
                Audio528204_PlaylistManager.class);
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.FILENAME", "Audio528204_playlist.json");
        Audio528204_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startTitleBlink() {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    /**
     * Stops only when the time view is known, and always leaves it visible afterwards.
     */
    private void stopTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleModeSetting());
        this.updateRepeatIcon(this.getRepeatModeSetting());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        Audio528204.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /*
     * Called just before the context menu associated with an item in the
     * list is created for responding to a long click on the item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Each entry uses the action constant as group and the row position as item id, a pairing
        // onContextItemSelected depends on. Invalid positions give an empty menu, and track info
        // is offered only when the item exists.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(MENU_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is also hidden on devices without telephony.
            if (this.ringtoneEnabled && this.isPhoneCapable()) {
                contextMenu.add(MENU_TRACK_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(MENU_TRACK_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(MENU_TRACK_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(MENU_TRACK_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio528204_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen: the result code is ignored and the grant is
     * checked directly. If granted and a request is pending, the storage-permission step continues
     * with the saved code and index; otherwise the pending state is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if ((this.permissionRequestCode != -1) && (this.pendingTrackIndex != -1)) {
                    this.requestStoragePermission(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                // We don't have WRITE_SETTINGS permission
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player controls; play, pause and stop need the bound service and do nothing
     * without it.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    // Play hands over this playlist and starts its current index, or 0 without a
                    // playlist, with player type 0.
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.WelbeRa.AllSongs.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.WelbeRa.AllSongs.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio528204.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When this playlist is loaded in the service, previous and next go to the
                // service. Otherwise only the highlighted track of the local playlist moves and
                // the list is redrawn; nothing plays.
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this,
                            this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this,
                            this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // A two-state toggle between sequential and shuffle, driven by the stored setting
                // rather than by the icon.
                if (this.getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (this.getRepeatModeSetting()) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /*
     * Handle the submenu item selected for a context menu event
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track position set when the menu was built; -1 means the item
        // did not come from the track menu, so it goes to the base class.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Sound-type entries go straight to the storage-permission step when settings are
            // writable, otherwise through the write-settings screen first; both paths end in
            // startSetRingtone.
            case MENU_TRACK_RINGTONE: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                    } else {
                        this.requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                    }
                }
                return true;
            }
            case MENU_TRACK_NOTIFICATION: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                    } else {
                        this.requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                    }
                }
                return true;
            }
            case MENU_TRACK_ALARM: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(PERMISSION_REQUEST_ALARM, trackIndex);
                    } else {
                        this.requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, trackIndex);
                    }
                }
                return true;
            }
            // Shares text built by formatNowPlaying for the selected track, falling back to the
            // app name inside listening_to when that text is empty.
            case MENU_TRACK_SHARE: {
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String nowPlaying = this.formatNowPlaying(audioItem);
                            String shareText = nowPlaying.length() == 0
                                    ? this.getString(R.string.listening_to, ThemeColors.getAppName(this, this.accentColor))
                                    : nowPlaying;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                return true;
            }
            // Only records the track and shows progress dialog 3; onPrepareDialog then starts the
            // metadata lookup for pendingTrackItem.
            case MENU_GET_TRACK_INFO: {
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        this.pendingTrackItem = trackItem;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // Downloads a track and arranges for it to play afterwards. A play intent for
            // AudioService carrying track index, playlist id, manager prefix, title and a pending
            // intent that reloads this playlist from its file is wrapped in an immutable
            // PendingIntent and given to the cache service. Live streams and non-downloadable
            // items are skipped.
            case MENU_DOWNLOAD: {
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(trackIndex);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep these PendingIntents apart,
                        // since the platform reuses an existing PendingIntent whose request code
                        // and intent match.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = downloadItem.title;
                        Intent playIntent = new Intent("com.WelbeRa.AllSongs.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.WelbeRa.AllSongs.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.WelbeRa.AllSongs.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.WelbeRa.AllSongs.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.WelbeRa.AllSongs.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio528204_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.WelbeRa.AllSongs.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio528204_PlaylistManager.createLoadIntent(this, "Audio528204_playlist.json");
                        playIntent.putExtra("com.WelbeRa.AllSongs.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (autoplayIntent != null) {
                            // The bound cache service is called directly; when it is not bound, a
                            // DOWNLOAD intent with the same autoplay data starts it.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(downloadItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.WelbeRa.AllSongs.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.WelbeRa.AllSongs.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.WelbeRa.AllSongs.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.WelbeRa.AllSongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            Audio528204.getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }
            // Queues a download without autoplay, using the bound cache service or else a DOWNLOAD
            // intent.
            case MENU_DOWNLOAD_QUEUED: {
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(trackIndex);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadQueued(downloadItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.WelbeRa.AllSongs.AudioCache.action.DOWNLOAD", null,
                                this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.WelbeRa.AllSongs.extra.FROM_URI", downloadItem.uri);
                        downloadIntent.putExtra("com.WelbeRa.AllSongs.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; without it the request is dropped.
            case MENU_CANCEL_DOWNLOAD: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem cancelItem = this.playlist.getItem(trackIndex);
                    if (cancelItem != null) {
                        this.audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                return true;
            }
            case MENU_PLAY_TRACK:
            case MENU_RESUME_TRACK: {
                this.playTrackAt(trackIndex);
                Audio528204.getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only when the selected row is the current track of this playlist
            // inside the service.
            case MENU_PAUSE_TRACK: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass());
                    this.startService(pauseIntent);
                }
                return true;
            }
            case MENU_STOP_TRACK: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    this.startService(stopIntent);
                }
                return true;
            }
            // Resets a track's saved progress to 0. For the current track in the service the
            // player also seeks to 0; other tracks need the cache service. The list is redrawn
            // when anything changed.
            case MENU_RESET_TRACK: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemKey(trackIndex), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemKey(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached copy through the bound cache service or, when it is not bound, a
            // DELETE intent.
            case MENU_DELETE: {
                if (this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(trackIndex);
                    if (deleteItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.delete(deleteItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.WelbeRa.AllSongs.AudioCache.action.DELETE", null,
                                this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.WelbeRa.AllSongs.extra.FROM_URI", deleteItem.uri);
                        this.startService(deleteIntent);
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons, sets up the list, restores
     * saved state and reads the autoplay extra. The playlist source then depends on the manager:
     * when idle, an expandable playlist is loaded from its JSON file and any other is built from
     * resource arrays and shown at once; when busy, its result arrives by broadcast. Services are
     * bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio528204_activity_title);
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize tells the list that item changes do not change its own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.accentColor == -1) {
            this.accentColor = ThemeColors.getAccentColor(this);
        }

        boolean trackInfoPending;
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            // A pending track item counts as track info in progress even when the info dialog
            // itself was not showing.
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent launchIntent = this.getIntent();
        if (launchIntent != null) {
            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is sent; its
        // broadcasts will deliver the playlist.
        if (!Audio528204_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio528204_track_types,
                    R.array.Audio528204_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Pending track info forces a max age of 0; otherwise saved data up to 86400000
                // ms, 24 hours, old is accepted.
                this.loadPlaylistWithMaxAge(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio528204/playlist_968728_739462_528204";
                Playlist.Builder resourceBuilder = builder.addTracks(this, R.array.Audio528204_track_files,
                        R.array.Audio528204_track_titles, R.array.Audio528204_track_descriptions,
                        R.array.Audio528204_track_types);
                resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleModeSetting();
                resourceBuilder.repeatMode = this.getRepeatModeSetting();
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistList();
            }
        } else {
            if (bundle == null) {
                // On a fresh start the expandable flag is computed; after recreation the restored
                // values stand.
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio528204_track_types, R.array.Audio528204_track_files);
            }
            if (Audio528204_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        this.applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info view and 3 the indeterminate progress shown during a
     * lookup. Each is created once and refilled by onPrepareDialog on every showDialog;
     * removeDialog(3) discards the progress dialog so the next lookup builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag stops onSaveInstanceState from saving the
                                // scroll and stops onPrepareDialog from refilling the view.
                                Audio528204.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Audio528204.this.showingTrackInfo = false;
                            }
                        }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running lookup and forgets
                        // the track, so no late result opens the info dialog.
                        if (Audio528204.this.pendingTask != null) {
                            Audio528204.this.pendingTask.cancel(true);
                            Audio528204.this.pendingTask = null;
                            Audio528204.this.pendingTrackItem = null;
                            Audio528204.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the toolbar when enabled and removed otherwise. The refresh item
     * stays only for expandable playlists, and a spinner request made before the menu existed is
     * replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, optionsMenu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = optionsMenu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = optionsMenu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, optionsMenu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata lookup and stops the blinker, whose runnable refers to this activity,
     * before the base class tears the screen down.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        this.titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * Repeat items need a playlist and otherwise go on to the base class. Shuffle items set the
     * mode but leave handled false, so they also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the playlist is rebuilt, so
                // refreshPlaylistList can return to it.
                this.savePlaybackPosition();
                this.expandPlaylist();
                Audio528204.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String text = "";
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, and appends the item's link; without a track in the service the
                // local current item is formatted; with nothing at all, the app name is used.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && (!trackTitle.equals(this.getString(R.string.no_track)))) {
                        text = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItemObj = this.audioService.getCurrentItem();
                    if ((audioItemObj != null) && (audioItemObj.hasLink())) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text = text + audioItemObj.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    text = this.formatNowPlaying(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, ThemeColors.getAppName(this, this.accentColor)) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (handled) {
            return true;
        }
        if (!super.onOptionsItemSelected(menuItem)) {
            return false;
        }
        return true;
    }

    /**
     * Saves the list position and playlist state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackPosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each section is shown or hidden with its heading and divider depending on
     * whether its text is non-empty. For dialog 3, the lookup matching the pending track starts:
     * stream metadata for live streams, tags from an asset file descriptor for assets, or an HTTP
     * tag read otherwise. Managed dialogs reappear after recreation, so a restored
     * pendingTrackItem restarts its lookup here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing to fill unless the info dialog is meant to be visible and its view was
            // inflated.
            if (!this.showingTrackInfo || this.trackInfoView == null) return;
            TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                        ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(this.trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(this.trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(this.trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(this.trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(this.trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the new text has been laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio528204.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            return;
        }
        if (id != 3) return;
        final AudioItem trackItem = this.pendingTrackItem;
        if (trackItem != null) {
            if (trackItem.type.isLiveStream()) {
                // A stream whose last lookup failed skips the network request and shows empty info
                // at once.
                if (this.hasNewHtml(trackItem.uri)) {
                    this.pendingTrackItem = trackItem;
                    StreamMetadataTask.DownloadListener streamListener = new StreamMetadataTask.DownloadListener() {
                        @Override
                        public void onResult(ShoutcastInfo shoutcastInfo) {
                            if (shoutcastInfo == null) {
                                // A null result marks this stream as failed for later requests;
                                // showTrackInfo treats null like empty info.
                                Audio528204.this.lastBadHtml = trackItem.uri;
                            }
                            Audio528204.this.showTrackInfo(trackItem, shoutcastInfo);
                        }
                    };
                    StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
                    this.pendingTask = streamTask;
                    streamTask.execute(new String[]{trackItem.uri});
                    return;
                }
                this.showTrackInfo(trackItem, ShoutcastInfo.empty());
                return;
            }
            this.pendingTrackItem = trackItem;
            // Shared by the asset and HTTP tasks. It clears pending state at once and posts the UI
            // work: remove the progress dialog, take the tag title or fall back to the item title,
            // fill album, artist and year, which become empty when info is null, and open dialog
            // 2.
            TrackInfoListener tagListener = new TrackInfoListener() {
                @Override
                public void onTrackInfo(final TrackInfo info) {
                    Audio528204.this.pendingTask = null;
                    Audio528204.this.pendingTrackItem = null;
                    if (Audio528204.this.uiHandler != null) {
                        Audio528204.this.uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio528204.this.removeDialog(3);
                                Audio528204.this.trackInfoTitle = info != null && info.title != null && info.title.length() > 0
                                        ? info.title : trackItem.title;
                                Audio528204.this.trackInfoAlbum = info != null ? info.album : "";
                                Audio528204.this.trackInfoArtist = info != null ? info.artist : "";
                                Audio528204.this.trackInfoYear = info != null ? info.year : "";
                                Audio528204.this.trackInfoShoutcast = "";
                                Audio528204.this.trackInfoDescription = trackItem.description;
                                Audio528204.this.trackInfoScrollY = 0;
                                Audio528204.this.showingTrackInfo = true;
                                Audio528204.this.showDialog(2);
                            }
                        });
                    }
                }
            };
            if (trackItem.isAsset()) {
                AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
                this.pendingTask = assetTask;
                try {
                    String uri = trackItem.uri;
                    String folder = this.playlist.folder;
                    // Example: folder music and uri a.mp3 give music/a.mp3; a null or empty folder
                    // uses a.mp3 alone. The playlist must be set here, since its folder is read.
                    String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    this.pendingTask = null;
                    this.pendingTrackItem = null;
                    if (this.uiHandler != null) {
                        this.uiHandler.post(new Audio528204TrackInfoFallback(this, trackItem));
                    }
                    return;
                }
            }
            HttpMetadataTask httpTask = new HttpMetadataTask(tagListener);
            this.pendingTask = httpTask;
            httpTask.execute(new String[]{trackItem.uri});
            return;
        }
        // No pending track: a runnable built from the activity is posted to report the failure.
        if (this.uiHandler != null) {
            this.uiHandler.post(new Audio528204TrackInfoErrorToast(this));
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens; any repeat
     * mode other than one-track or all-tracks checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu) {
        MenuItem menuItem = optionsMenu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleItem = subMenu.findItem(this.getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        menuItem = optionsMenu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatModeSetting();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(optionsMenu);
    }

    /**
     * Only the first grant result is checked because a single permission is requested. The stored
     * track index is used, and the pending state is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, coming back to the screen refreshes the data: an expanded status
     * expands again, a saved one reloads when under 24 hours old, and other statuses need nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistLoadStatus loadStatus = Audio528204_PlaylistManager.getStatus(this);
            if (loadStatus == PlaylistLoadStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (loadStatus == PlaylistLoadStatus.SAVED) {
                this.loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back, so the key strings must stay identical on both sides.
     * The scroll position is read from the live view only while the info dialog is showing;
     * otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player service unless a binding exists or is pending, binds the cache service, and
     * registers the three local receivers, each only while its field is null. onStop unregisters
     * and nulls them, so every start registers fresh ones. The final refresh usually shows the
     * reset state until onServiceConnected refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent dataIntent = new Intent("com.WelbeRa.AllSongs.audio.action.START", null, this, AudioService.class);
            dataIntent.putExtra("com.WelbeRa.AllSongs.extra.PLAYER_TYPE", 0);
            this.bindService(dataIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start; onStop unbinds it only after it has connected.
        this.bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                this.cacheConnection, Context.BIND_AUTO_CREATE);

        if (this.audioReceiver == null) {
            IntentFilter intentFilters = new IntentFilter("com.WelbeRa.AllSongs.broadcast.STATE_CHANGED");
            intentFilters.addAction("com.WelbeRa.AllSongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilters.addAction("com.WelbeRa.AllSongs.broadcast.POSITION_CHANGED");
            intentFilters.addAction("com.WelbeRa.AllSongs.broadcast.TRACK_CHANGED");
            intentFilters.addAction("com.WelbeRa.AllSongs.broadcast.ERROR");
            intentFilters.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilters);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilters2 = new IntentFilter("com.WelbeRa.AllSongs.SetRingtoneService.RINGTONE_SET");
            intentFilters2.addAction("com.WelbeRa.AllSongs.SetRingtoneService.ERROR");
            intentFilters2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilters2);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.WelbeRa.AllSongs.Audio528204.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.WelbeRa.AllSongs.Audio528204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.WelbeRa.AllSongs.Audio528204.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.WelbeRa.AllSongs.Audio528204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.WelbeRa.AllSongs.Audio528204.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        this.refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services and unregisters the receivers.
     * Cached views are dropped so they are looked up again, which also halts the progress poller,
     * as it checks seekBar.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio528204_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToFile();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshSpinner();
    }

    /**
     * A swatch of -1 leaves the controls background as it is; the text colour is applied either
     * way, with -1 meaning the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.WelbeRa.AllSongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.WelbeRa.AllSongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playlist manager results. Loaded and expanded playlists replace this.playlist, take
     * the stored repeat and shuffle modes, are reconciled with the service and shown; a loaded one
     * is also saved back and refreshes the playback UI. NOT_LOADED triggers an expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean handOverToService = true;
            if ("com.WelbeRa.AllSongs.Audio528204.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: handover happens only
                // with a connected service holding no playlist or the same one. This also keeps
                // the later setPlaylist call from running without a service.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    handOverToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist loadedPlaylist = Audio528204_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Stored settings override whatever modes came with the loaded playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    updateModeIcons();
                    // Saved right after the stored modes were applied to it.
                    savePlaylistToFile();
                    if (handOverToService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            }
            if ("com.WelbeRa.AllSongs.Audio528204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.WelbeRa.AllSongs.Audio528204.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    handOverToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist expandedPlaylist = Audio528204_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    updateModeIcons();
                    if (handOverToService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshSpinner();
                return;
            }
            if (!"com.WelbeRa.AllSongs.Audio528204.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.WelbeRa.AllSongs.Audio528204.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws for a status name it does not know.
                    switch (PlaylistLoadStatus.valueOf(statusExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the player UI from service broadcasts, but only while the service's playlist is this
     * one, so playback of another playlist leaves this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent dataIntent) {
            String action = dataIntent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.WelbeRa.AllSongs.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = dataIntent.getStringExtra("com.WelbeRa.AllSongs.extra.STATE");
                dataIntent.getIntExtra("com.WelbeRa.AllSongs.extra.PLAYER_TYPE", 0);

                // Preparing shows pause and zeroes progress; Stopped resets and blanks a real
                // title; Playing does a full refresh, which restarts the poller; Paused shows play
                // and blinks the time. The list is redrawn afterwards so the rows reflect the new
                // state.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseVisibility(false);
                        stopTitleBlink();
                        // The no_track placeholder is kept; only a real title is blanked.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseVisibility(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.WelbeRa.AllSongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = dataIntent.getIntExtra("com.WelbeRa.AllSongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            if ("com.WelbeRa.AllSongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackName = dataIntent.getStringExtra("com.WelbeRa.AllSongs.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, a new title is blanked if a real title
                // is already shown, matching the Stopped handling above.
                if (trackName != null && trackName.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackName = "";
                    }
                } else {
                    trackName = getString(R.string.no_track);
                }
                setTrackTitle(trackName);
                return;
            }
            if (!"com.WelbeRa.AllSongs.broadcast.TRACK_CHANGED".equals(action)
                    && "com.WelbeRa.AllSongs.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title.
                String errorMessage = dataIntent.getStringExtra("com.WelbeRa.AllSongs.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute; the task reads the playlist and both services through
         * it from its worker thread.
         */
        Audio528204 activity;

        /**
         * Walks the playlist and corrects each item's cache entry: a downloaded flag is dropped
         * when its file is gone or NetworkChecker.isEnabled() is false, and a DOWNLOADED state
         * gains the flag when the file exists or falls back to NONE. With the player connected it
         * also starts queued downloads when auto-download is on and sets playing, streaming,
         * paused or stopped states. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean itemsChanged = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheAllowed = NetworkChecker.isEnabled();
                boolean autoDownload = NetworkChecker.isAutoDownload();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylistPlaying
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The isCancelled check lets onStop end the walk early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cachedAudio = activity.audioCacheService.getCacheItem(uri);
                                if (cachedAudio.downloaded) {
                                    if (!(cacheAllowed && activity.isCachedFile(cachedAudio.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        itemsChanged = true;
                                    }
                                } else if (cachedAudio.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && activity.isCachedFile(cachedAudio.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }

                                CacheItem.CacheState state = cachedAudio.state;
                                // Queued downloads start only when auto-download is on and the
                                // item is downloadable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadQueued(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylistPlaying || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }

                            // The current track's state follows the player even without a cached
                            // download, and marks a change on every pass while playing or paused,
                            // so the list is redrawn each sync.
                            if (isCurrentPlaylistPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    itemsChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the downloaded flag and the file are reconciled;
                    // consistent entries are skipped with continue so they do not count as
                    // changes.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cachedAudio = activity.audioCacheService.getCacheItem(uri);
                                if (cachedAudio.downloaded) {
                                    if (cacheAllowed && activity.isCachedFile(cachedAudio.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cachedAudio.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && activity.isCachedFile(cachedAudio.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                itemsChanged = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(itemsChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only when the task was not cancelled and
         * something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
