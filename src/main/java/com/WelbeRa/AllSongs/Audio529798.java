/*
 * Player screen that asks its playlist manager service for a saved playlist and shows the tracks
 * in a RecyclerView. When no saved playlist exists, it has the service build one from resource
 * arrays. Tapping a row stores it in pendingItem and shows progress dialog 3. Preparing that
 * dialog starts a metadata task chosen by track type, and the task's helper listener later fills
 * the trackInfo fields and opens dialog 2. Those fields and showingTrackInfo survive recreation
 * through the instance state bundle. The playlist receiver lives from onCreate to onDestroy.
 */
package com.WelbeRa.AllSongs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The sixth player screen, as far as its playlist manager and its track-info helpers
 * (TrackDownloadListener, TrackInfoReadyListener, ShowEmptyTrackInfoRunnable,
 * UnableToGetTrackInfoRunnable) use it: it lists its playlist, and a tap on a row shows the
 * track's info (dialog 3 while it is fetched, then dialog 2).
 */
public class Audio529798 extends AndromoActivity implements PlaylistAdapter.ItemClickListener {

    /**
     * File name the manager loads and saves this screen's playlist under. The same name goes into
     * both the load intent and the expand intent.
     */
    private static final String PLAYLIST_FILENAME = "Audio529798_playlist.json";

    /**
     * Created during construction on the main thread, so runnables posted through it run there and
     * may touch dialogs.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private RecyclerView recyclerView;
    private Playlist playlist;

    /**
     * The row whose info dialog 3 is fetching; null when no fetch is pending.
     */
    AudioItem pendingItem;
    /**
     * Task started for pendingItem, kept so that cancelling dialog 3 can stop it; null once the
     * fetch has ended.
     */
    MetadataTask<?> currentTask;

    /**
     * Response body kept by a stream download listener on certain error codes. volatile makes a
     * write from any thread visible to later reads.
     */
    volatile String lastBadHtml;

    /**
     * True from just before dialog 2 is shown until OK or cancel closes it; it is saved with the
     * other track info.
     */
    boolean showingTrackInfo;
    /**
     * The layout inflated for dialog 2. It is null until onCreateDialog(2) has run, and
     * onPrepareDialog(2) and showSection rely on it.
     */
    private View trackInfoView;
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate calls setContentView(), so the recycler view can be found below.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio529798_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The track info, so a track-info dialog restored after a rotation shows it again
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        }

        // All three actions carry the manager's prefix, and the receiver compares against the same
        // prefixed strings.
        String prefix = Audio529798_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistManagerReceiver();
        // Registered before the load is started, so the answer from the service is not missed.
        localBroadcastManager.registerReceiver(playlistReceiver, filter);

        // The answer arrives as one of the filtered broadcasts and is handled by
        // PlaylistManagerReceiver.
        startService(Audio529798_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys must match those read back in onCreate, or the info is lost on rotation.
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so the manager cannot deliver to a destroyed
        // screen.
        localBroadcastManager.unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Local broadcasts arrive on the main thread. Both loaded and expanded display the manager's
     * current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String prefix = Audio529798_PlaylistManager.getActionPrefix();

            if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // Reads the playlist held by the manager, not anything carried in the intent.
                showPlaylist(Audio529798_PlaylistManager.getCurrentPlaylist());
            } else if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved playlist: build it from the resource arrays, then save it
                expandPlaylist();
            }
        }
    } // End of PlaylistManagerReceiver

    /**
     * The adapter is created only once; later playlists go to it through setPlaylist, so the list
     * updates in place.
     */
    private void showPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (recyclerView.getAdapter() == null) {
            // Rows have no menu here.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, null, playlist,
                    R.layout.audio_list_row_audio528193));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    private void expandPlaylist() {
        // The manager is seeded with an empty list carrying this playlist's key and id; the
        // resource array ids below supply the tracks.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio529798/playlist";
        builder.id = getClass().getName();
        Audio529798_PlaylistManager.setCurrentPlaylist(builder.build());

        Intent serviceIntent = new Intent(Audio529798_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audio529798_PlaylistManager.class);
        serviceIntent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio529798_track_files);
        serviceIntent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio529798_track_titles);
        serviceIntent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio529798_track_descriptions);
        serviceIntent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio529798_track_types);
        serviceIntent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.WelbeRa.AllSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // When PLAYLIST_EXPANDED comes back, the receiver shows the manager's playlist just as it
        // does after a load.
        startService(serviceIntent);
    }

    /** A tap on a row shows its track info. */
    @Override
    public void onItemClick(int itemNumber) {
        // pendingItem must be set before showDialog: onPrepareDialog(3) fetches its info. A row
        // with no position (the list is being replaced) gives null.
        pendingItem = playlist.getItem(itemNumber);
        // onPrepareDialog runs on every showDialog call, so each tap starts a new fetch even
        // though dialog 3 is created once.
        showDialog(3);
    }

    /** Called once a fetch has ended: it is no longer pending. */
    void removeObsoleteHorizontalProgressBar() {
        // With both null, a cancel of dialog 3 does nothing, and a dialog 3 prepared without a new
        // tap takes the unable-to-get-info path.
        currentTask = null;
        pendingItem = null;
    }

    /** Shows the track info of a new track from the top. */
    void displayAlbumArt() {
        // trackInfoView exists only after dialog 2 was first created. Before that there is nothing
        // to scroll, and a freshly inflated view starts at its top.
        if (trackInfoView != null) {
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
        }
    }

    /** Nothing to do: audio_track_info has no logo view; onPrepareDialog(2) shows the Shoutcast text. */
    void displayShoutcastLogo() {
    }

    /** Result of a live stream's fetch, on the main thread; info is null when it failed. */
    void onShoutcastInfo(AudioItem item, ShoutcastInfo info) {
        // Removes rather than dismisses dialog 3, so the next tap builds a new progress dialog.
        removeDialog(3);
        removeObsoleteHorizontalProgressBar();

        trackInfoTitle = item.title;
        trackInfoShoutcast = "";
        if (info != null) {
            // Example: item title Radio and stream title Song give Radio, two line separators,
            // then Song; an empty stream title leaves just Radio.
            String nl = System.getProperty("line.separator");
            if (info.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + info.getStreamTitle();
            }
            // Status 0 reads as offline and any other value as online; the following lines format
            // the listener counts and the bitrate through string resources.
            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + nl
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        // A stream has no artist, album or year
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;

        // Runs before showDialog(2), so a dialog 2 that already exists opens scrolled to its top.
        displayAlbumArt();
        showingTrackInfo = true;
        showDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
            // Filled in onPrepareDialog on every show
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // This class never removes dialog 2, so its view is inflated once and reused by every
            // later show.
            return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The OK button and cancel both clear the flag; it is set again only
                            // just before showDialog(2).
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

        case 3:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // With no task running, because there is no item or the asset failed to open,
                    // cancel only dismisses the dialog.
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        removeObsoleteHorizontalProgressBar();
                        // Discarding the progress dialog after the cancel makes the next tap
                        // create a new one.
                        removeDialog(3);
                    }
                }
            });
            return progress;

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled from the fields on every show, so values restored from the bundle
        // appear again after recreation.
        if (id == 2) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
            // A stream shows only the title, Shoutcast and description sections, because
            // onShoutcastInfo empties artist, album and year.
            showSection(trackInfoArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
            showSection(trackInfoAlbum, R.id.album_heading, R.id.album_line, R.id.album_text);
            showSection(trackInfoYear, R.id.year_heading, R.id.year_line, R.id.year_text);
            showSection(trackInfoShoutcast, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
            showSection(trackInfoDescription, R.id.description_heading, R.id.description_line,
                    R.id.description_text);
        } else if (id == 3) {
            // The helpers end every path: they remove this dialog and show dialog 2 or a toast
            final AudioItem item = pendingItem;
            // A null item comes from a tap on a row with no position. The helper is posted rather
            // than run here, so it removes dialog 3 only after preparing and showing have
            // finished.
            if (item == null) {
                handler.post(new UnableToGetTrackInfoRunnable(this));
            } else if (item.type.isLiveStream()) {
                // Live streams get a stream status fetch; other tracks have their ID3 tags read
                // from the asset or over HTTP.
                StreamMetadataTask task = new StreamMetadataTask(new TrackDownloadListener(this, item));
                currentTask = task;
                task.execute(item.uri);
            } else if (item.isAsset()) {
                try {
                    AssetMetadataTask task = new AssetMetadataTask(new TrackInfoReadyListener(this, item));
                    // Asset paths are relative to the playlist folder: folder music and uri a.mp3
                    // open music/a.mp3. openFd throws when the asset is missing or stored
                    // compressed, and the catch then shows the item's own data only.
                    task.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
                    currentTask = task;
                } catch (IOException e) {
                    handler.post(new ShowEmptyTrackInfoRunnable(this, item));
                }
            } else {
                HttpMetadataTask task = new HttpMetadataTask(new TrackInfoReadyListener(this, item));
                currentTask = task;
                task.execute(item.uri);
            }
        }
    }

    /** Shows a section of the track info with its heading and line, or hides them when text is empty. */
    private void showSection(String text, int headingId, int lineId, int textId) {
        // Null and empty text are treated alike: heading, line and text all become GONE, so no
        // blank space is left.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }
}
