/*
 * Runs a music player screen. It lists a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and mirrors playback state in a seek bar,
 * play/pause buttons, a title line and shuffle/repeat indicators. The playlist is built straight
 * from resource arrays, or, when it is expandable, obtained from Audio528206_PlaylistManager,
 * which answers LOAD, EXPAND and SAVE intents with local broadcasts handled by
 * PlaylistManagerReceiver. Playback events arrive as local broadcasts in AudioServiceReceiver and
 * are applied only while this screen's playlist is the one the service holds. Context-menu actions
 * set a track as ringtone, notification or alarm sound once write-settings and storage permissions
 * are granted, share it, manage its cached copy, or open a track-info dialog filled by a
 * background metadata task. onStart binds the services and registers the receivers, onStop
 * releases them, and shuffle and repeat modes persist in shared preferences.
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

public class Audio528206
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean loggingEnabled = true;
    /**
     * One checker shared by every instance, used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The value -1 means no color has been chosen yet. onCreate then replaces it with the theme's
     * accent color, and the share actions pass it to ThemeColors.getAppName for the fallback text.
     */
    int themeColor = -1;
    /**
     * Background color from onToolbarSwatchReady, painted onto the music_controls layout.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept apart from the view so it survives view
     * re-lookups and recreation (bundle key "StatusText"). Several handlers compare it with the
     * no_track string to decide whether the title may be overwritten or blanked.
     */
    private String statusText;
    /**
     * Together with pendingTrackIndex, this holds one sound-setting request (code 1 ringtone, 2
     * notification, 3 alarm) across the permission dialog, the system permission prompt and the
     * write-settings screen. The value -1 in either field means no request is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Created anew each time the cache service connects, and cancelled and cleared in onStop.
     */
    private Audio528206.CacheSyncTask cacheTask;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is created lazily by showToast and reused, with only its text swapped for
     * each new message.
     */
    private Toast toast = null;
    /**
     * activeColor and inactiveColor both start at the same value and are overwritten by
     * applyThemeColors. Active paints the transport controls and an engaged shuffle/repeat mode,
     * and inactive paints a mode that is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Set when playbackConnection connects and cleared in onDestroy. Nearly every caller checks it
     * for null first, because clicks and broadcasts can arrive before binding completes.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. Where it is still null, context actions 11, 12 and 19
     * send their request through a startService intent instead of a direct call.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBinding marks a bindService
     * call that has been issued, so onStop knows to unbind even if the connection never completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The visibility the blink runnable applies next. It flips on every tick, so the current-time
     * view alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Root view of the track-info dialog. It is inflated once by onCreateDialog(2) and later
     * searched by onPrepareDialog for the sections and by onSaveInstanceState for the scroll
     * position.
     */
    private View trackInfoView;
    private boolean cacheBound;
    /**
     * Created together with the activity on the main thread, so runnables posted from metadata
     * callbacks run on the UI thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Vertical scroll of the track-info dialog. It is captured in onSaveInstanceState, restored in
     * onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * This field and the five after it hold the text for the track-info dialog. All six are
     * written to the bundle, and a null or empty value hides that section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved in the bundle under "GettingTrackInfo" so
     * that after recreation onCreate knows the progress dialog was up, and it is cleared once the
     * result or a failure is handled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. The progress dialog's cancel listener and onDestroy cancel it
     * through this field.
     */
    MetadataTask pendingTask;
    /**
     * Uri of the last stream that returned no usable metadata, so the next request for it skips
     * the network. It is volatile because it is written from the metadata listener and read on the
     * UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe a playlist that must be loaded or expanded
     * through Audio528206_PlaylistManager, rather than built directly. It is persisted in the
     * bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started once both the playlist and the service are ready, and the flag
     * is then cleared so this happens only once.
     */
    private boolean pendingAutoPlay;
    private boolean configChanging;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It takes precedence over
     * pendingAutoPlay, and -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * This screen's playlist. It comes from resources in onCreate or from
     * Audio528206_PlaylistManager in the receiver, and the service connection may swap in the
     * service's own instance of the same list.
     */
    private Playlist playlist;
    private CacheListener pendingCallback;
    /**
     * Progress ticker that moves the seek bar and current-time text to the service's position. It
     * is posted by refreshPlaybackUi and reposts itself while playback continues.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position, so the time text falls
                    // back to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Audio528206.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        Audio528206.this.setCurrentTime("0:00");
                    }
                    // The ticker reposts itself only while the service is playing, so it stops on
                    // pause or stop and resumes only when refreshPlaybackUi posts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio528206.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Playback service connection. On connect it reconciles this screen's playlist with the
     * service's, honors any pending auto-play, and redraws the controls.
     */
    private ServiceConnection playbackConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is expected to be a ServiceBinder, and the service is read from its
            // serviceRef.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            serviceBound = true;
            Audio528206.this.refreshPlaybackUi();
            // A paused service playing this list makes the elapsed time blink, as on a Paused
            // broadcast.
            if (audioService != null && Audio528206.this.isCurrentPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio528206.this.startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty list, the branch below adopts it when it is the
                // same playlist. If the service holds nothing, the else branch hands this screen's
                // list to the service.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance means the current index and state seen here
                    // match what is actually playing, and the adapter is pointed at the same
                    // object.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // Auto-play after connecting: an explicit autoPlayTrack wins over pendingAutoPlay
                // (track 0). Both are cleared so the start happens only once. Unlike
                // refreshAdapter, this path starts the track without checking whether the service
                // is already busy.
                if (autoPlayTrack >= 0) {
                    Audio528206.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    Audio528206.this.playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Runs even when no playlist exists yet, so the shuffle and repeat icons always
            // reflect the saved preferences after binding.
            Audio528206.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Cache service connection. On connect it opens the cache data files and starts a
     * CacheSyncTask that reconciles each track's cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio528206.this.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            Audio528206.this.cacheBound = true;
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.requestLoad("Audio528206_cache.dat");
            // The task must receive its activity before execute, because doInBackground reads the
            // playlist and both services through that field.
            Audio528206.this.cacheTask = new CacheSyncTask();
            Audio528206.this.cacheTask.activity = Audio528206.this;
            Audio528206.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio528206.this.cacheBound = false;
            // The cache callback is dropped together with the binding.
            Audio528206.this.pendingCallback = null;
        }
    };
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and kept null when that item is
     * removed. startRefreshAnimation and stopRefreshAnimation act on the item only when it exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed. onCreateOptionsMenu replays
     * it, and it is saved in the bundle as "StartProgressWhenActionReady".
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * These button and text views are looked up lazily on first use. onStop nulls the seek bar and
     * title view so they are looked up again after the screen returns.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * True while the track-info dialog is meant to be showing. Its buttons clear it, and
     * onSaveInstanceState persists it.
     */
    boolean showingTrackInfo;
    /**
     * Timer driving the paused-time blink. startBlinking and stopBlinking start and stop it, and
     * onDestroy stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable(){

        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Toggles between VISIBLE and INVISIBLE. INVISIBLE keeps the layout space,
                // so the controls do not shift while the paused time blinks.
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share text for an item. For example, title "Song", artist empty, album "Live" and
     * year "2001" give "Song (Live, 2001)", and only a year gives "Song (2001)". The result is
     * wrapped in the listening_to string.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail exists. A bare title stays
                // as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For items with a link, the uri follows the title after a space.
                text = audioItem.hasLink() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                // With no title, the uri alone is used. With neither, the text stays empty and
                // listening_to is formatted with an empty string.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Last step before a track becomes a system sound: it makes sure storage write permission is
     * granted, then calls applyAsSound. Callers reach it only once write-settings access is known
     * to be available.
     */
    private void saveTrackWithPermission(int requestCode, int trackIndex) {
        // The code and track are stored before any dialog, because the permission result and the
        // dialog listeners read them back from these fields.
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirm dialog explains the
            // request first, and only OK leads to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // BUTTON_POSITIVE starts the system permission
                        // request. Any other button, or cancelling, drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio528206.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The answer arrives in onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes map to sound types 1 → 1 (ringtone), 2 → 2 (notification) and 3 → 4
            // (alarm), the values getSoundTypeLabel accepts.
            switch (requestCode) {
                case 1: {
                    this.applyAsSound(trackIndex, 1);
                    break;
                }
                case 2: {
                    this.applyAsSound(trackIndex, 2);
                    break;
                }
                case 3: {
                    this.applyAsSound(trackIndex, 4);
                }
            }
            // The request has been carried out, so the pending state is cleared.
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file. maxAgeMillis is passed through
     * unchanged, for example 86400000 ms, which is 24 hours, from onCreate and onRestart. The
     * result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.WelbeRa.AllSongs.Audio528206.PlaylistManager.action.LOAD", null, this, Audio528206_PlaylistManager.class);
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.FILENAME", "Audio528206_playlist.json");
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    // Fills the track info fields from a stream's Shoutcast metadata.
    private void fillShoutcastTrackInfo(AudioItem audioItem, ShoutcastInfo info) {
        // The title becomes the item title, two line separators and the stream title, for example
        // "Radio", a blank line, then "Song". The block below it lists online/offline status,
        // listeners, peak, maximum and bitrate, one per line.
        String shoutcastText;
        // Compared by reference with ShoutcastInfo.empty(), so null or that shared instance means
        // no metadata. In that case only the item title is shown.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getStreamTitle().length() > 0 ? audioItem.title + separator + separator + info.getStreamTitle() : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked for streams, so onPrepareDialog hides those sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Metadata listeners call this with a stream's result. It clears the pending fields at once,
     * so a later cancel or state save ignores the finished request, and posts the dialog swap to
     * the UI thread.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    // The progress dialog (id 3) is removed before the info dialog (id 2) opens,
                    // so the two never show together.
                    Audio528206.this.removeDialog(3);
                    Audio528206.this.fillShoutcastTrackInfo(audioItem, info);
                    Audio528206.this.trackInfoScrollY = 0;
                    Audio528206.this.showingTrackInfo = true;
                    Audio528206.this.showDialog(2);
                    Audio528206.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Shuffle indicator: SEQUENTIAL and any other value reset the icon and use the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // SHUFFLE only recolors the indicator and keeps the drawable set earlier.
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's. It updates the icon,
     * saves the mode under "PLAYLIST_MODE", and shows message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only if its order now differs from this screen's,
            // or if there is no local list. A list shared with, or already matching, the local one
            // is therefore not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // Saved preferences are what getShuffleMode reads back, so the indicator, menu checks and
        // later playlists all follow this value.
        SharedPreferences preferences = this.getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Repeat indicator: OFF and unknown values use the plain repeat icon with the inactive color,
     * ONE_TRACK the repeat-one icon, and ALL_TRACKS the plain icon, both of the latter in the
     * active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Same flow as setShuffleMode for the repeat mode: it sets the service and local playlist,
     * redraws the indicator, saves "REPEAT_MODE" and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = this.getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OK and Cancel share onClickListener, which tells them apart by the button value. Dismissing
     * by back or outside touch goes to onCancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing and the service is playing this activity's list.
        // Otherwise play is shown.
        boolean showPause = playing && this.isCurrentPlaying();
        // The buttons are fetched on first need, because this can run before onCreate has inflated
        // the controls.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, a non-empty name is given, and the cache path it
     * maps to exists on disk.
     */
    private boolean isCachedFilePresent(String filename) {
        return this.audioCacheService != null && filename != null && filename.length() > 0 && new File(this.audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * True for a non-null uri other than the last one known to give no stream metadata, so a known
     * failure is not fetched again.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Stores the request like saveTrackWithPermission, then offers to open the system
     * write-settings screen. onActivityResult picks up the request afterwards.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // BUTTON_POSITIVE opens the system screen for this package's
                // write-settings access. Request code 50 is matched in onActivityResult. Other
                // buttons drop the pending request.
                switch (which) {
                    default: {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The screen opens for this application's own package.
                        intent.setData(Uri.parse("package:com.WelbeRa.AllSongs"));
                        Audio528206.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Without a service or loaded playlist nothing happens. When the service holds no list,
        // the loaded one is simply handed over.
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.refreshState();
                // When the service already holds this screen's playlist object, the index
                // reconciliation below is skipped and only the state is copied.
                if (!servicePlaylist.isSameObject(this.playlist)) {
                    // A service playing a different playlist is left alone, and the loaded list is
                    // not handed to it.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item at it is still the service's
                    // current item. Otherwise the current item is searched in the loaded list,
                    // first as an item and then by its uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the loaded playlist's own
                    // current index unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list takes the service's playback state, so the list rows show what
                // is actually happening.
                loadedPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Colors the player controls. A color of -1 means the toolbar theme's text color is used, and
     * if there is no toolbar theme the previous activeColor stays. inactiveColor is derived from
     * the theme with getInactiveColor, and otherwise equals activeColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeAttrs.getTextColor(ThemeAttrs.obtainStyle(this, themeResId));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        // Without a toolbar theme, the off state of the indicators has the same color as the on
        // state.
        this.inactiveColor = this.activeColor;
        int themeResId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.obtainStyle(this, themeResId), this.activeColor);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentView = (TextView)this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start in the inactive color. updateModeIndicators later recolors the
        // engaged one.
        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Hands a track to SetRingtoneService as a ringtone (1), notification (2) or alarm (4) sound.
     * It checks external storage, the track index, the item type and the device's phone support
     * first, and shows a toast when any check fails.
     */
    private void applyAsSound(int trackIndex, int soundType) {
        // "mounted" is the Environment.MEDIA_MOUNTED state. Any other storage state stops the
        // operation with a toast naming the sound type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // Live streams cannot become a sound, so the toast names the requested type
                    // and the method returns.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs phone support. Notification and alarm sounds go
                    // through on any device.
                    if (!this.isPhoneCapable() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the sound type.
                        // Its outcome returns as a RINGTONE_SET or ERROR broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.WelbeRa.AllSongs.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.WelbeRa.AllSongs.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.WelbeRa.AllSongs.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Makes trackIndex current and asks the service to play it. Nothing is sent unless the adapter
     * has an item at that index and the service reference exists.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            // The service gets this screen's playlist first, so the index in the PLAY intent
            // refers to this list.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.WelbeRa.AllSongs.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view makes the next refreshPlaybackUi take the title from
            // the service again.
            this.trackTitleView = null;
            // If the connection is not yet up, the same intent is used to bind. onServiceConnected
            // then refreshes the UI, so the method returns early.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its label: 1 ringtone, 2 notification sound, 4 alarm sound. Any other
     * value throws IllegalArgumentException. In this file applyAsSound is only called with these
     * three types.
     */
    private String getSoundTypeLabel(int soundType) {
        int labelId;
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case 1: {
                labelId = R.string.ringtone;
                break;
            }
            case 2: {
                labelId = R.string.notification_sound;
                break;
            }
            case 4: {
                labelId = R.string.alarm_sound;
            }
        }
        return this.getString(labelId);
    }

    /**
     * statusText is updated even when the view is missing, so the text can be saved and restored
     * later.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from resource arrays through the manager. The empty playlist with its
     * key, modes and id is registered with setCurrentPlaylist before the EXPAND intent goes out,
     * and the refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.WelbeRa.AllSongs.Audio528206.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio528206_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio528206/playlist_968728_739462_528206";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio528206_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio528206_track_files);
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio528206_track_titles);
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio528206_track_descriptions);
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio528206_track_types);
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.FILENAME", "Audio528206_playlist.json");
        // The manager is told to save after expanding, so the next start can load the saved file
        // instead of expanding again.
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current playlist. It creates the adapter the first time and otherwise swaps the
     * list in, restores the saved scroll row, and then handles a pending auto-play.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio528206));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // "listIndex" is written by savePlaybackState. It defaults to row 0.
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // A pending auto-play only starts a track when the service is stopped, or is paused
            // on a different list. Note that && binds tighter than ||. Anything already playing is
            // not interrupted, and the request is dropped either way.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                // The auto-play request is dropped whether or not it was used.
                this.autoPlayTrack = -1;
            } else {
                if (!this.pendingAutoPlay) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            // Reached only with a bound service and a playlist. Without them, the auto-play flags
            // wait for onServiceConnected.
            this.pendingAutoPlay = false;
        }
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes. Unlike getPreferences,
     * which is scoped to this activity class and holds the list position, it is not tied to this
     * class.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.WelbeRa.AllSongs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saved repeat mode, defaulting to OFF. A stored name must match a RepeatMode constant, or
     * valueOf throws. The playlist and service fallbacks are reached only when the preferences
     * object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = this.getAppPreferences();
        Playlist.RepeatMode repeatMode;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as getRepeatMode for the shuffle mode, with default SEQUENTIAL, stored under
     * "PLAYLIST_MODE".
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPreferences = this.getAppPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Saves the list position, the playlist's playback state and its current track in this
     * activity's preferences. It runs on pause and before a refresh.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, and row 0 is stored instead.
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
     * True only when both the service and this screen's playlist exist and the service holds the
     * same playlist. AudioServiceReceiver and the transport controls rely on this check.
     */
    private boolean isCurrentPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 (M), apps need no runtime write-settings grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device without a TelephonyManager counts as phone-capable. Only PHONE_TYPE_NONE disables
     * ringtones.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu is not built yet, the
     * request is stored and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.startProgressPending = pending;
    }

    /**
     * Puts the seek bar and current-time text back to the start. It is used when the service
     * reports Stopped.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Collapses the refresh progress and drops any stored request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressPending = false;
    }

    /**
     * Redraws all playback controls from the service. The seek bar is looked up every time,
     * because onStop clears it.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when no title has been shown yet,
                    // or when it still reads no_track. Text set by broadcasts is otherwise kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    this.setCurrentTime(positionText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        // Starts the one-second ticker. A ticker still pending from an earlier
                        // call is not removed first.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Dragging the bar seeks only while this list is the one playing. The time text
                // follows the finger in any case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (Audio528206.this.isCurrentPlaying()) {
                                audioService.seekTo(progress);
                            }
                            Audio528206.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // Not playing this list: the bar is disabled and zeroed, the buttons show play, the
            // times reset, the title reads no_track and blinking stops.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            // The rows are redrawn so none of them keeps a playing or paused mark.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is registered with the manager before the SAVE intent is sent. A PLAYLIST_SAVED
     * or ERROR broadcast follows.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.WelbeRa.AllSongs.Audio528206.PlaylistManager.action.SAVE", null, this, Audio528206_PlaylistManager.class);
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.FILENAME", "Audio528206_playlist.json");
        Audio528206_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Does nothing until the time view has been looked up. Afterwards it leaves the view visible,
     * even if the timer stopped during a hidden tick.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators are drawn from the saved preferences, not from the playlist object.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        this.playTrack(trackIndex);
        Audio528206.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. Group ids pick the action: 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. The track index rides along as the item id, and
     * onContextItemSelected reads both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = this.playlist.getItem(trackIndex);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on phone-capable devices, matching the check in
            // applyAsSound.
            if (this.ringtoneEnabled && this.isPhoneCapable()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio528206_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // "material" is passed as given to the shared parent checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If access
     * is now allowed, the stored request moves on to the storage permission step. If not, it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.saveTrackWithPermission(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player controls. Play and pause go to the service by intent. Prev and next move the service
     * when this list is playing, and otherwise move only the local cursor. The indicator buttons
     * cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Play resumes at the playlist's current index, or index 0 when there is no
                    // playlist.
                    intent.putExtra("com.WelbeRa.AllSongs.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.WelbeRa.AllSongs.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio528206.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When another list (or none) is playing, prev and next only move this playlist's
                // cursor and redraw the rows. Nothing starts playing.
                if (this.isCurrentPlaying()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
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
                if (this.isCurrentPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and confirms the new mode with a
                // toast.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Handles a long-press menu choice. The group id selects the action and the item id is the
     * track index. Groups 1–3 go through the permission chain, 4 shares, 6 opens track info, and
     * 11–19 drive playback and the cache.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no track, so the choice is left to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 stores the item and opens the progress dialog. onPrepareDialog(3) then starts
        // the right metadata task.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        // Each sound group first checks write-settings access. Without it, the system screen is
        // offered and the request resumes in onActivityResult.
        switch (groupId) {
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.saveTrackWithPermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.saveTrackWithPermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.saveTrackWithPermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            }
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = this.describeNowPlaying(audioItem);
                            // Built the same way as the options-menu share, with the app name from
                            // ThemeColors as the fallback.
                            String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ThemeColors.getAppName(this, this.themeColor)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Group 11 downloads a track and plays it afterwards. A PendingIntent to the service's
            // PLAY action is prepared, carrying the track, playlist id, manager prefix, title and
            // a second PendingIntent that reloads the playlist, and it is handed to the cache
            // download.
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // play and load intents do not replace each other.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.WelbeRa.AllSongs.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.WelbeRa.AllSongs.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.WelbeRa.AllSongs.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.WelbeRa.AllSongs.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.WelbeRa.AllSongs.extra.PLAYLIST_MANAGER_PREFIX", Audio528206_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.WelbeRa.AllSongs.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio528206_PlaylistManager.createLoadIntent(this, "Audio528206_playlist.json");
                        playIntent.putExtra("com.WelbeRa.AllSongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingIntent != null) {
                            // When the cache service is bound it is called directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.WelbeRa.AllSongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.WelbeRa.AllSongs.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.WelbeRa.AllSongs.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.WelbeRa.AllSongs.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(downloadIntent);
                            }
                            Audio528206.getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            // Group 12 queues a download with no auto-play. Live streams and items that are not
            // downloadable are skipped.
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadQueued(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.WelbeRa.AllSongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.WelbeRa.AllSongs.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.WelbeRa.AllSongs.extra.AUTOPLAY", false);
                        this.startService(intent);
                        return true;
                    }
                }
                break;
            }
            // Group 13 cancels a download. It needs a bound cache service, because there is no
            // intent fallback.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Groups 14 and 15 both just play the chosen track.
            case 14:
            case 15: {
                this.playTrack(itemId);
                Audio528206.getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Groups 16 and 17 pause or stop only if the chosen row is the current track of the
            // list the service is playing.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            // Group 18 resets saved progress. For the playing track the service also seeks to 0,
            // and for any other track only the cache progress under its item key is cleared.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemKey(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemKey(itemId), 0);
                        changed = true;
                    }
                    // The rows are redrawn so progress marks update. Without an adapter the switch
                    // falls through to the final return.
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Group 19 deletes the cached file, directly or by a DELETE intent when the cache
            // service is not bound.
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.delete(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.WelbeRa.AllSongs.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.WelbeRa.AllSongs.extra.FROM_URI", audioItem.uri);
                        this.startService(intent);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // A recognised group whose feature is off or whose item is missing still reports the event
        // as handled.
        return true;
    }

    /**
     * Sets up the screen. It inflates the controls and wires their clicks, creates the list,
     * restores the dialog and title state from the bundle, and then obtains the playlist. When the
     * manager is idle the list is loaded, or built from resources; otherwise the running job is
     * waited for.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Local broadcasts from the playback service, the ringtone service and the playlist
        // manager all go through this manager. onStart registers the receivers and onStop
        // unregisters them.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio528206_activity_title);
        // With inflated id View.NO_ID the inflated root keeps the id from its own layout. If
        // inflation returns nothing, the stub is hidden with GONE.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler is used without a null check, so the layout must contain R.id.recycler.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The accent color is read only while themeColor is still -1.
        if (this.themeColor == -1) {
            this.themeColor = ThemeColors.getAccentColor(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            // A saved pending item means a metadata fetch was in progress. It counts like an open
            // info dialog when choosing the load age below.
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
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
            this.startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // An "AutoPlayTrack" extra of -1, or no extra, means no track starts on its own.
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so no second request is made here.
        if (!Audio528206_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio528206_track_types, R.array.Audio528206_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // The normal load accepts a saved playlist up to 86400000 ms (24 hours) old. While
                // track info is open or being restored, the max age passed is 0.
                this.startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four track arrays,
                // with the saved shuffle and repeat modes, and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio528206/playlist_968728_739462_528206";
                Playlist.Builder resourceBuilder = builder.addTracks(this, R.array.Audio528206_track_files, R.array.Audio528206_track_titles, R.array.Audio528206_track_descriptions, R.array.Audio528206_track_types);
                resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshAdapter();
            }
        } else {
            // On a fresh start, expandability is computed here because the load branch above did
            // not run. After recreation the bundle value is kept.
            if (bundle == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio528206_track_types, R.array.Audio528206_track_files);
            }
            // A running expansion restarts the refresh animation, deferred until the menu exists
            // if needed.
            if (Audio528206_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // With STREAM_MUSIC the hardware volume keys adjust music volume while
        // this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 selects the toolbar theme's text color until onToolbarSwatchReady supplies a real
        // one.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the track-info view with an OK button, and dialog 3 is an indeterminate
     * "getting track info" progress dialog. Both are filled or started in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog is shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
            // request builds a fresh one.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Inflates the options menu. The share item is shown as a toolbar action when enabled and
     * removed otherwise. The refresh item is kept only for expandable playlists, and a stored
     * refresh animation is started once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Menu setup is finished in the superclass's three-argument onCreateOptionsMenu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * A running metadata task is cancelled so its callback does not open dialogs on a destroyed
     * screen.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        this.blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Items that end with handled false, including both shuffle items, are also passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This handler always shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so refreshAdapter can scroll back
                // to it when the new list arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                Audio528206.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share text is preferably the service's now-playing text, when a track is loaded and
            // it is not no_track, plus the item's uri if it has a link. Otherwise it is built from
            // this playlist's current item, and as a last resort the app name is used.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasLink()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeNowPlaying(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ThemeColors.getAppName(this, this.themeColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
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
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Playback state and list position are saved each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.configChanging = false;
    }

    /**
     * Fills a dialog just before it shows. For 2 each section is shown or hidden from its text.
     * For 3 the fetch matching the pending item is started: stream metadata, an asset file, or an
     * HTTP source.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows track_has_no_title instead.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider line and text of a section are shown or hidden together, so an
                // empty field leaves no blank heading. The same pattern repeats for album, year,
                // stream info and description.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll is applied after layout by posting to the ScrollView,
                        // because scrolling before the text is measured would be clamped.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
            return;
        }
        // Any dialog id other than 2 or 3 needs no preparation here.
        if (id != 3) {
            return;
        }
        final AudioItem audioItem = this.pendingItem;
        if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
                // A stream whose uri last gave no metadata opens the dialog straight away with
                // empty info, so the network is not tried again.
                if (this.isNewHtml(audioItem.uri)) {
                    this.pendingItem = audioItem;
                    StreamMetadataTask.DownloadListener shoutcastListener = new StreamMetadataTask.DownloadListener(){

                        @Override
                        public void onResult(ShoutcastInfo info) {
                            // A null or empty result marks this uri as bad for the next request.
                            if (info == null || info == ShoutcastInfo.empty()) {
                                lastBadHtml = audioItem.uri;
                            }
                            showTrackInfo(audioItem, info);
                        }
                    };
                    StreamMetadataTask streamTask = new StreamMetadataTask(shoutcastListener);
                    this.pendingTask = streamTask;
                    streamTask.execute(new String[]{audioItem.uri});
                    return;
                }
                this.showTrackInfo(audioItem, ShoutcastInfo.empty());
                return;
            }
            // Non-stream path. The listener clears the pending fields first, then posts to the UI
            // thread to close the progress dialog and show either a failure toast (null info) or
            // the dialog.
            this.pendingItem = audioItem;
            TrackInfoListener metadataListener = new TrackInfoListener(){

                @Override
                public void onTrackInfo(final TrackInfo info) {
                    pendingTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Runnable(){

                            @Override
                            public final void run() {
                                removeDialog(3);
                                if (info == null) {
                                    Toast.makeText(Audio528206.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // A missing title in the metadata falls back to the item's title.
                                // The stream section is blanked.
                                trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : audioItem.title;
                                trackInfoAlbum = info.album;
                                trackInfoArtist = info.artist;
                                trackInfoYear = info.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                }
            };
            // Assets are read from the playlist folder joined with the item uri. For example
            // folder "music" and uri "a.mp3" give "music/a.mp3", and an empty or null folder gives
            // "a.mp3".
            if (audioItem.isAsset()) {
                AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                this.pendingTask = assetTask;
                try {
                    String url = audioItem.uri;
                    String folder = this.playlist.folder;
                    String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                    assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                    return;
                }
                catch (IOException exception) {
                    // A missing asset clears the pending state and replaces the progress dialog
                    // with a local_file_not_found toast.
                    exception.printStackTrace();
                    this.pendingTask = null;
                    this.pendingItem = null;
                    if (this.handler != null) {
                        this.handler.post(new Runnable(){

                            @Override
                            public final void run() {
                                removeDialog(3);
                                Toast.makeText(Audio528206.this, R.string.local_file_not_found, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return;
                }
            }
            // Every other item is fetched by uri through HttpMetadataTask with the same listener.
            HttpMetadataTask httpTask = new HttpMetadataTask(metadataListener);
            this.pendingTask = httpTask;
            httpTask.execute(new String[]{audioItem.uri});
            return;
        }
        // With no pending item, for example when dialog 3 is restored without one, an error toast
        // is posted instead.
        if (this.handler != null) {
            this.handler.post(new Audio528206TrackInfoErrorToast(this));
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown. Repeat falls back to the off entry for OFF or any unknown mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of a storage-permission request. Codes 1–3 apply the stored track as ringtone (1),
     * notification (2) or alarm (4) only when the first result is a grant. Other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array means the request was interrupted, and it is treated
                // as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.applyAsSound(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.applyAsSound(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.applyAsSound(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared whatever the outcome, so a later result cannot reuse it.
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable playlist, the manager's last status decides: EXPANDED starts a
     * new expansion, and SAVED reloads the saved file with the 24-hour limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistLoadStatus playlistLoadStatus = Audio528206_PlaylistManager.readStatus(this);
            if (playlistLoadStatus == PlaylistLoadStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistLoadStatus == PlaylistLoadStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, the title text and the menu flags. onCreate reads the same keys
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read from the dialog only while it is showing. Otherwise the last
        // stored value is written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback and cache services, registers the three local receivers, and redraws the
     * controls. The bind intent's START action and PLAYER_TYPE 0 are delivered to the service.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding keeps a second bind from starting while the first is still in flight.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.WelbeRa.AllSongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.WelbeRa.AllSongs.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start. onStop unbinds it only if the connection was
        // reported.
        this.bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        // Receivers are registered only when absent. onStop unregisters and nulls them, so each
        // start registers them once.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.WelbeRa.AllSongs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.WelbeRa.AllSongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.WelbeRa.AllSongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.WelbeRa.AllSongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.WelbeRa.AllSongs.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.WelbeRa.AllSongs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.WelbeRa.AllSongs.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.WelbeRa.AllSongs.Audio528206.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.WelbeRa.AllSongs.Audio528206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.WelbeRa.AllSongs.Audio528206.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.WelbeRa.AllSongs.Audio528206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.WelbeRa.AllSongs.Audio528206.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Draws the controls from whatever service reference exists now. The connection callback
        // redraws again once binding completes.
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist when the manager is idle, cancels the cache sync, unbinds both
     * services, unregisters the receivers, and drops the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The expanded list is saved only when the manager is neither saving nor expanding, so a
        // second save is not started while a save or expand is in progress.
        if (this.playlistExpandable && !Audio528206_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // Cancelling the sync keeps it from reading services that are about to be unbound.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A bind still in flight, or dropped by the service, is unbound too. serviceBinding is
        // reset here so the next onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The title view and seek bar are looked up again on the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * Colors arrive from the toolbar swatch. A background of -1 leaves the controls' background
     * unchanged, and the foreground color is passed to applyThemeColors, where -1 again means the
     * theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.WelbeRa.AllSongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.WelbeRa.AllSongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts. LOADED and EXPANDED install the delivered
     * playlist and bring the service and UI in line, NOT_LOADED triggers an expansion, and an
     * ERROR_EXPANDING status ends the refresh animation.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.WelbeRa.AllSongs.Audio528206.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                // Decided before the local playlist is replaced. The service is updated only if it
                // exists and holds either no list or the same playlist as the one this screen had
                // before this broadcast.
                if (Audio528206.this.audioService == null || Audio528206.this.audioService.getPlaylist() != null && !Audio528206.this.audioService.getPlaylist().isSamePlaylist(Audio528206.this.playlist)) {
                    updateService = false;
                }
                // The delivered list takes the saved modes, so preferences outrank whatever the
                // file stored.
                Playlist.RepeatMode repeatMode = Audio528206.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio528206.this.getShuffleMode();
                Playlist loadedPlaylist = Audio528206_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio528206.this.playlist = loadedPlaylist;
                    Audio528206.this.playlist.repeatMode = repeatMode;
                    Audio528206.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs first, carrying over the service's current track
                    // and state, and then the rows, indicators and saved file are updated.
                    Audio528206.this.syncServicePlaylist(Audio528206.this.playlist);
                    Audio528206.this.refreshAdapter();
                    Audio528206.this.updateModeIndicators();
                    // A freshly loaded list is saved again through the manager.
                    Audio528206.this.savePlaylist();
                    if (updateService) {
                        Audio528206.this.audioService.setPlaylist(Audio528206.this.playlist);
                        Audio528206.this.audioService.resumePosition = 0;
                    }
                    Audio528206.this.refreshPlaybackUi();
                    if (Audio528206.this.audioService != null && Audio528206.this.isCurrentPlaying() && Audio528206.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio528206.this.startBlinking();
                    }
                }
                return;
            }
            // No saved list is available, so one is built from resources.
            if ("com.WelbeRa.AllSongs.Audio528206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio528206.this.expandPlaylist();
                return;
            }
            // Same steps as LOADED, except the list is not saved again and the refresh animation
            // stops even when no list was delivered.
            if ("com.WelbeRa.AllSongs.Audio528206.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio528206.this.audioService == null || Audio528206.this.audioService.getPlaylist() != null && !Audio528206.this.audioService.getPlaylist().isSamePlaylist(Audio528206.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio528206.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio528206.this.getShuffleMode();
                Playlist expandedPlaylist = Audio528206_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio528206.this.playlist = expandedPlaylist;
                    Audio528206.this.playlist.repeatMode = repeatMode;
                    Audio528206.this.playlist.shuffleMode = shuffleMode;
                    Audio528206.this.syncServicePlaylist(Audio528206.this.playlist);
                    Audio528206.this.refreshAdapter();
                    Audio528206.this.updateModeIndicators();
                    if (updateService) {
                        Audio528206.this.audioService.setPlaylist(Audio528206.this.playlist);
                        Audio528206.this.audioService.resumePosition = 0;
                    }
                }
                Audio528206.this.stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no work. Only ERROR is examined, and its STATUS extra must be a
            // PlaylistLoadStatus name, or valueOf throws.
            if (!"com.WelbeRa.AllSongs.Audio528206.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.WelbeRa.AllSongs.Audio528206.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistLoadStatus playlistLoadStatus = PlaylistLoadStatus.valueOf(status);
                    switch (playlistLoadStatus) {
                        // Save and load errors leave the screen as it is. Only an expansion error
                        // changes the UI, by stopping the refresh animation.
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio528206.this.stopRefreshAnimation();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playback service's broadcasts and updates the controls for state changes,
     * position updates, new now-playing text and errors. All of them are ignored while the service
     * is playing some other list.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio528206.this.isCurrentPlaying()) {
                return;
            }
            if ("com.WelbeRa.AllSongs.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.WelbeRa.AllSongs.extra.STATE");
                intent.getIntExtra("com.WelbeRa.AllSongs.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, or valueOf throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button at once and zeroes the
                    // progress before playback begins.
                    case Preparing: {
                        if (Audio528206.this.audioService != null) {
                            Audio528206.this.setTrackTitle(Audio528206.this.audioService.getNowPlayingText());
                        }
                        Audio528206.this.updatePlayPauseButtons(true);
                        Audio528206.this.stopBlinking();
                        if (Audio528206.this.seekBar != null) {
                            Audio528206.this.seekBar.setProgress(0);
                        }
                        Audio528206.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio528206.this.resetProgress();
                        Audio528206.this.updatePlayPauseButtons(false);
                        Audio528206.this.stopBlinking();
                        // On Stopped the title is blanked unless it already reads no_track.
                        if (Audio528206.this.statusText != null && !Audio528206.this.statusText.equals(Audio528206.this.getString(R.string.no_track))) {
                            Audio528206.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing does a full refresh, which sets the duration, restarts the ticker
                    // and installs the seek listener.
                    case Playing: {
                        Audio528206.this.refreshPlaybackUi();
                        Audio528206.this.updatePlayPauseButtons(true);
                        Audio528206.this.stopBlinking();
                        break;
                    }
                    // Paused shows the play button and makes the elapsed time blink.
                    case Paused: {
                        Audio528206.this.updatePlayPauseButtons(false);
                        Audio528206.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change, so the playing mark follows the
                // service.
                RecyclerView.Adapter adapter = Audio528206.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A missing SEEK_POSITION extra reads as 0.
            if ("com.WelbeRa.AllSongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio528206.this.seekBar != null) {
                    int position = intent.getIntExtra("com.WelbeRa.AllSongs.extra.SEEK_POSITION", 0);
                    Audio528206.this.seekBar.setProgress(position);
                    Audio528206.this.setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            if ("com.WelbeRa.AllSongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.WelbeRa.AllSongs.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // Non-empty text that arrives while stopped is blanked, as on a Stopped
                    // broadcast, unless the title reads no_track. Empty or missing text shows
                    // no_track.
                    if (Audio528206.this.audioService != null && Audio528206.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio528206.this.statusText != null
                            && !Audio528206.this.statusText.equals(Audio528206.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio528206.this.getString(R.string.no_track);
                }
                Audio528206.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED needs no work. Only ERROR shows its message in the title line.
            if (!"com.WelbeRa.AllSongs.broadcast.TRACK_CHANGED".equals(action)
                    && "com.WelbeRa.AllSongs.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.WelbeRa.AllSongs.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio528206.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that lines up each playlist item's cache record with the files on disk and
     * with what the service is playing. doInBackground runs off the UI thread, and onPostExecute
     * redraws the list when anything changed.
     */
    final class CacheSyncTask
    extends AsyncTask {
        Audio528206 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Reads the playlist from the activity. Without a playlist or a bound cache service
            // nothing is checked, and the result is false.
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Both network settings are read once per pass and applied to every item.
                boolean cacheAllowed = NetworkChecker.isEnabled();
                boolean autoDownload = NetworkChecker.isAutoDownload();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // For another list the current item is AudioItem.empty(), and samePlaylist
                    // being false already keeps the current-item branch below from running.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    // Cancellation is checked before each item, so onStop can end a long pass
                    // early.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                // The downloaded flag is cleared when caching is not allowed or
                                // the file is gone. For example, a deleted cache file turns a
                                // downloaded row back into a plain one.
                                if (cacheItem.downloaded) {
                                    if (!(cacheAllowed && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the CacheItem fetched above, after any
                                // updates in this iteration.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Within the same isDownloaded branch, a QUEUED item is started
                                // when auto-download is on, except for live streams and items that
                                // are not downloadable.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadQueued(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while it is paused. Any other service state leaves it
                            // untouched and does not count as a change.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the flag-versus-file rules run. Items that
                    // need no change skip the changed mark through continue.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (this.activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (cacheAllowed && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed as a Boolean, and onPostExecute casts it back.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled task never redraws, even if it completed some updates.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
