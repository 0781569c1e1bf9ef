/*
 * Drives a screen that lists a playlist of audio tracks and controls playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies. onCreate either builds
 * the playlist straight from resource arrays or asks Audio530186_PlaylistManager to load or expand
 * it. In the second case the result comes back as a local broadcast that installs the list and
 * syncs it into the service. onStart binds both services and registers three local receivers, and
 * onStop undoes all of that and saves an expandable playlist. Player controls send intents to the
 * service when its playlist matches this screen's; otherwise some controls move only the screen's
 * own cursor. Shuffle and repeat modes persist in a named preferences file, and row context menus
 * handle ringtones, sharing, downloads and a two-dialog track-info flow.
 */
package com.WelbeRa.AllSongs;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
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

public class Audio530186 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean initialFlag = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Obtained in onCreate. All three receivers are registered and unregistered through it, so
     * they only see broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Flipped on every blinker tick. It starts false, so the first tick after the blinker first
     * starts hides the current time.
     */
    private boolean titleBlinkVisible = false;

    // Toggles the current time view while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTime, so ticks that come before the
            // first time update do nothing.
            if (currentTimeView != null) {
                // The view is shown when the flag is true and hidden when it is false, and then
                // the flag flips, so successive ticks alternate: hide, show, hide.
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Last text passed to setTrackTitle, kept even when no title view was found. Saved as
     * "StatusText". Other code compares it with the no_track string to decide whether a title may
     * be overwritten or blanked.
     */
    private String statusText;

    /**
     * True from the moment dialog 2 is shown until its OK button or a cancel clears it. Saved
     * across recreation; when it is restored true, onCreate loads the playlist with a max age of 0
     * instead of one day.
     */
    boolean showingTrackInfo;

    @Override
    public void onDelayedAdLoad() {
        // The base class runs first, then the ad goes into the contentAdLayout container; onCreate
        // loads into the same container once at startup.
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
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
     * True when Playlist.isExpandable accepts this screen's track type and file arrays. Such a
     * list is loaded, expanded and saved through the playlist manager and the
     * Audio530186_playlist.json file rather than built in place. Saved as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;

    private boolean playFirstOnLoad;
    /**
     * Row index taken from the "AutoPlayTrack" intent extra, where -1 means none. Whichever of
     * onServiceConnected or refreshAdapter first runs with both a playlist and a service consumes
     * it and resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Set by the player connection callbacks. onStop unbinds when it or bindRequested is set, and
     * playTrack binds again when it is false.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;

    /**
     * Set by onRetainCustomNonConfigurationInstance and reset in every onPause, so it is true only
     * between a configuration-change retain and the next pause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list the adapter shows. It is replaced when the manager reports a loaded or expanded
     * list, and in onServiceConnected it is swapped for the service's own instance when
     * isSamePlaylist matches.
     */
    private Playlist playlist;

    private CacheListener playlistLoader;

    /**
     * Refresh action of the options menu, used as the loading indicator. It stays null until the
     * menu exists and also when needRefreshAction removes the item.
     */
    private MenuItem refreshItem;
    /**
     * Records an animation request made before the menu existed; onCreateOptionsMenu replays it.
     * Saved as "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the menu. It is true for expandable playlists and saved as
     * "NeedRefreshAction".
     */
    private boolean needRefreshAction;

    /**
     * seekBar, currentTimeView, totalTimeView and trackTitleView are found lazily with
     * findViewById. onStop nulls seekBar and trackTitleView so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Vibrant palette colour, applied as the background of the music_controls bar when the swatch
     * arrives.
     */
    private int toolbarColor;
    /**
     * Both colours are overwritten by applyToolbarTheme during onCreate. The initial value only
     * holds if no theme attribute provides one and no palette colour arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it
     * touch dialogs and views on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate, or -1 if no display was returned.
     */
    private int lastRotation = -1;

    /**
     * The trackInfo fields feed dialog 2. setTrackInfo or the metadata callback fill them,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation. trackInfoScrollY is the dialog's vertical scroll offset.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Uri of the last live stream whose metadata fetch returned null, saved under the key
     * "LastBad7Html". When a stream's uri equals it, dialog 3 skips the fetch and shows empty
     * stream info straight away.
     */
    volatile String lastBadHtml;

    /**
     * Item whose track info is being fetched while progress dialog 3 is up. It is saved as a
     * parcelable, so a recreated activity treats the track info as being restored. It is cleared
     * when the result is shown, the fetch fails or is cancelled, or the activity is destroyed.
     */
    AudioItem pendingItem;

    /**
     * The fetch in flight for dialog 3. It is cancelled when the progress dialog is cancelled or
     * the activity is destroyed, and nulled as soon as a result arrives.
     */
    MetadataTask metadataTask;

    /**
     * Inflated once in onCreateDialog for id 2. onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * -1 means not yet fetched; onCreate fills it from ThemeColors. It is passed to
     * ThemeColors.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. shareMenuEnabled instead decides whether the toolbar
     * share item stays.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * The code is 1, 2 or 3 for ringtone, notification or alarm, and the index is the row it
     * applies to. Together they carry one pending request across the rationale dialog, the system
     * settings screen and the permission callback. -1 in both means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    private void ensureStoragePermission(int requestCode, int trackIndex) {
        // Stored before the check because the rationale dialog and onRequestPermissionsResult run
        // later and need both values to finish the request.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage access already granted, the action runs at once and the pending pair is
        // cleared. For example, code 2 with index 5 sets row 5 as the notification sound.
        if (permission == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // When the platform wants a rationale, a dialog explains first and its OK button sends
            // the request with the stored code. Otherwise the request goes out directly. Either
            // way the answer arrives in onRequestPermissionsResult under the same code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio530186.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    // Declining or any other button clears the pending pair, so a
                                    // later settings result or permission callback has nothing to
                                    // resume.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from Android M on; earlier versions get true, so the
        // flow goes straight to the storage step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // OK opens the system write-settings screen for this app with request code 50.
        // onActivityResult then resumes with the stored pair if access was given. Cancel or any
        // other dismissal drops the pair.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri targets this app's own entry on the settings
                                // screen.
                                intent.setData(Uri.parse("package:com.WelbeRa.AllSongs"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument. A back
        // press or an outside touch goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(Audio530186.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 map to the same ringtone types as in ensureStoragePermission, and the row
        // comes from the index stored when the request began. Any other code goes to the base
        // class.
        switch (requestCode) {
            case 1: {
                // An empty grantResults array counts as a denial here, just like an explicit
                // refusal.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared after every code, including ones handled by the base class, so no stale request
        // survives a callback.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Nothing is added for an invalid index. When the row has an item, its title heads the
        // menu and the group 6 entry opens the track-info flow; otherwise a generic header is used
        // and that entry is left out.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs hasTelephony; notification, alarm and share depend
            // only on their flags.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean hasTelephony() {
        // Starts true, so a missing telephony service counts as having telephony. With the service
        // present, only a phone type of PHONE_TYPE_NONE gives false.
        boolean telephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            telephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return telephony;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play hands this screen's playlist to the service and starts at the list's current index,
        // or 0 without a list. resumePosition is zeroed just as it is on the other play paths.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.WelbeRa.AllSongs.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.WelbeRa.AllSongs.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop need only a bound service; they act on whatever the service is
            // playing.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, previous is forwarded to it. Otherwise only the
            // screen's cursor moves back and the rows redraw; nothing starts playing, and a
            // missing list shows a toast.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Works like previous: a matching service gets the next action, otherwise the local
            // list advances with a MANUAL trigger.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes and shows a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the binder's serviceRef. audioService may still be null after
            // this, so the steps below check it again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The controls are redrawn first. A paused service playing this list starts the time
            // blink again.
            updatePlayerUi();
            if (audioService != null
                    && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // When the service already holds a non-empty list that isSamePlaylist matches, the
            // screen adopts the service's instance, so both share one cursor and state, and the
            // adapter is pointed at it. A missing or empty service list is replaced with the
            // screen's list. A non-empty list for another playlist is left in place.
            if (playlist != null
                    && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null
                        && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // An intent-requested track takes priority over playFirstOnLoad. Unlike
                // refreshAdapter, this path plays it even when the service is busy. Both flags are
                // cleared, so refreshAdapter won't play the track a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }

            // The indicators are redrawn from the stored modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The cache service is switched to its current file, and this screen's own cache file
            // is requested, before a sync pass compares the rows with the cache.
            cacheService.setCurrent("audio_cache.dat");

            cacheService.requestLoad("Audio530186_cache.dat");
            // Each connect starts a fresh sync task. onStop cancels it, and onStartCancelled tests
            // inside the task end the loop early.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio530186.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On disconnect the flag is cleared so onStop skips unbindService, and playlistLoader
            // is dropped.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * audioService stays set after onStop and is only nulled in onDestroy, so a restarted screen
     * uses the old reference until it reconnects.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * One Toast reused by showToast.
     */
    private Toast toast = null;

    private CacheSyncTask cacheTask;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Background pass that reconciles each row's cache record with the files on disk and with what
     * the service is playing. It redraws the list afterwards if any record changed. It reads the
     * activity's fields through activity, which must be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio530186 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Becomes true whenever any setItemFlag or setItemStatus call runs, and onPostExecute
            // uses it to decide whether to redraw.
            boolean updated = false;
            if (activity.playlist != null
                    && activity.cacheService != null) {
                // With caching disabled, no file counts as present. Every record flagged as
                // downloaded loses its flag, and every record in state DOWNLOADED drops to NONE.
                boolean cacheAllowed = NetworkChecker.isEnabled();
                boolean autoDownload = NetworkChecker.isAutoDownload();

                if (activity.audioService != null) {
                    // Computed once for the whole pass.
                    boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another playlist.
                    // isSameAs then matches no row, so no row counts as current.
                    AudioItem currentAudioItem
                            = playingCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    // The loop stops early once the task is cancelled. Rows without an item are
                    // skipped.
                    int trackCount = activity.playlist.size();
                    for (int index = 0;
                         index < trackCount
                                 && !isCancelled();
                         ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }
                        String key = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(currentAudioItem);

                        // Two shapes of downloaded record are checked. A flagged record whose file
                        // has gone loses its flag. An unflagged record in state DOWNLOADED gets
                        // the flag if its file exists and drops to NONE if not. For example, an
                        // unflagged DOWNLOADED record with its file present becomes flagged and
                        // marks the pass as updated.
                        if (activity.cacheService.isDownloaded(key)) {
                            boolean cacheFileExists = false;
                            CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                            if (cacheItem.downloaded) {
                                if (cacheAllowed) {
                                    String cacheFilename = cacheItem.fileName;
                                    // A file counts only when its name is non-empty and its cache
                                    // path exists on disk.
                                    if (activity.cacheService != null
                                            && cacheFilename != null
                                            && cacheFilename.length() > 0
                                            && new File(activity.cacheService.getCachePath(cacheFilename)).exists()) {
                                        cacheFileExists = true;
                                    }
                                }
                                if (!cacheFileExists) {
                                    activity.cacheService.setItemFlag(key, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAllowed) {
                                    String cacheFilename = cacheItem.fileName;
                                    if (activity.cacheService != null
                                            && cacheFilename != null
                                            && cacheFilename.length() > 0
                                            && new File(activity.cacheService.getCachePath(cacheFilename)).exists()) {
                                        cacheFileExists = true;
                                    }
                                }
                                if (cacheFileExists) {
                                    activity.cacheService.setItemFlag(key, true);
                                } else {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // A queued download is resumed only while auto download is on, and
                            // only for downloadable items that are not live streams.
                            if (autoDownload
                                    && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable()
                                        && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.downloadQueued(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!playingCurrentPlaylist
                                    || !isCurrent)) {
                                activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The current row's status then follows the live service: STREAMING or
                        // PLAYING while it plays, PAUSED while it is paused. A stopped service
                        // leaves the status as it is. This check runs whether or not the row
                        // counts as downloaded.
                        if (playingCurrentPlaylist
                                && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(
                                            key, CacheItem.CacheState.STREAMING);
                                    updated = true;
                                } else {
                                    activity.cacheService.setItemStatus(
                                            key, CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(
                                        key, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service only the file-presence checks run, and play states
                    // are left untouched.
                    int trackCount = activity.playlist.size();
                    for (int index = 0;
                         index < trackCount
                                 && !isCancelled();
                         ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }
                        String key = audioItem.uri;

                        if (activity.cacheService.isDownloaded(key)) {
                            boolean cacheFileExists = false;
                            CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                            if (cacheItem.downloaded) {
                                if (cacheAllowed) {
                                    String cacheFilename = cacheItem.fileName;
                                    if (activity.cacheService != null
                                            && cacheFilename != null
                                            && cacheFilename.length() > 0
                                            && new File(activity.cacheService.getCachePath(cacheFilename)).exists()) {
                                        cacheFileExists = true;
                                    }
                                }
                                if (!cacheFileExists) {
                                    activity.cacheService.setItemFlag(key, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAllowed) {
                                    String cacheFilename = cacheItem.fileName;
                                    if (activity.cacheService != null
                                            && cacheFilename != null
                                            && cacheFilename.length() > 0
                                            && new File(activity.cacheService.getCachePath(cacheFilename)).exists()) {
                                        cacheFileExists = true;
                                    }
                                }
                                if (cacheFileExists) {
                                    activity.cacheService.setItemFlag(key, true);
                                } else {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
            }

            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Redraws happen only when a record changed. The isCancelled test guards the redraw in
            // addition to AsyncTask routing cancelled tasks to onCancelled.
            Boolean updated = (Boolean) result;
            if (!isCancelled()
                    && updated.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends without reposting once the service is gone. It also ends when onStop
            // has nulled seekBar.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                // getPosition returns -1 when there is no position, and the label then reads 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }

                // The updater reposts itself every 1000 ms only while the service is playing, so
                // pausing or stopping ends the loop at the next tick. updatePlayerUi starts it
                // again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void setTrackTitle(String title) {
        // The text is recorded even when the title view is missing, so later comparisons use what
        // was asked for.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio530186_activity_title);
    }

    private static String getAnalyticsEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio530186_activity_title);

        // The control bar comes from a ViewStub. NO_ID leaves the inflated root with the id its
        // layout gives it. If inflation gives no view, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play, pause, previous, next, shuffle and repeat all route to onClick; each is wired only
        // if the layout has it.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Later code calls recyclerView.getAdapter() without a null check, so the layout must
        // contain this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ThemeColors.getAccentColor(this);
        }

        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the info dialog was showing or a fetch was pending.
        // Either case makes the playlist load below use a max age of 0 instead of one day.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is shown at once, before any service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read on every create, so a recreated activity sees the launch intent's request
            // again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;

        // When the manager is idle, this screen picks the playlist source itself. When it is
        // already loading or expanding, the screen waits for the manager's broadcast and only
        // restores the refresh state.
        if (!Audio530186_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio530186_track_types,
                    R.array.Audio530186_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // The file is loaded with a max age of 86400000 ms, which is 24 hours, or 0 when
                // track info is being restored. The outcome arrives as PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
                loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built in place from the four resource arrays. It uses
                // the same key and id that expandPlaylist seeds, takes its modes from preferences,
                // and is shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio530186/playlist_968728_739462_530186";
                Playlist.Builder trackBuilder = builder.addTracks(this,
                        R.array.Audio530186_track_files,
                        R.array.Audio530186_track_titles,
                        R.array.Audio530186_track_descriptions,
                        R.array.Audio530186_track_types);
                trackBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();

                refreshAdapter();
            }
        } else {
            // On a fresh create the flags are computed here. On a recreate they come from the
            // saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio530186_track_types,
                        R.array.Audio530186_track_files);
            }

            // An expansion already under way gets its refresh animation, deferred until the menu
            // exists.
            if (Audio530186_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the theme's colours until a palette swatch arrives through
        // onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    private boolean isDifferentFromLastBad(String uri) {
        // A null uri gives false, so a null-uri stream is never fetched. A uri equal to the
        // recorded bad one also gives false.
        return uri != null
                && !uri.equals(lastBadHtml);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while the dialog is showing and its view exists.
        // Otherwise the key is absent and onCreate reads the default of 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int fallbackColor) {
        // -1 means the palette gave no vibrant colour, so the bar keeps its background. The
        // fallback colour still goes to applyToolbarTheme, where -1 again selects the theme
        // colours.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(fallbackColor);
    }

    private void applyToolbarTheme(int paletteColor) {
        // With -1, activeColor becomes the toolbar theme's text colour, or keeps its current value
        // when no theme attribute is set.
        if (paletteColor == -1) {
            int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainStyle(this, themeId));
            }
        } else {
            activeColor = paletteColor;
        }

        // inactiveColor equals activeColor unless the theme derives a separate inactive shade from
        // it.
        inactiveColor = activeColor;
        int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.obtainStyle(this, themeId), activeColor);
        }

        // Transport buttons and time labels take the active colour. Shuffle and repeat start
        // inactive here; the indicator updates recolour them by mode.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position is saved on every pause, so refreshAdapter can scroll back to it.
        savePlaybackState();
        retainingInstance = false;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Records the first fully visible row. RecyclerView.NO_POSITION, as when no row is
            // fully visible, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // getPreferences is this activity's own file. It is separate from the named file
            // getPrefs uses for the modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the pause
                    // completes.
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live here under "PLAYLIST_MODE" and "REPEAT_MODE". Any code
        // that opens the same file name sees them.
        return getSharedPreferences("com.WelbeRa.AllSongs.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePlaylist() {
        // The playlist goes to the manager through its static setCurrentPlaylist before the SAVE
        // request starts, and the manager writes it to Audio530186_playlist.json. The resulting
        // PLAYLIST_SAVED broadcast needs no action here.
        Intent intent = new Intent("com.WelbeRa.AllSongs.Audio530186.PlaylistManager.action.SAVE",
                null, this, Audio530186_PlaylistManager.class);
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.FILENAME", "Audio530186_playlist.json");
        Audio530186_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first is still connecting. The cache
        // service, by contrast, is bound on every start.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.WelbeRa.AllSongs.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra("com.WelbeRa.AllSongs.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and nulls all three, so every start registers a fresh set.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.WelbeRa.AllSongs.broadcast.STATE_CHANGED");
            filter.addAction("com.WelbeRa.AllSongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.WelbeRa.AllSongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.WelbeRa.AllSongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.WelbeRa.AllSongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.WelbeRa.AllSongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.WelbeRa.AllSongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.WelbeRa.AllSongs.Audio530186.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.WelbeRa.AllSongs.Audio530186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.WelbeRa.AllSongs.Audio530186.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.WelbeRa.AllSongs.Audio530186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.WelbeRa.AllSongs.Audio530186.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // On the very first start audioService is still null, so the disabled no-track state shows
        // until onServiceConnected redraws.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio530186_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested alone also triggers unbindService, because bindService was called even if
        // the connection has not arrived yet.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulled so the next updatePlayerUi or setTrackTitle finds fresh views; this also ends the
        // progress loop at its next tick.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {

        // The fetch is cancelled and the pending item dropped before the base class tears down, so
        // no late result posts a dialog.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;
        titleBlinker.stop();

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // An expandable list is refreshed on return. If the manager last reported EXPANDED, the
        // list is expanded again. If it reported SAVED, the file is reloaded with a max age of
        // 1000*60*60*24 = 86,400,000 ms, the same day used in onCreate.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistLoadStatus status = Audio530186_PlaylistManager.getStatus(this);
            if (status == PlaylistLoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistLoadStatus.SAVED) {
                loadPlaylistFile(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained for a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.WelbeRa.AllSongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.WelbeRa.AllSongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the service's playlist in line with a freshly loaded one
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing without a bound service or a loaded playlist. Callers assign the loaded
        // playlist to playlist first, so isSameObject below compares against that same object.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.refreshState();
                // When the service already holds this very instance, cursor and state are already
                // shared, so only the playback-state copy and the hand-over below run.
                if (!servicePlaylist.isSameObject(playlist)) {
                    // A service list for a different playlist is left alone, since the method
                    // returns before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only if its item there is the service's
                    // current item. Otherwise the current item is searched in the loaded list,
                    // first as an item and then by uri. For example, a service index of 4 with the
                    // playing track at row 6 of the loaded list gives 6.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1, or one the loaded list rejects, leaves its cursor where it
                    // was.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The loaded list takes over the service's live playback state.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The loaded list is handed over even when the service had none.
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.WelbeRa.AllSongs.Audio530186.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so the comparison is against the old list.
                // It is also true when the service has no list, and it can only be true while
                // audioService is non-null.
                boolean resetTrackIndex = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    resetTrackIndex = servicePlaylist == null
                            || servicePlaylist.isSamePlaylist(playlist);
                }

                // The modes are read from preferences first, so the loaded list takes the user's
                // current modes rather than any it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio530186_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded list is written back to the playlist file.
                    savePlaylist();

                    // Hands the new list to the service once more with a zeroed resume position,
                    // even after syncServicePlaylist, when the service had no list or the same
                    // playlist.
                    if (resetTrackIndex) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null
                            && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState()
                                == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }

            } else if ("com.WelbeRa.AllSongs.Audio530186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list the manager could not load is rebuilt by expanding the resource arrays.
                expandPlaylist();
            } else if ("com.WelbeRa.AllSongs.Audio530186.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the LOADED path except that nothing is saved here, since the expand
                // request asked the manager to save afterwards.
                boolean resetTrackIndex = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    resetTrackIndex = servicePlaylist == null
                            || servicePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio530186_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (resetTrackIndex) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The animation stops even when the manager returned no list.
                stopRefreshAnimation();
            } else if ("com.WelbeRa.AllSongs.Audio530186.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.WelbeRa.AllSongs.Audio530186.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status
                        = intent.getStringExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a name that is not a PlaylistLoadStatus constant. Of the
                    // error statuses, only a failed expansion stops the refresh animation.
                    PlaylistLoadStatus loadStatus
                            = PlaylistLoadStatus.valueOf(status);
                    switch (loadStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every service broadcast is dropped while the service plays another playlist, so the
            // controls mirror only this screen's list.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.WelbeRa.AllSongs.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.WelbeRa.AllSongs.extra.STATE");
                intent.getIntExtra("com.WelbeRa.AllSongs.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to name a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStateName);

                switch (state) {
                    // Preparing shows the now-playing text and the pause button, stops the blink
                    // and resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and makes the current time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // Stopped resets position and buttons and blanks the title, unless the title
                    // already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows are redrawn after every state change so their play markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.WelbeRa.AllSongs.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only once seekBar has been found.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.WelbeRa.AllSongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormat.format(newPosition));
                }
            } else if ("com.WelbeRa.AllSongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.WelbeRa.AllSongs.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. While the service is stopped, a real
                // title is blanked instead, unless the current text is already no_track.
                if (text == null
                        || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.WelbeRa.AllSongs.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.WelbeRa.AllSongs.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.WelbeRa.AllSongs.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        // ShoutcastInfo.empty() is compared by reference, so only that shared instance, like null,
        // selects the plain branch.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // With a stream title, the track title and stream title are joined by two platform
            // line separators. For example, "Radio" and "Song" give "Radio", a blank line, then
            // "Song". An empty stream title leaves the item title alone.
            trackInfoTitle = info.getStreamTitle().length() > 0
                    ? item.title + separator + separator + info.getStreamTitle()
                    : item.title;
            // Five lines, each on its own line: online or offline depending on whether status is
            // non-zero, current and unique listeners, peak listeners, maximum listeners, and
            // bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are emptied so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The finished task and item are cleared first, so a later cancel of dialog 3 has nothing
        // to cancel.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog work runs on the main-thread handler. Progress dialog 3 is removed, the
            // fields are filled, scroll resets to the top, and dialog 2 is shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Sections are filled only while the flag is set and the view exists.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView =
                                (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            // An empty or missing title shows track_has_no_title.
                            titleView.setText(
                                    trackInfoTitle != null
                                            && trackInfoTitle.length() > 0
                                            ? trackInfoTitle
                                            : getString(R.string.track_has_no_title));
                        }

                        // Each of artist, album, year, stream info and description works the same
                        // way: heading, divider line and text are shown only when the text is
                        // non-empty, and all three are GONE otherwise.
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText =
                                (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null
                                && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText =
                                (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null
                                && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText =
                                (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null
                                && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText =
                                (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null
                                && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText =
                                (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null
                                && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // The saved scroll offset is applied in a posted runnable, after
                                // the dialog has laid out its text. This happens only when a
                                // description is shown.
                                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scroll != null) {
                                    scroll.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }

                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3: {
                // The fetch starts from onPrepareDialog, so it runs each time dialog 3 is prepared
                // with a pending item.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // For a live stream, stream metadata is fetched unless the uri is the recorded
                    // bad one. A null result records the uri as bad, so the next request for it
                    // goes straight to empty stream info.
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingItem = item;
                            StreamMetadataTask.DownloadListener shoutcastCallback = new StreamMetadataTask.DownloadListener() {
                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    if (info == null) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamMetadataTask shoutcastTask = new StreamMetadataTask(shoutcastCallback);
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(item.uri);
                            return;
                        }
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }

                    // For other items, an asset is read from the app's assets and anything else is
                    // fetched over HTTP by uri. Both report to the same callback.
                    pendingItem = item;
                    TrackInfoListener metadataCallback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            metadataTask = null;
                            pendingItem = null;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    // The item's own title is used when the result has none. A
                                    // null result also gives empty artist, album and year, which
                                    // hides those sections.
                                    trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
                        metadataTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // The asset path is prefixed by the playlist folder when one is set.
                            // For example, folder "music" and uri "a.mp3" give "music/a.mp3",
                            // while a null or empty folder leaves the uri as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(getAssets().openFd(path));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        setTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    HttpMetadataTask urlTask = new HttpMetadataTask(metadataCallback);
                    metadataTask = urlTask;
                    urlTask.execute(item.uri);
                    return;
                }
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed.
                if (handler != null) {
                    // With no pending item, the dialog is cleared by a TrackInfoErrorTask posted
                    // to the handler.
                    handler.post(new TrackInfoErrorTask(this));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Set when bindService has been called but no connection has arrived yet, and cleared in
     * onStop after unbinding.
     */
    private boolean bindRequested = false;

    private void loadPlaylistFile(long maxAgeMillis) {
        // The manager loads Audio530186_playlist.json if it is no older than maxAgeMillis. Its
        // answer comes back as a broadcast to PlaylistManagerReceiver.
        Intent intent = new Intent("com.WelbeRa.AllSongs.Audio530186.PlaylistManager.action.LOAD",
                null, this, Audio530186_PlaylistManager.class);
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.FILENAME", "Audio530186_playlist.json");

        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as its context, click listener and
        // context-menu listener. Later calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(Audio530186.this,
                    Audio530186.this,
                    Audio530186.this, playlist,
                    R.layout.audio_list_row_audio530186);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row savePlaybackState stored, or to 0 when none was saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null
                && audioService != null) {
            // The requested track plays only when the service is stopped, or paused on another
            // playlist, so playback already under way is not interrupted. For example, with track
            // 2 of this list playing, a request for track 5 is skipped, but autoPlayTrack is still
            // cleared.
            if (autoPlayTrack >= 0) {
                boolean isPlayingCurrentPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !isPlayingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnLoad = false;
            } else if (playFirstOnLoad) {
                boolean isPlayingCurrentPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !isPlayingCurrentPlaylist)) {
                    playTrack(0);
                }
                playFirstOnLoad = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // A stored name always wins, and a missing key yields OFF. valueOf throws on an
            // unknown name, so the fallbacks below run only when there is no preferences object.
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // Same rules as getRepeatMode, with SEQUENTIAL as the default.
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void playTrack(final int index) {
        if (playlist != null) {
            // The cursor moves even when nothing ends up playing.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item comes from the adapter. Without an adapter, an item or a service, nothing
            // is sent.
            item = adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.WelbeRa.AllSongs.extra.TRACK_INDEX", index);
                startService(intent);

                // Nulled so the next title update finds the view again.
                trackTitleView = null;

                // If the connection is gone, as after onStop, the service is bound again with the
                // same play intent, and onServiceConnected redraws the controls.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.WelbeRa.AllSongs.Audio530186.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio530186_PlaylistManager.class);

        // The manager is seeded with an empty list that carries the same key, id and modes as the
        // in-place build in onCreate. It then fills that list from the four resource arrays passed
        // by id, and saves it afterwards.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio530186/playlist_968728_739462_530186";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio530186_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio530186_track_files);
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio530186_track_titles);
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio530186_track_descriptions);
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio530186_track_types);

        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.FILENAME", "Audio530186_playlist.json");

        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The animation runs until PLAYLIST_EXPANDED, an expansion error, or onStop.
        startRefreshAnimation();
    }

    private void stopTitleBlink() {
        // Acts only once the time view is known. Forcing it visible keeps the time from staying
        // hidden after a blink is stopped midway.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startRefreshAnimation() {
        boolean pending;
        // With the menu built, the refresh action view expands now. Otherwise the request is
        // recorded for onCreateOptionsMenu to replay.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }

        startProgressWhenReady = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * True when isSamePlaylist matches the service's playlist to this screen's, not only the very same
     * instance. Most controls act on the service only in that case.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    return true;
                }
            }
        }

        return false;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing is true and the service plays this list; in every other
        // case play shows. Exactly one of the two buttons is visible whenever both exist.
        boolean showPlay = !(playing && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updatePlayerUi() {
        // Looked up again on every call, so it also works after onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null
                    && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, in the same units getPosition
                    // reports.
                    seekBar.setMax(audioService.getDuration());

                    // The title is overwritten only when there is no title view or text yet, or
                    // when it reads no_track, so an error message set earlier stays.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    String relTime;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        relTime = TimeFormat.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        relTime = "0:00";
                    }
                    setCurrentTime(relTime);
                    int totalTime = audioService.getDuration();
                    String totalTimeString;
                    // A duration of -1 shows 0:00.
                    if (totalTime != -1) {
                        totalTimeString = TimeFormat.format(totalTime);
                    } else {
                        totalTimeString = "0:00";
                    }
                    setTotalTime(totalTimeString);

                    // Starts the once-a-second progress loop while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Set again on every call. A user drag seeks the service only while it plays this
                // list, but the time label follows the drag as long as a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service, or a service playing another list, the bar is disabled, the
                // labels read 0:00, the title shows no_track and the rows redraw.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                // SEQUENTIAL restores the shuffle icon in the inactive colour. SHUFFLE keeps the
                // current icon and tints it with the active colour.
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (mode) {
                // OFF and ALL_TRACKS use the plain repeat icon, and ONE_TRACK uses the repeat-one
                // icon. Only OFF is tinted with the inactive colour.
                case OFF:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reorders the screen's list right away. Turning it off only
            // changes the mode.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled separately only when hasSameOrder reports an order
            // different from the screen's list, or when the screen has no list.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE", which getShuffleMode reads back.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu entries pass null, so they change the mode without a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // Service, screen list, indicator and "REPEAT_MODE" preference are all updated, so the
            // next getRepeatMode reads the new mode.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setAsRingtone(int index, int type) {
        // External storage must be mounted before anything else is checked.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams are refused. A ringtone also needs telephony, while
                    // notification and alarm sounds do not. For example, with PHONE_TYPE_NONE a
                    // notification request goes ahead, but a ringtone request shows the
                    // unable_to_set_ringtone_on_wifi toast.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The work goes to SetRingtoneService with the item, the playlist folder
                        // and the type; its outcome comes back as a local broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.WelbeRa.AllSongs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.WelbeRa.AllSongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.WelbeRa.AllSongs.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        int resId;
        // Only the three RingtoneManager types map to a name. Any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is kept and its text replaced, so rapid toggles update a single toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                // The view is kept in trackInfoView for onPrepareDialog to fill. OK and cancel
                // both clear showingTrackInfo, so a recreate won't restore the dialog.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(Audio530186.this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(Audio530186.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // builds a fresh one. Nothing happens when no fetch is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon, or removed when sharing is off.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and an animation requested
        // earlier is replayed on it.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            // The shuffle entries leave handled false, so the item is also passed on to the base
            // class.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Repeat entries act only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The list position is saved before the playlist is expanded again from the
                // resource arrays.
                savePlaybackState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.share: {
                String text = "";
                // When the service has a track, the text is listening_to with the now-playing
                // title plus the item's uri when it has a link. Otherwise it is describeTrack of
                // the screen's current item. For example, title "Song" with a linked item gives
                // listening_to("Song"), a space, then the uri.
                if (audioService != null
                        && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null
                            && audioItem.hasLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                // With nothing else to say, the text names the app.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeColors.getAppName(this, accentColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }

            default: {
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subitem = null;
                // The submenus are checked from the stored modes, not from the playlist.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    subitem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subitem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subitem = null;
                switch (getRepeatMode()) {
                    case OFF:
                        subitem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        subitem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        subitem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                }

                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 50 comes back from the write-settings screen. If access was given, the stored
            // request continues with the storage step; otherwise the pair is dropped.
            case 50: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1
                            && pendingTrackIndex != -1) {
                        ensureStoragePermission(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The item id carries the track index and the group id the action, as set up in
     * onCreateItemContextMenu. An id of -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;

        switch (item.getGroupId()) {
            case 1: {
                // Groups 1 to 3 first ask for write-settings access when it is missing, then for
                // storage access, and finally set the sound.
                if (ringtoneEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, position);
                    } else {
                        ensureStoragePermission(1, position);
                    }
                }
                break;
            }

            case 2: {
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, position);
                    } else {
                        ensureStoragePermission(2, position);
                    }
                }
                break;
            }

            case 3: {
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, position);
                    } else {
                        ensureStoragePermission(3, position);
                    }
                }
                break;
            }

            case 4: {
                if (shareEnabled) {
                    // Shares one row through describeTrack, falling back to the app name when the
                    // text is empty.
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ThemeColors.getAppName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // pendingItem is set before showDialog(3), because that dialog's
                        // onPrepareDialog starts the fetch from it.
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Downloads the row and plays it when done. The play intent carries the
                        // index, playlist id, manager prefix, title, and a pending load intent so
                        // the playlist can be loaded again when it plays. Each PendingIntent takes
                        // a fresh request code from IdGenerator, since PendingIntents whose
                        // intents differ only in extras would otherwise be merged.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.WelbeRa.AllSongs.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.WelbeRa.AllSongs.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.WelbeRa.AllSongs.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.WelbeRa.AllSongs.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.WelbeRa.AllSongs.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio530186_PlaylistManager.getPrefix());
                        if (title != null
                                && !title.isEmpty()) {
                            playIntent.putExtra("com.WelbeRa.AllSongs.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio530186_PlaylistManager.createLoadIntent(this, "Audio530186_playlist.json");
                        playIntent.putExtra("com.WelbeRa.AllSongs.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        PendingIntent playPendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the same
                            // download, with autoplay and the pending play intent, is sent to it
                            // as a DOWNLOAD intent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.WelbeRa.AllSongs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.WelbeRa.AllSongs.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.WelbeRa.AllSongs.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.WelbeRa.AllSongs.extra.AUTOPLAY_INTENT", playPendingIntent);

                                startService(serviceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Queues the download without playing it, through the bound service or a
                        // DOWNLOAD intent with autoplay off.
                        if (cacheService != null) {
                            cacheService.downloadQueued(audioItem.uri);
                        } else {
                            intent = new Intent("com.WelbeRa.AllSongs.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.WelbeRa.AllSongs.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.WelbeRa.AllSongs.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 13: {
                if (playlist != null
                        && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15: {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: {
                // Pause and stop affect only the row that is current in the list the service
                // plays; any other row is ignored.
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);

                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 17: {
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case 18: {
                if (audioService != null
                        && playlist != null) {
                    boolean notifyAdapter = false;
                    // For the current row of the playing list, playback seeks to 0 and the stored
                    // progress is cleared. Other rows only have their stored progress cleared, and
                    // only while the cache service is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemKey(position), 0);
                        }
                        notifyAdapter = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemKey(position), 0);
                        notifyAdapter = true;
                    }
                    if (notifyAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Removes the cached copy, through the bound service or a DELETE intent.
                        if (cacheService != null) {
                            cacheService.delete(audioItem.uri);
                        } else {
                            intent = new Intent("com.WelbeRa.AllSongs.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.WelbeRa.AllSongs.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the share text for one track and wraps it in the listening_to string. Album, artist
     * and year, when present, follow the title in parentheses. For example, title "Song",
     * album "Best" and artist "Band" give "Song (Best, Band)". A linked item appends its uri after
     * a space. An item without a title uses its uri alone.
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            if (audioItem.title != null
                    && audioItem.title.length() > 0) {
                String title = audioItem.title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null
                        && album.length() > 0;
                boolean hasArtist = artist != null
                        && artist.length() > 0;
                boolean hasYear =
                        year != null
                                && year.length() > 0;
                if (hasAlbum
                        || hasArtist
                        || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                text = title;
                if (audioItem.hasLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else if (audioItem.uri != null
                    && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

}
