/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls. Playback itself runs in a bound AudioService, and an AudioCacheService records
 * which tracks have local copies. Audio528193_PlaylistManager loads, expands and saves the
 * playlist in the background and reports back by local broadcast to PlaylistManagerReceiver;
 * playback state reaches AudioServiceReceiver the same way. onStart binds both services and
 * registers the receivers, and onStop saves, unbinds and unregisters them, so most UI paths check
 * the service for null. Shuffle and repeat modes persist in a private preferences file and are
 * pushed into both the activity's playlist and the service's playlist; row context menus set
 * system sounds, share tracks, drive the cache or open a track-info dialog.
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
import android.support.annotation.DrawableRes;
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

/**
 * The activity is its own click listener for the transport buttons, and it is also the adapter's
 * row listener. Row taps therefore arrive at onItemClick, and long presses build their menu in
 * onCreateItemContextMenu.
 */
public class Audio528193 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * One instance is shared by every instance of the activity; isParentReachable passes it the
     * "material" key to decide whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    // A BroadcastReceiver to receive update events sent out by the Audio Service.
    private AudioServiceReceiver audioReceiver;
    /**
     * Created and registered in onStart, unregistered and set back to null in onStop, so a
     * non-null value means the receiver is currently registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Follows the same lifecycle as the other receivers; it listens for the playlist manager's
     * loaded, not-loaded, saved, expanded and error actions.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, before onStart registers any receiver with it, so these broadcasts
     * stay inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    private static boolean enabled = true;

    /**
     * The activity's view of the track list. It is null until onCreate builds it or a manager
     * broadcast delivers it, and onServiceConnected may swap it for the service's own instance
     * when both represent the same playlist.
     */
    private Playlist playlist;

    /**
     * Set up in onCreate with a linear layout manager; several handlers call
     * recyclerView.getAdapter() without a null check and rely on it being set.
     */
    protected RecyclerView recyclerView;
    /**
     * savePlaybackState reads the first fully visible row from it, and setupPlaylistAdapter
     * scrolls it back to that saved row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * These views are looked up lazily on first use. onStop and playTrack set trackTitleView and
     * seekBar back to null so the next setter finds them again in the current layout.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * updatePlayPauseButtons keeps one of these two buttons visible and sets the other to GONE, so
     * they share a single slot in the controls bar.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True from onServiceConnected until onStop or onServiceDisconnected; playTrack rebinds when
     * it is false.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind request already sent, so onStart does not bind a second time and onStop still
     * unbinds before the connection callback has arrived.
     */
    private boolean serviceStarting = false;
    /**
     * These flags gate the context menu entries and the toolbar share action; the context handlers
     * check them again before acting on a choice.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Toggled by the blink runnable on each tick, so the current-time label alternates between
     * visible and invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; metadata callbacks post their dialog work
     * through it so that work runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Set only when onCreateOptionsMenu keeps the refresh action. While it is null,
     * startRefreshAnimation just records a pending start instead of animating.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the spinner should start but the menu item does not exist yet. It is saved in the
     * instance state, and onCreateOptionsMenu acts on it.
     */
    private boolean progressStartPending;
    /**
     * Controls whether the options menu keeps the refresh action; it is set whenever the playlist
     * is expandable.
     */
    private boolean refreshNeeded;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * played and reset to -1 once both the service and the playlist are available.
     */
    private int autoPlayTrack = -1;

    // Track Info dialog
    boolean showingTrackInfo;
    /**
     * Inflated each time onCreateDialog builds the info dialog; onPrepareDialog fills its sections
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo strings and scroll offset are written by the metadata callbacks and saved in
     * onSaveInstanceState, so the info dialog can be refilled after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    // Getting Track Info
    AudioItem pendingItem;
    /**
     * The metadata lookup currently running for pendingItem. It is cancelled when the progress
     * dialog is cancelled or the activity is destroyed, and cleared when results arrive.
     */
    MetadataTask pendingTask;
    /**
     * isNewHtml compares a live-stream uri against this value, and a match skips the network
     * lookup. Declaring it volatile makes a write from another thread visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Decides the loading path: an expandable playlist goes through the manager's load, expand and
     * save actions, while any other playlist is built directly from resource arrays in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts playing as soon as both the service and the playlist are
     * available. onCreate resets it, and each consumer clears it after use.
     */
    private boolean refreshPending;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The display rotation recorded in onCreate; it stays -1 when no default display is available.
     */
    private int lastRotation = -1;

    /**
     * Started when the cache service connects and cancelled in onStop, because it reads activity
     * fields from a background thread.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Refreshed from PodcastPreferences every time the activity starts.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * Builds the event name by lowercasing the prefix and appending a suffix, so "Audio" becomes
     * "audio_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The stored preference takes priority, with SEQUENTIAL as the default when the key is
     * missing. The playlist or the service is consulted only if the preferences object itself is
     * null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        // A stored name that matches no ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        // Fallback order: the activity's playlist first, then the bound service, then SEQUENTIAL.
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
            if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Mirrors getShuffleMode for the "REPEAT_MODE" key, defaulting to OFF. An unknown stored name
     * makes valueOf throw, and the fallback order is playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else
            if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * This file holds both mode keys. It is separate from getPreferences(MODE_PRIVATE), which
     * stores the list position and the playback snapshot.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.WelbeRa.AllSongs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Its onReceive ignores every intent it is given.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService result actions; both recognised actions
     * lead to empty branches, so a result is matched and then dropped.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Only these two action strings are compared; any other action falls through without
            // effect.
            if ("com.WelbeRa.AllSongs.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
            if ("com.WelbeRa.AllSongs.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies the playlist manager's results on the UI thread. A loaded or expanded playlist
     * replaces the activity's playlist, a not-loaded result triggers expansion, and errors can
     * stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // A saved playlist was read back. It takes on the current stored modes, is synced with
            // the service, shown in the list, saved again and reflected in the controls.
            if ("com.WelbeRa.AllSongs.Audio528193.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                //  match state of saved playlist before destroying it
                boolean isPlaying = false;
                // The flag is computed against the playlist about to be replaced. It is true when
                // the service has no playlist or holds the same playlist, and it says nothing
                // about actual playback.
                if (audioService != null)
                {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                        isPlaying = true;
                }

                // The modes are read before the swap so the loaded playlist adopts the user's
                // stored shuffle and repeat choices instead of whatever the saved file held.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through a static slot rather than in the
                // intent; a null value leaves the current playlist and the UI unchanged.
                final Playlist loadedPlaylist = Audio528193_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Moves the service's current track onto the new instance and installs the new
                    // instance in the service before the list is rebound.
                    syncServicePlaylist(playlist);

                    setupPlaylistAdapter();

                    updateIndicators();

                    // Writes the playlist back through the manager so the file on disk reflects
                    // the modes just applied.
                    savePlaylist();

                    // Here audioService is non-null, because the flag can only become true inside
                    // the service null check above.
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateControls();

                    // Resumes the blinking time label when the service reports paused playback of
                    // this playlist.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else
            if ("com.WelbeRa.AllSongs.Audio528193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist was usable, so the playlist is rebuilt from the resource
                // arrays; the manager answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else
            if ("com.WelbeRa.AllSongs.Audio528193.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                //  match state of saved playlist before destroying it
                boolean isPlaying = false;
                // Same sequence as the loaded branch, except there is no save here and no controls
                // refresh: expandPlaylist already asked the manager to save after expanding.
                if (audioService != null)
                {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                        isPlaying = true;
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio528193_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistAdapter();

                    updateIndicators();

                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Runs even when no playlist was delivered, so the spinner started by
                // expandPlaylist always stops once an expansion result arrives.
                stopRefreshAnimation();
            }
            else
            if ("com.WelbeRa.AllSongs.Audio528193.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else
            if ("com.WelbeRa.AllSongs.Audio528193.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistLoadStatus constant; it is parsed with valueOf,
                // which throws on a name that matches no constant.
                final String statusText = intent.getStringExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // Only ERROR_EXPANDING has a visible effect, stopping the spinner; loading and
                    // saving errors are matched and then ignored.
                    final PlaylistLoadStatus status = PlaylistLoadStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from the service's broadcasts. Every action is ignored unless the
     * service is playing this activity's playlist, so broadcasts for another screen's playlist
     * leave these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // isPlayingThisPlaylist also requires a bound service, so no broadcast has any effect
            // before onServiceConnected.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.WelbeRa.AllSongs.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateText = intent.getStringExtra("com.WelbeRa.AllSongs.extra.STATE");
                intent.getIntExtra("com.WelbeRa.AllSongs.extra.PLAYER_TYPE", 0);
                // stateText must name a PlaybackState constant; a missing or unknown extra makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateText))
                {
                    // A new track is loading: the service's title is shown, the pause button
                    // appears, the blinking stops, and progress resets to the start.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Clears the title to an empty string unless it already reads the no-track
                    // text. For example, a title of "Song A" becomes "", while the no-track text
                    // is kept.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // updateControls re-reads the duration and position and restarts the
                    // once-a-second progress polling.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Shows the play button and makes the current-time label blink until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // After any state change the rows are redrawn so their per-track indicators match
                // the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            // Moves the seek bar and time label to the pushed position; this is a no-op until
            // updateControls or resetProgress has looked the seek bar up.
            if ("com.WelbeRa.AllSongs.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    final int position = intent.getIntExtra("com.WelbeRa.AllSongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                return;
            }

            // An empty or missing text is replaced by the no-track string. A real text is blanked
            // when the service is stopped and the current title differs from the no-track string.
            if ("com.WelbeRa.AllSongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.WelbeRa.AllSongs.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                else
                    text = getString(R.string.no_track);
                setTrackTitle(text);
                return;
            }

            // The first test is implied by the second, so only an ERROR action reaches the title
            // update; a TRACK_CHANGED broadcast passes through with no effect.
            if (!"com.WelbeRa.AllSongs.broadcast.TRACK_CHANGED".equals(action)
                    && "com.WelbeRa.AllSongs.broadcast.ERROR".equals(action))
            {
                final String message = intent.getStringExtra("com.WelbeRa.AllSongs.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the track the service is on. If the service
     * already holds a different playlist, nothing changes. If it holds the same playlist as
     * another object, the current index is carried across.
     */
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // With no service playlist, the index transfer is skipped and newPlaylist is installed
            // directly below.
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.refreshState();

                // The transfer is needed only when the service holds a separate object; when it
                // already holds this activity's instance, that instance's state is the service's
                // own.
                if (!servicePlaylist.isSameObject(playlist))
                {
                    // A different playlist is playing in the service, so it is left alone and
                    // newPlaylist is not installed.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    //  get current track before swapping playlists
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The old index is trusted only if the service's item at that index is the
                    // item the service reports as current. Otherwise the current item is searched
                    // for in newPlaylist, first as an item and then by its uri.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }

                    // A -1 or out-of-range result leaves newPlaylist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }

                // Copies the service's playing, paused or stopped state so the rows draw the right
                // indicator.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The resume position is reset every time the service receives a playlist from this
            // activity.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Both indicators are drawn from the stored preferences, not from the playlist fields.
     */
    private void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Reports false only when a TelephonyManager exists and reports no phone radio; if the manager
     * is unavailable it answers true. The ringtone menu entry and setTrackAs both depend on it.
     */
    private boolean hasPhoneService()
    {
        final TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager != null)
        {
            // PHONE_TYPE_NONE marks a device with no phone radio.
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                return false;
        }
        return true;
    }

    /**
     * Delegates the reachability check to the shared parentResolver.
     */
    @Override
    protected boolean isParentReachable()
    {
        return Audio528193.parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Reads the parent class names from an array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio528193_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Builds the controls and list, restores instance state, then either starts a background
     * playlist load or builds the playlist from resources. Services are not touched here; they are
     * bound in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio528193_activity_title);

        // Set our custom layout as the UI for the controller view
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub's place; if inflation yields nothing, the
        // stub is hidden instead.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout file instead of having
            // it overwritten.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // The buttons are cached here; updatePlayPauseButtons repeats the lookup whenever the
        // cache is still null.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        final ImageButton prevVw = (ImageButton)findViewById(R.id.prev);
        if (prevVw != null)
            prevVw.setOnClickListener(this);

        final ImageButton nextVw = (ImageButton)findViewById(R.id.next);
        if (nextVw != null)
            nextVw.setOnClickListener(this);

        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        //  Recycler
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Tells the RecyclerView that adapter changes never alter its own size, so it can skip
        // layout requests on updates.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent colour is read from the theme once, while it still holds its -1 placeholder.
        if (accentColor == -1)
            accentColor = ThemeColors.getAccentColor(this);

        //  restore instance state
        boolean trackInfoActive;
        // trackInfoActive also becomes true when a metadata lookup was in progress; this later
        // suppresses the playlist's 24-hour max age.
        if (savedInstanceState != null)
        {
            // The keys read here must match the ones written in onSaveInstanceState, including the
            // literal "LastBad7Html".
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A pending item means the progress dialog was showing; the restored dialog's
            // onPrepareDialog starts the lookup again for this item.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoActive = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status text is shown right away, so an error message survives rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // These flags drive the refresh action and spinner, which onCreateOptionsMenu rebuilds
            // later.
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoActive = false;

        // The auto-play extra is read on every creation and is consumed later, once the service is
        // bound.
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh activity never starts with a pending refresh playback.
        refreshPending = false;

        //  playlist
        if (!Audio528193_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The manager is idle. An expandable playlist is loaded from its saved file with a max
            // age of 24 × 60 × 60 × 1000 = 86,400,000 ms, or 0 while track info is showing or
            // being fetched.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio528193_track_types, R.array.Audio528193_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 24 * 60 * 60 * 1000L : 0L);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown immediately, without any broadcast round trip.
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio528193/playlist_968728_739462_528193";
                final Playlist.Builder trackBuilder = builder.addTracks(this, R.array.Audio528193_track_files,
                        R.array.Audio528193_track_titles, R.array.Audio528193_track_descriptions,
                        R.array.Audio528193_track_types);
                trackBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The class name serves as the playlist id.
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();

                setupPlaylistAdapter();
            }
        }
        else
        {
            // A load or expansion is already running, so no new request is sent. The expandable
            // flag is recomputed only on a fresh start, since after recreation the saved flags
            // already hold.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio528193_track_types, R.array.Audio528193_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion started before rotation may still run, so the spinner is resumed for it.
            if (Audio528193_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Lets the hardware volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the rotation at creation time.
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // With -1, the control colours come from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * With -1, inactiveColor becomes the toolbar theme's text colour when the theme attribute
     * exists, and otherwise keeps its earlier value. Any other argument becomes inactiveColor
     * directly.
     */
    private void applyThemeColors(int accentColor)
    {
        // The parameter shadows the accentColor field, so assignments here never change the field.
        if (accentColor == -1)
        {
            int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                accentColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainStyle(this, toolbarTheme));
                inactiveColor = accentColor;
            }
        }
        else
        {
            inactiveColor = accentColor;
        }

        // activeColor starts equal to inactiveColor and is replaced by the theme-derived value
        // when a toolbar theme exists.
        this.activeColor = this.inactiveColor;
        final int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            this.activeColor = ThemeAttrs.getInactiveColor(ThemeAttrs.obtainStyle(this, toolbarTheme),
                inactiveColor);
        }

        // Transport buttons and time labels take inactiveColor; the shuffle and repeat indicators
        // below take activeColor.
        final ImageView playVw = (ImageView)findViewById(R.id.play);
        if (playVw != null)
            playVw.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        final ImageView pauseVw = (ImageView)findViewById(R.id.pause);
        if (pauseVw != null)
            pauseVw.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        final TextView trackVw = (TextView)findViewById(R.id.track_title);
        if (trackVw != null)
            trackVw.setTextColor(inactiveColor);

        final TextView currentVw = (TextView)findViewById(R.id.time_current);
        if (currentVw != null)
            currentVw.setTextColor(inactiveColor);

        final ImageView prevVw = (ImageView)findViewById(R.id.prev);
        if (prevVw != null)
            prevVw.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        final ImageView nextVw = (ImageView)findViewById(R.id.next);
        if (nextVw != null)
            nextVw.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        final ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        final TextView totalVw = (TextView)findViewById(R.id.time_total);
        if (totalVw != null)
            totalVw.setTextColor(inactiveColor);
    }

    // Used to remember which track we last changed sounds
    private int pendingPermissionCode = -1;
    /**
     * Both hold -1 when no sound change is waiting. They are set before a permission flow starts
     * and reset when it is granted, refused or cancelled.
     */
    private int pendingTrackIndex = -1;

    /**
     * Before Android M, writing system settings needs no runtime grant, so the answer is true
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);

        return result;
    }

    /**
     * Stores the requested sound type and row, then asks the user to open the system page for the
     * write-settings grant. onActivityResult resumes the request when the user returns.
     */
    private void requestWriteSettings(final int soundType, final int itemIndex)
    {
        pendingPermissionCode = soundType;
        pendingTrackIndex = itemIndex;

        final String message = Audio528193.this.getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Request code 50 is the value onActivityResult matches when the user
                        // returns from this settings page.
                        final Intent goToSettings = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        goToSettings.setData(Uri.parse("package:com.WelbeRa.AllSongs"));
                        Audio528193.this.startActivityForResult(goToSettings, 50);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        // Both the negative button and any other button clear the pending request.
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                }	//  switch
            }
        };
        // Dismissing the dialog without a button also clears the pending request.
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Checks storage permission before changing a sound. When permission is already granted, the
     * change is applied at once. Otherwise the soundType doubles as the permission request code,
     * so onRequestPermissionsResult can map it back.
     */
    private void setSoundWithPermission(final int soundType, final int trackIndex)
    {
        pendingPermissionCode = soundType;
        pendingTrackIndex = trackIndex;

        // This is where the flow splits: a permission request with an optional rationale dialog,
        // or an immediate change.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                final String message = Audio528193.this.getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The pending code equals soundType, which is 1, 2 or 3, matching
                                // the cases in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio528193.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }	//  switch
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        }
        else
        {
            // Menu sound types map to setTrackAs codes: 1 stays 1 (ringtone), 2 stays 2
            // (notification), and 3 becomes 4 (alarm). getSoundTypeName rejects any other code
            // except 4.
            switch (soundType)
            {
                case 1:
                    setTrackAs(trackIndex, 1);
                    break;

                case 2:
                    setTrackAs(trackIndex, 2);
                    break;

                case 3:
                    setTrackAs(trackIndex, 4);
                    break;

                default:
                    break;
            }
            // The request is complete, so the pending values are cleared.
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Continues a sound change once storage permission is granted. Request codes 1, 2 and 3 apply
     * the same mapping as setSoundWithPermission, using the remembered row; an empty result array
     * means the request was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // original request succeeded, try to continue what user requested earlier
                    setTrackAs(pendingTrackIndex, 1);
                }
            }
            break;

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(pendingTrackIndex, 2);
                }
            }
            break;

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(pendingTrackIndex, 4);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared for every request code, including codes passed on to the
        // superclass.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Handles the return from the write-settings page. If the grant is now present, the change
     * goes through setSoundWithPermission, which may still ask for storage permission.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        switch (requestCode)
        {
            case 50: //  onActivityResult() for WRITE_SETTINGS permission
            {
                // canWriteSettings is checked again here because the result code from the settings
                // page does not report the grant.
                if (canWriteSettings())
                {
                    // original request succeeded, try to continue what user requested earlier
                    if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
                    {
                        // Both values must be set; a request cleared in the meantime is not
                        // replayed.
                        setSoundWithPermission(pendingPermissionCode, pendingTrackIndex);
                    }
                }
                else
                {
                    // user didn't grant permission
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Binds the audio and cache services once, registers the three receivers with their action
     * filters, and refreshes the controls. The service connection callbacks complete the setup
     * asynchronously.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read on every start.
        playbackSource = PodcastPreferences.getPlayerType(this);

        // Skips binding when a bind is already connected or still pending.
        if (!serviceBound && !serviceStarting)
        {
            // Bind to Service
            serviceStarting = true;
            // The START action and player type 0 travel with the bind intent, and BIND_AUTO_CREATE
            // creates the service if it isn't running yet.
            Intent intent = new Intent("com.WelbeRa.AllSongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.WelbeRa.AllSongs.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            // The cache service is bound together with the audio service; its connection starts
            // the CacheUpdateTask.
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, so repeated starts never
        // register it twice.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.WelbeRa.AllSongs.broadcast.STATE_CHANGED");
            filter.addAction("com.WelbeRa.AllSongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.WelbeRa.AllSongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.WelbeRa.AllSongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.WelbeRa.AllSongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.WelbeRa.AllSongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.WelbeRa.AllSongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.WelbeRa.AllSongs.Audio528193.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.WelbeRa.AllSongs.Audio528193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.WelbeRa.AllSongs.Audio528193.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.WelbeRa.AllSongs.Audio528193.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.WelbeRa.AllSongs.Audio528193.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // The service is usually not connected yet at this point, so this shows the no-track state
        // until onServiceConnected calls updateControls again.
        updateControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved before the screen goes away unless a save or expansion is under way.
        if (playlistExpandable && !Audio528193_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The task reads activity fields from a background thread, so it is stopped before the
        // services are released.
        if (cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // A bind still connecting, or dropped by the service, is unbound too.
        if (serviceBound || serviceStarting)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // The cache connection is unbound only after its connection callback has arrived.
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so the next lookup binds to whatever layout is current when the activity
        // returns.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels the metadata lookup, drops the service reference and stops the blink timer before
     * the activity goes away.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // The reference is cleared here rather than in onStop, so callbacks that arrive between
        // stop and destroy still find a service object.
        audioService = null;
        blinkTimer.stop();

        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // Saves the list position and playback snapshot whenever the screen leaves the foreground,
        // and ends the retained-instance window.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Asks the playlist manager to write the current playlist to "Audio528193_playlist.json".
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("com.WelbeRa.AllSongs.Audio528193.PlaylistManager.action.SAVE", null, this, Audio528193_PlaylistManager.class);
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.FILENAME", "Audio528193_playlist.json");
        // The instance is published through the manager's static slot before startService, so the
        // SAVE handler can find it.
        Audio528193_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Records the first fully visible row, which is 0 when none is fully visible, together with
     * the playlist's state and current index. setupPlaylistAdapter later scrolls back to that row.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
            return;

        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
        // example in an empty list.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1)
            index = 0;

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", index);

                if (playlist != null)
                {
                    // The playback state is saved by enum name, and the current index may be -1.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the data is on disk before onPause returns.
                editor.commit();
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Marks that a configuration change is keeping state across recreation.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track-info dialog, metadata lookup, status text and refresh flags under the same
     * keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is open; otherwise the last
        // stored offset is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * When returning from the background with an expandable playlist, the manager's last recorded
     * status decides what happens next. An expanded status triggers a new expansion, a saved
     * status triggers a load with the 24-hour max age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.reset();
            // The status is read from storage that the manager keeps, not from any field in this
            // activity.
            final PlaylistLoadStatus status = Audio528193_PlaylistManager.readStatus(this);
            if (status == PlaylistLoadStatus.EXPANDED)
                expandPlaylist();
            else
            if (status == PlaylistLoadStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000L);
        }
    }

    /**
     * Expands the refresh item's action view as a spinner when the menu exists; otherwise it sets
     * progressStartPending so onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshAnimation()
    {
        boolean result;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            result = false;
        }
        else
            result = true;
        progressStartPending = result;
    }

    /**
     * Collapses the spinner if the item exists and always clears any pending start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressStartPending = false;
    }

    /**
     * Asks the manager to read the saved playlist file, accepting it only if it is no older than
     * maxAge milliseconds; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.WelbeRa.AllSongs.Audio528193.PlaylistManager.action.LOAD", null, this, Audio528193_PlaylistManager.class);
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.FILENAME", "Audio528193_playlist.json");
        // The value is in milliseconds; the callers pass 86,400,000 for one day, or 0.
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The visible argument requests the pause button, but pause is shown only while the service
     * plays this playlist. For example, passing true while another playlist is playing still shows
     * play.
     */
    private void updatePlayPauseButtons(final boolean visible)
    {
        // The two buttons then swap visibility from this single flag.
        final boolean playingNow = visible && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playingNow) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playingNow) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets up the share action and the refresh action. The refresh item is kept only for
     * expandable playlists, and a spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon, or removed when sharing is
        // disabled.
        if (shareMenuEnabled)
        {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Remembering refreshMenuItem lets startRefreshAnimation and stopRefreshAnimation operate
        // on it later.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Completes a spinner start requested before the menu existed, such as one restored
            // after rotation.
            if (progressStartPending)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                final MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                // ONE_TRACK and ALL_TRACKS have their own entries; OFF and any other value check
                // the "off" entry.
                final Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Toolbar actions: jump to the current track, refresh by re-expanding, repeat and shuffle
     * modes, share and stop. Items left unhandled fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved first, so the rebuilt list scrolls back to the same
            // place.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The repeat entries apply only when a playlist exists; otherwise the superclass
            // handles the selection.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            // Builds the share text from the service's now-playing title and link when a track is
            // loaded, or else from the activity's current item.
            case R.id.share:
            {
                String description = "";
                // For example, a now-playing title "Song A" with a linked item yields the
                // listening-to text for "Song A", a space, and the item's uri.
                if (audioService != null && audioService.hasTrack())
                {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                        description = getString(R.string.listening_to, nowPlaying);

                    final AudioItem currentItem = audioService.getCurrentItem();
                    // The uri is appended only for items that report a link.
                    if (currentItem != null && currentItem.hasLink())
                    {
                        if (description.length() > 0)
                            description += " ";
                        description += currentItem.uri;
                    }
                }
                else
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    description = getTrackDescription(playlist.getCurrentItem());

                // An empty description falls back to a line naming the app.
                final String text = description.length() == 0
                        ? getString(R.string.listening_to, ThemeColors.getAppName(this, accentColor)) : description;
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
            }
            break;

            // Shuffle entries still return false after applying the mode, so the superclass also
            // sees the selection.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Asks the service to stop through a started intent, using the service's own stop
            // action and class.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
            return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * This is the main test used throughout: a bound service that holds the same playlist as this
     * activity. A null service or playlist makes it false.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Retries loading the ad into the content layout once the delayed load fires.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Paints the controls bar with the toolbar colour when one is supplied. The text colour goes
     * to applyThemeColors, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(textColor);
    }

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it can be null in any
     * callback that runs before binding or after destruction.
     */
    private AudioService audioService;
    /**
     * Both colours keep these defaults until applyThemeColors replaces them.
     */
    private int inactiveColor = 0xdfffffff;
    private int activeColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * -1 means the accent colour has not been read yet.
     */
    private int accentColor = -1;

    /**
     * Set when the cache connection arrives and cleared on disconnect or in onStop.
     */
    boolean cacheServiceBound;

    /**
     * Finishes the binding done in onStart or playTrack. It refreshes the controls, reconciles the
     * activity's playlist with the service's playlist, and starts any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder)iBinder;
            //get service
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Shows the service's current state now that a service is available.
            updateControls();

            // A paused track resumes the blinking time label.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // Reconciliation needs both a playlist and a service; otherwise only the indicators
            // are refreshed.
            if (playlist != null && audioService != null)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // The service's playlist counts only when it is non-empty. A missing or empty one
                // is replaced by this activity's playlist, while a non-empty different playlist is
                // left as it is.
                if (servicePlaylist != null && servicePlaylist.size() != 0)    //  if service playlist is valid and not empty
                {
                    // Adopting the service's instance means the list and the service share one
                    // current index and playback state.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {    //  no service playlist
                    // The service receives this playlist without starting playback, since
                    // auto-resume is switched off.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit auto-play track takes priority and also consumes any pending refresh
                // playback.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;   //  consumed
                    refreshPending = false;   //  consumed
                }
                else
                if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;   //  consumed
                }
            }

            updateIndicators();
        }

        // Only the flag changes; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;

    /**
     * On connect, points the cache service at its files, asks it to load this screen's cache file,
     * and runs the CacheUpdateTask to reconcile row states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder)iBinder;
            //get service
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            // setCurrent and requestLoad take two different file names.
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.requestLoad("Audio528193_cache.dat");
            // The task keeps a reference to this activity, which is why onStop cancels it.
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = Audio528193.this;
            cacheUpdateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Set to null when the cache service disconnects.
     */
    private CacheListener cacheListener;

    /**
     * Mirrors the text last set on the title, including while the view is missing. Several
     * branches compare it against the no-track string to decide whether to overwrite it.
     */
    private String statusText;

    /**
     * Looks the label up on first use and silently skips the update when the layout has no such
     * view.
     */
    private void setCurrentTime(final String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void setTotalTime(final String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * statusText is updated before the view lookup, so the text survives even when the view is
     * missing, and onSaveInstanceState stores it.
     */
    private void setTrackTitle(String trackTitle)
    {
        // Recorded first so later broadcasts can tell whether the title already shows the no-track
        // text.
        statusText = trackTitle;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Returns the seek bar and time label to the start, looking the seek bar up if it was dropped.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    // Blinks the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Each tick flips the label between visible and invisible; ticks do nothing until
                // the label has been looked up.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts the timer that drives the runnable above.
     */
    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Both stopping the timer and forcing the label visible require currentTimeView, so with no
     * label looked up yet the call has no effect.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service position once per second. It reposts itself through the seek bar only
     * while playback continues, and stops when the service or the seek bar is gone.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            // -1 means the service has no position. The seek bar clamps that value to its minimum,
            // and the label shows 0:00.
            final int position = audioService.getPosition();
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            }
            else
            {
                // The same -1 value is passed to setProgress here, so the bar settles at its
                // start.
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            // Once playback stops or pauses, the chain ends until updateControls posts it again.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000L);
        }
    };

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, refreshes
     * the indicator, stores the mode, and shows the optional message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, final String notificationMessage)
    {
        // Choosing SHUFFLE reorders the activity's playlist immediately.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        // The service's playlist is shuffled separately only when its order differs from the
        // activity's. When both fields hold the same object, the single shuffle above already
        // covered it.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // With no activity playlist, the service's playlist is shuffled on its own.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        //  update indicator
        updateShuffleIndicator(mode);

        //  save playlist setting
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                // Stored under "PLAYLIST_MODE"; getShuffleMode reads the mode back from here.
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (notificationMessage != null && notificationMessage.length() > 0)
            showToast(notificationMessage);
    }

    /**
     * One Toast is reused, so quick toggles replace its text instead of queueing several messages.
     */
    private Toast toast = null;

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the resolved cache
     * path exists on disk.
     */
    private boolean cacheFileExists(final String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Reconciles every row's cache record with the files on disk and with live playback, off the
     * main thread. The activity field must be set before execute; the returned Boolean tells
     * onPostExecute whether to redraw the list.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        /**
         * Assigned by the cache connection just before execute is called.
         */
        Audio528193 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Becomes true as soon as any cache record is changed.
            boolean needUpdate = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Caching and auto-download are each read once, at the start of the pass.
                boolean cacheAllowed = NetworkChecker.isEnabled();
                boolean autoDownload = NetworkChecker.isAutoDownload();

                // With a bound service, playback states are reconciled as well; without one, only
                // file presence is checked.
                if (activity.audioService != null)
                {
                    //  playlist is playing
                    final boolean playingAudio = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder item stands in, so
                    // that each row can still be compared.
                    final AudioItem playingItem = playingAudio ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String audioUrl = item.uri;
                            boolean itemIsPlaying = item.isSameAs(playingItem);
                            // Records are examined only for items the cache service reports as
                            // downloaded.
                            if (activity.audioCacheService.isDownloaded(audioUrl))
                            {
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(audioUrl);
                                // A retained entry keeps its flag only while the cache is enabled
                                // and its file still exists.
                                if (cachedItem.downloaded)  //  if retaining item for offline viewing
                                {
                                    // The retained flag is dropped when caching is disabled or the
                                    // file is gone.
                                    if (!(cacheAllowed && activity.cacheFileExists(cachedItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(audioUrl, false);
                                        needUpdate = true;
                                    }
                                }
                                else
                                if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An item in the DOWNLOADED state without the retained flag
                                    // gains the flag if its file exists and caching is allowed;
                                    // otherwise its state drops to NONE.
                                    if (cacheAllowed && activity.cacheFileExists(cachedItem.fileName))
                                        activity.audioCacheService.setItemFlag(audioUrl, true);
                                    else
                                        //  not in cache directory, reset item status
                                        activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
                                    needUpdate = true;
                                }

                                //  reset any bogus states
                                final CacheItem.CacheState state = cachedItem.state;
                                // Queued downloadable items that are not live streams are started
                                // when auto-download is on.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.downloadQueued(item.uri);
                                }
                                else
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingAudio || !itemIsPlaying))
                                {
                                    // A row marked as playing or streaming that is not the
                                    // service's current track is corrected to STOPPED.
                                    activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }

                            // The row being played gets STREAMING, PLAYING or PAUSED from the
                            // service's live state.
                            if (playingAudio && itemIsPlaying)
                            {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    // A current track that is neither playing nor paused keeps its
                                    // stored state.
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(audioUrl, newState);
                                needUpdate = true;
                            }
                        }
                    }   //  for
                }
                else
                {
                    //  audioService is not ready yet
                    final int count = activity.playlist.size();
                    // Only file checks run here, with the same retained and downloaded rules as
                    // the branch above.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String audioUrl = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(audioUrl))
                            {
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(audioUrl);
                                if (cachedItem.downloaded)  //  if retaining item for offline viewing
                                {
                                    // A retained item whose file still exists needs no change.
                                    if (cacheAllowed && activity.cacheFileExists(cachedItem.fileName))
                                        continue;
                                    activity.audioCacheService.setItemFlag(audioUrl, false);
                                }
                                else
                                {
                                    // Items in any state other than DOWNLOADED are left as they
                                    // are.
                                    if (cachedItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cacheAllowed && activity.cacheFileExists(cachedItem.fileName))
                                        activity.audioCacheService.setItemFlag(audioUrl, true);
                                    else
                                        //  not in cache directory, reset item status
                                        activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            }

            // The result is boxed for the untyped AsyncTask signature.
            return new Boolean(needUpdate);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread. It redraws the list only if the pass was not cancelled and
         * changed at least one record.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            final Boolean needUpdate = (Boolean)result;
            if (!isCancelled() && needUpdate && activity.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // Handle button clicks
    @Override
    public void onClick(View view)
    {
        // Dispatches the controls-bar buttons by view id. Play and pause go through the service.
        // Previous and next go through the service only while it plays this playlist; otherwise
        // they move the list's own cursor.
        if (view != null)
        {
            int btn = view.getId();
            if (btn == R.id.play)
            {
                // Play needs a bound service; a tap before binding has no effect.
                if (audioService == null)
                    return;
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The service starts at the playlist's current index, or at 0 when there is no
                // playlist.
                intent.putExtra("com.WelbeRa.AllSongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.WelbeRa.AllSongs.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
            else
            if (btn == R.id.pause)
            {
                if (audioService == null)
                    return;
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else
            if (btn == R.id.stop)
            {
                if (audioService == null)
                    return;
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else
            if (btn == R.id.prev)
            {
                // While another playlist is playing, previous and next only move the highlighted
                // row in this list.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else
                if (playlist != null)
                {
                    // The rows are redrawn so the moved cursor becomes visible.
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else
            if (btn == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                if (playlist != null)
                {
                    // MANUAL tells the playlist that the user triggered the advance.
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else
            if (btn == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new mode.
                final Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, Audio528193.this.getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, Audio528193.this.getString(R.string.audio_shuffle_is_off));
            }
            else
            if (btn == R.id.indicator_repeat)
            {
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for
                // each step.
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, Audio528193.this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, Audio528193.this.getString(R.string.repeating_all_songs));
                    }
                    break;

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, Audio528193.this.getString(R.string.repeat_is_off));
                    }
                    break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the playlist, whichever exist, then refreshes the
     * indicator, stores the mode under "REPEAT_MODE", and shows the optional message.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String notificationMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        // The indicator is refreshed even when neither a service nor a playlist is present.
        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (notificationMessage != null && notificationMessage.length() > 0)
            showToast(notificationMessage);
    }

    /**
     * Rebuilds the controls from the service. It clears them when the service is not playing this
     * playlist; otherwise it fills in duration, position and title, starts progress polling, and
     * attaches the seek listener.
     */
    private void updateControls()
    {
        // The seek bar is looked up again on every call; without one in the layout, nothing else
        // is updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // Without a bound service playing this playlist, the controls reset to 0:00 and the
        // no-track title.
        if (audioService == null || !isPlayingThisPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(Audio528193.this.getString(R.string.no_track));
            stopBlinking();

            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }

        // Seeking is enabled only on this path.
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
            seekBar.setMax(audioService.getDuration());
            // The service's title replaces the current one only when there is no title view yet,
            // no status, or the no-track text, so an error message already shown stays in place.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                setTrackTitle(audioService.getNowPlayingText());

            final int position = audioService.getPosition();
            if (position != -1)
            {
                seekBar.setProgress(position);

                setCurrentTime(TimeFormat.format(position));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            // A duration of -1 displays as 0:00.
            final int total = audioService.getDuration();
            String totalTime = "0:00";
            if (total != -1)
            {
                totalTime = TimeFormat.format(total);
            }
            setTotalTime(totalTime);
            // Starts the once-a-second polling while the service is playing.
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }

        // A new listener replaces the old one on every call.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekbar)
            {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar)
            {
            }

            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
            {
                // Only user drags seek the service, and only while it plays this playlist; the
                // label follows the drag in either case.
                if (fromUser && audioService != null)
                {
                    if (isPlayingThisPlaylist())
                        audioService.seekTo(progress);

                    setCurrentTime(TimeFormat.format(progress));
                }
            }
        });

        // The last step sets the play/pause buttons from the service's actual playing state.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Moves the playlist cursor to index and, when the adapter has an item there and a service is
     * bound, installs the playlist in the service and starts playback through a started intent.
     */
    private void playTrack(final int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item is taken from the adapter, so an index outside its range gives null and nothing
        // is played.
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(index);
        // Without a service only the cursor moves; the pending auto-play logic plays the track
        // after binding.
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.WelbeRa.AllSongs.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropped so the title is looked up again during the refresh that follows.
            trackTitleView = null;
            // When the service is unbound, the play intent is also used for binding, and
            // onServiceConnected then refreshes the controls.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else   //  re-using existing Service
            {
                // Update the UI from the Service
                updateControls();
            }
        }
    }

    /**
     * Starts a background rebuild of the playlist from the four resource arrays. The manager saves
     * the result to the playlist file and answers with PLAYLIST_EXPANDED; the spinner runs until
     * then.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.WelbeRa.AllSongs.Audio528193.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio528193_PlaylistManager.class);
        // The builder carries only key, policy, modes and id; the manager receives it through the
        // static slot and fills in the tracks.
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio528193/playlist_968728_739462_528193";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // Published before startService so the manager's EXPAND handler finds it.
        Audio528193_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio528193_track_files);
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio528193_track_titles);
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio528193_track_descriptions);
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio528193_track_types);
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.FILENAME", "Audio528193_playlist.json");
        // Asks the manager to write the expanded playlist to the file named above.
        intent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the row adapter or gives the existing one the new playlist, scrolls to the
     * remembered row, and then handles any pending auto-play or refresh playback.
     */
    private void setupPlaylistAdapter()
    {
        if (recyclerView == null)
            return;
        // The adapter is created once and later only receives new playlists, so the RecyclerView
        // keeps a single adapter.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio528193));
        }
        else
        {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        // listIndex comes from savePlaybackState and defaults to 0.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            //  scroll to last-remembered track
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Playback decisions need both a playlist and a bound service; otherwise the pending
        // values wait for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            // A requested track plays when the service is stopped, or paused on a different
            // playlist. It is consumed either way, so it never waits for a later chance.
            if (autoPlayTrack >= 0)
            {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !samePlaylist). For example, a service paused on this same playlist does not
                // restart.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;   //  consumed
            }
            else
            {
                // Without an auto-play track or a pending refresh, there is nothing to start.
                if (!refreshPending)
                    return;

                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
            }

            // Both paths end here, so the pending refresh is cleared after either kind of
            // decision.
            refreshPending = false;   //  consumed
        }
    }

    /**
     * Redraws the shuffle button for the given mode. SEQUENTIAL, and any unlisted value, set the
     * shuffle icon tinted with activeColor; SHUFFLE only retints with inactiveColor and keeps the
     * current icon.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
    {
        final ImageButton indicatorVw = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorVw != null)
        {
            @DrawableRes int id;
            // A null mode makes the switch throw NullPointerException.
            switch (mode)
            {
                case SEQUENTIAL:
                default:
                    id = R.drawable.ic_shuffle_black_24dp;
                    indicatorVw.setImageDrawable(getResources().getDrawable(id));
                    indicatorVw.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                // No new drawable is set here; the icon from an earlier SEQUENTIAL pass, or from
                // the layout, remains.
                case SHUFFLE:
                    indicatorVw.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Redraws the repeat button. OFF and unlisted values show the repeat icon with activeColor,
     * ONE_TRACK shows the repeat-one icon, and ALL_TRACKS shows the repeat icon; the last two are
     * tinted with inactiveColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode)
    {
        final ImageView indicatorVw = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorVw != null)
        {
            @DrawableRes int id;
            switch (mode)
            {
                case OFF:
                default:
                    id = R.drawable.ic_repeat_black_24dp;
                    indicatorVw.setImageDrawable(getResources().getDrawable(id));
                    indicatorVw.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    id = R.drawable.ic_repeat_one_black_24dp;
                    indicatorVw.setImageDrawable(getResources().getDrawable(id));
                    indicatorVw.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // All-tracks mode reuses the plain repeat icon and differs from OFF only in tint.
                case ALL_TRACKS:
                    id = R.drawable.ic_repeat_black_24dp;
                    indicatorVw.setImageDrawable(getResources().getDrawable(id));
                    indicatorVw.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    // A second setColorFilter call replaces the first, so the icon ends up tinted
                    // with inactiveColor using SRC_IN.
                    indicatorVw.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    //  click listener
    @Override
    public void onItemClick(final int position)
    {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored; any other
        // position goes to playTrack.
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    //  context menu listener
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position)
    {
        // Builds the row menu. The group id selects the action (6 details, 1 ringtone, 2
        // notification, 3 alarm, 4 share) and the item id carries the row position;
        // onContextItemSelected reads both back.
        if (playlist != null && playlist.isValidIndex(position))
        {
            final AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Details is offered only when the row has an item; otherwise the header falls
                // back to a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);   //  Details
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry requires both the enabled flag and a device with a phone radio.
            if (ringtoneEnabled && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Formats an item as "title (artist, album, year) uri" with empty parts left out, then wraps
     * it in the listening-to string. An item without a title contributes only its uri.
     */
    private String getTrackDescription(final AudioItem item)
    {
        String description = "";
        if (item != null)
        {
            final String title = item.title;
            if (title != null && title.length() > 0)
            {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                description = title;
                // For example, title "T", no album, artist "A" and year "Y" give "T (A, Y)"; with
                // only a year the result is "T (Y)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    description += " (";

                    if (hasArtist)
                    {
                        description += artist;
                        if (hasAlbum)
                            description += ", " + album;
                        if (hasYear)
                            description += ", " + year;
                    }
                    else
                    if (hasAlbum)
                    {
                        description += album;
                        if (hasYear)
                            description += ", " + year;
                    }
                    else
                    if (hasYear)
                        description += year;
                    description += ")";
                }

                // The uri is appended only when the item reports a link.
                if (item.hasLink())
                {
                    if (description.length() > 0)
                        description += " ";
                    description += item.uri;
                }
            }
            else
            {
                // Without a title, the description is the item's uri, or stays empty when there is
                // none.
                final String link = item.uri;
                if (link != null && link.length() > 0)
                    description = item.uri;
            }
        }
        // The wrapper is always applied, so the result contains the listening-to text even for a
        // null item.
        return getString(R.string.listening_to, description);
    }

    /**
     * Maps setTrackAs codes to display names: 1 is the ringtone, 2 the notification sound, and 4
     * the alarm sound. Any other code throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int soundType)
    {
        int resId;
        // The alarm code 4 is tested first; the switch handles 1 and 2.
        if (soundType != 4)
        {
            switch (soundType)
            {
                case 1:
                    resId = R.string.ringtone;
                    break;

                case 2:
                    resId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        else
            resId = R.string.alarm_sound;
        return getString(resId);
    }

    /**
     * Sends the chosen row to SetRingtoneService as a ringtone, notification or alarm sound. It
     * refuses with a toast when external storage isn't mounted, when the item is a live stream, or
     * when a ringtone is requested on a device without phone service.
     */
    private void setTrackAs(final int itemIndex, final int soundType)
    {
        // External storage must be mounted; otherwise the toast names the sound type that could
        // not be set.
        final boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted)
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex))
                    audioItem = playlist.getItem(itemIndex);
                if (audioItem != null)
                {
                    //  live streams would not be a valid ringtone/notification/alarm
                    if (audioItem.type.isLiveStream())
                    {
                        // soundType here is already a setTrackAs code (1, 2 or 4), which
                        // getSoundTypeName accepts.
                        final String soundResName = getSoundTypeName(soundType);
                        final String message = getString(R.string.unable_to_set_live_stream, soundResName);
                        Toast.makeText(Audio528193.this, message, Toast.LENGTH_LONG)
                                .show();
                    }
                    else
                    if (!hasPhoneService() && soundType == 1)
                    {
                        Toast.makeText(Audio528193.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    }
                    else
                    {
                        // The service receives the item, the playlist folder and the sound code;
                        // its result comes back as a RINGTONE_SET or ERROR broadcast.
                        final Intent intent = new Intent(Audio528193.this, SetRingtoneService.class);
                        intent.putExtra("com.WelbeRa.AllSongs.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.WelbeRa.AllSongs.SetRingtoneService.AUDIO_FOLDER", playlist
                                .folder);
                        intent.putExtra("com.WelbeRa.AllSongs.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(Audio528193.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(Audio528193.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            final String soundResName = getSoundTypeName(soundType);
            final String message = getString(R.string.unable_to_set_no_external_storage, soundResName);
            Toast.makeText(Audio528193.this, message, Toast.LENGTH_LONG).show();
        }
    }

    //  context menu handling
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the row position set in onCreateItemContextMenu, and the group id
        // chooses the action. Groups 11 to 19 cover cache and playback actions on a row.
        final int itemIndex = item.getItemId();
        if (itemIndex != -1)
        {
            // A handled group returns true after the switch, while unknown groups go to the
            // superclass.
            switch (item.getGroupId())
            {
                // Stores the item and opens the progress dialog; onPrepareDialog then starts the
                // metadata lookup for it.
                case 6: //  Details
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            // Dialog 3 is the progress dialog, as the inline name says.
                            showDialog(3 /* PROGRESS_DIALOG */);
                        }
                    }
                }
                break;

                case 1:   //  ringtone
                {
                    if (ringtoneEnabled)
                    {
                        // The write-settings grant is checked first, and storage permission second
                        // inside setSoundWithPermission; both routes end in setTrackAs.
                        if (canWriteSettings())
                            setSoundWithPermission(1, itemIndex);
                        else
                            requestWriteSettings(1, itemIndex);
                    }
                }
                break;

                case 2:   //  notification sound
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            setSoundWithPermission(2, itemIndex);
                        else
                            requestWriteSettings(2, itemIndex);
                    }
                }
                break;

                case 3:   //  alarm sound
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            setSoundWithPermission(3, itemIndex);
                        else
                            requestWriteSettings(3, itemIndex);
                    }
                }
                break;

                case 4:   //  share
                {
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            final AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null)
                            {
                                final String description = getTrackDescription(audioItem);
                                // The fallback applies only to an empty description; otherwise the
                                // track's formatted text is shared as plain text.
                                final String text = description.length() == 0
                                        ? getString(R.string.listening_to, ThemeColors.getAppName(this, accentColor)) : description;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null)
                            startActivity(intent);
                    }
                }
                break;

                // Downloads the track and plays it once the download completes. The play request
                // travels inside a PendingIntent, together with a second PendingIntent that
                // reloads the saved playlist.
                case 11:   //  play from cache now
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets a fresh request code, so the play and load
                            // intents don't reuse one another's PendingIntent.
                            final int requestCode = IdGenerator.next();

                            final Playlist currentPlaylist = playlist;
                            final String audioTitle = audioItem.title;
                            Intent playIntent = new Intent("com.WelbeRa.AllSongs.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.WelbeRa.AllSongs.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.WelbeRa.AllSongs.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.WelbeRa.AllSongs.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.WelbeRa.AllSongs.extra.PLAYLIST_MANAGER_PREFIX", Audio528193_PlaylistManager.getActionPrefix());
                            if (audioTitle != null && !audioTitle.isEmpty())
                                playIntent.putExtra("com.WelbeRa.AllSongs.extra.TITLE", audioTitle);

                            // The load intent lets the service restore this playlist by itself,
                            // even after this screen has closed.
                            Intent loadIntent = Audio528193_PlaylistManager.createLoadIntent(this, "Audio528193_playlist.json");
                            playIntent.putExtra("com.WelbeRa.AllSongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                            // FLAG_IMMUTABLE prevents the receiver from changing the wrapped
                            // intent's extras.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (pendingIntent == null)
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent with auto-play starts the service.
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            else
                            {
                                Intent downloadIntent = new Intent("com.WelbeRa.AllSongs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.WelbeRa.AllSongs.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.WelbeRa.AllSongs.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.WelbeRa.AllSongs.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

                case 12:   //  queue download
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Queued downloads follow the same split as the previous group: a
                            // direct call when bound, or a DOWNLOAD intent with auto-play off.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadQueued(audioItem.uri);
                            }
                            else
                            {
                                final Intent intent = new Intent("com.WelbeRa.AllSongs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.WelbeRa.AllSongs.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.WelbeRa.AllSongs.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                case 13:   //  cancel download
                {
                    // Cancelling requires a bound cache service; otherwise the choice has no
                    // effect.
                    if (playlist != null && audioCacheService != null)
                    {
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

                // Groups 14 and 15 both play the row through playTrack.
                case 14:   //  play track now
                case 15:
                {
                    playTrack(itemIndex);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;

                case 16:   //  pause track now
                {
                    // Pause and stop act only when this row is the current track of the playlist
                    // the service is playing.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

                case 17:   //  stop track now
                {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

                case 18:   //  clear playback progress
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean audioUpdated = false;

                        // For the track currently playing, the service also seeks back to 0; for
                        // any other row only the stored cache progress is reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                        {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getItemKey(itemIndex), 0);
                            audioUpdated = true;
                        }
                        else
                        if (audioCacheService != null)
                        {
                            // Without a bound cache service, progress on a non-current row cannot
                            // be cleared, and the list is not redrawn.
                            audioCacheService.setItemProgress(playlist.getItemKey(itemIndex), 0);
                            audioUpdated = true;
                        }

                        if (audioUpdated)
                        {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

                case 19:   //  delete from cache
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            // Deleting goes through the bound cache service when available,
                            // otherwise through a DELETE intent.
                            if (audioCacheService != null)
                                audioCacheService.delete(audioItem.uri);
                            else
                            {
                                final Intent intent = new Intent("com.WelbeRa.AllSongs.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.WelbeRa.AllSongs.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Fills the track-info fields for a live stream from its metadata and switches from the
     * progress dialog to the info dialog. The UI work is posted to the main-thread handler,
     * because callers may run on other threads.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo metadata)
    {
        // The lookup is finished, so the pending task and item are cleared before the dialog
        // changes.
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3 /* PROGRESS_DIALOG */);

                    final String trackTitle;
                    final String trackInfo;
                    // Compared by reference with the shared empty instance; in that case the
                    // dialog shows just the item title.
                    if (metadata == null || metadata == ShoutcastInfo.empty())
                    {
                        trackTitle = audioItem.title;
                        trackInfo = "";
                    }
                    else
                    {
                        // For example, item title "Radio" and stream title "Song" produce "Radio",
                        // a blank line, then "Song"; an empty stream title leaves "Radio" alone.
                        final String newline = System.getProperty("line.separator");
                        final String streamTitle = metadata.getStreamTitle();
                        trackTitle = streamTitle.length() > 0 ? audioItem.title + newline + newline + metadata.getStreamTitle() : audioItem.title;
                        // A non-zero status reads as online; the listener, peak, maximum and
                        // bitrate lines follow, one per line.
                        final String onlineStatus = metadata.status != 0 ?
                                Audio528193.this.getString(R.string.metadata_status_online) : Audio528193.this.getString(R.string.metadata_status_offline);
                        trackInfo = onlineStatus + newline
                                + Audio528193.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                newline
                                + Audio528193.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                                + Audio528193.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                                + Audio528193.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are blanked, so only title, stream info and
                    // description appear.
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = trackInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is the info dialog, as the inline name says.
                    showDialog(2 /* INFOBOX_DIALOG */);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewHtml(final String uri)
    {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Builds the two managed dialogs; the activity caches each dialog until removeDialog, and
        // onPrepareDialog refreshes it before every showing.
        switch (id)
        {
            case 2:   // INFOBOX_DIALOG
                // A fresh view is inflated for each creation, and trackInfoView always points to
                // the dialog built most recently.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            // An indeterminate spinner shown while metadata loads; cancelling it aborts the
            // running task.
            case 3:
            {	// PROGRESS_DIALOG
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // When no task is running, cancelling only dismisses the dialog, and the
                        // cached dialog and pendingItem stay in place.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3 /* PROGRESS_DIALOG */);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        // For the info dialog, the sections are filled from the saved fields; for the progress
        // dialog, the metadata lookup for pendingItem is started.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2: //  INFOBOX_DIALOG
            {
                // Each section's heading, divider and text are shown only when its field is
                // non-empty, and set to GONE otherwise.
                if (showingTrackInfo && trackInfoView != null)
                {
                    final TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        // An empty or null title falls back to the "no title" string.
                        final String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }

                    final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // The same visible-or-gone pattern repeats for album, year, stream info and
                    // description below.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }

                    final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }

                    final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }

                    final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }

                    final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Only the description section restores scroll, because it is the
                            // section long enough to scroll.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Posted so the scroll runs after layout has measured the
                                        // text; otherwise the offset would be clamped against an
                                        // empty view.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
            }
            break;

            case 3: //  PROGRESS_DIALOG
            {
                // The lookup kind depends on the item: live streams use stream metadata, assets
                // use the asset file, and anything else is fetched over HTTP.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null)
                {
                    // A live stream whose uri equals lastBadHtml skips the network request and
                    // shows only its title and description.
                    if (audioItem.type.isLiveStream())
                    {
                        // The lookup runs in the background, and Audio528193LoadCallback reports
                        // its result back to this activity.
                        if (isNewHtml(audioItem.uri))
                        {
                            pendingItem = audioItem;
                            final StreamMetadataTask task = new StreamMetadataTask(new Audio528193LoadCallback(this, audioItem));
                            pendingTask = task;
                            task.execute(new String[]{audioItem.uri});
                            return;
                        }
                        // Passing the shared empty metadata instance selects the title-only layout
                        // in showTrackInfo.
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                        return;
                    }

                    pendingItem = audioItem;
                    // One listener serves both the asset and the HTTP lookup, filling the fields
                    // and switching dialogs on the callback.
                    final TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {

                            String title = "";
                            String artist = "";
                            String album = "";
                            String year = "";
                            if (info != null)
                            {
                                if (info.title != null)
                                    title = info.title.trim();
                                if (info.artist != null)
                                    artist = info.artist.trim();
                                if (info.album != null)
                                    album = info.album.trim();
                                if (info.year != null)
                                    year = info.year.trim();
                            }

                            // Fields are trimmed, and an empty title falls back to the item's own
                            // title.
                            trackInfoTitle = title.length() > 0 ? title : audioItem.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;

                            // The progress dialog is removed, so the next lookup creates a new
                            // one.
                            removeDialog(3 /* PROGRESS_DIALOG */);
                            pendingTask = null;
                            pendingItem = null;

                            showDialog(2 /* INFOBOX_DIALOG */);
                        }
                    };

                    // Assets are read from the APK through a file descriptor instead of a uri
                    // fetch.
                    if (audioItem.isAsset())
                    {
                        final AssetMetadataTask task = new AssetMetadataTask(listener);
                        pendingTask = task;

                        try
                        {
                            final String assetUrl;
                            final String pendingItemUrl = audioItem.uri;
                            final String folder = playlist.folder;
                            // For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a
                            // null or empty folder uses the uri unchanged.
                            if (folder != null && !"".equals(folder))
                                assetUrl = folder + "/" + pendingItemUrl;
                            else
                                assetUrl = pendingItemUrl;
                            // openFd throws IOException when the asset can't be opened as a file
                            // descriptor; the catch below handles that case.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUrl)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            // The failed lookup is cleared, then the spinner is closed on the main
                            // thread and a toast names the track.
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3 /* PROGRESS_DIALOG */);
                                        showToast(getString(R.string.error_getting_asset_track_info, audioItem.title));
                                    }
                                });
                        }
                        return;
                    }

                    // Any other item is fetched by uri over HTTP through the same listener.
                    final HttpMetadataTask task = new HttpMetadataTask(listener);
                    pendingTask = task;
                    task.execute(new String[]{audioItem.uri});
                    return;
                }

                // With no pending item there is nothing to look up, so the spinner is closed on
                // the next pass and a toast says so.
                if (handler != null)
                    handler.post(new Audio528193TrackInfoErrorToast(this));
            }
            break;

            default:
                break;
        }	// switch (id)
    }

    /**
     * Shows an OK/Cancel confirmation where both buttons share one listener, which branches on the
     * button constant; dismissing the dialog without a button calls cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }
}
