/*
 * Holds one screen's tracks, the cursor over them and an optional shuffled play order. previous
 * and next move the cursor through play positions, which itemAt maps to item indexes. Builder
 * assembles a Playlist from parallel string arrays and replaces M3U entries with the tracks they
 * list; it may be cancelled from another thread between tracks. PlaylistLoader writes a Playlist
 * to a private JSON file or reads one back; reading needs open before read.
 */
package com.WelbeRa.AllSongs;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with a cursor (the current index) and the play modes. The screens,
 * their playlist managers and AudioService share one object.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandPolicy { AUTOMATIC }

    public enum AdvanceTrigger { MANUAL }

    /** Asset folder of every playlist's asset tracks: an asset opens as folder + "/" + uri. */
    static final String ASSET_FOLDER = "audio";

    /** Application context of the last screen builder; lets the managers' builder read asset M3U files. */
    private static Context assetContext;

    /** Activity class name of the screen. */
    String id;
    /** The screen's playlist key. */
    String name;
    /**
     * Set to ASSET_FOLDER by build and kept through save and read.
     */
    String folder;
    /**
     * Nothing here changes this state; it only starts as Stopped.
     */
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;

    // Metadata that the playlist managers carry through expansion, and that is saved with the playlist.
    String artistName, cachedCoverFilename, cachedThumbFilename, fileAssetFilename;
    String options, recommendedAppName, source, summary;
    String author, creationTime, description, version;
    String creator, genre, imageUrl;
    String album, artist, baseUrl;
    String coverUrl, title;

    /**
     * Filled only by Builder.build and PlaylistLoader.read, through nested-class access.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex does not validate, so any out-of-range value also
     * reads as none.
     */
    private int currentIndex = -1;
    /** Play order while shuffled (item indexes), null until shuffle() is called. */
    private int[] order;

    int size() {
        return items.size();
    }

    AudioItem getItem(int i) {
        // Out-of-range indexes, -1 included, give null rather than throwing.
        return isValidIndex(i) ? items.get(i) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * No bounds check here. An invalid index makes getCurrentItem return null, and previous and
     * next then start from the first position.
     */
    void setCurrentIndex(int i) {
        currentIndex = i;
    }

    boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    /** Cache key of item i, its uri. */
    String getItemKey(int i) {
        // Null when i is out of range.
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    /** Index of this very item, or -1. */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            // Matches by identity, so an equal item from a rebuilt playlist is not found.
            if (items.get(i) == item)
                return i;
        }
        return -1;
    }

    /** Index of the first item with this uri, or -1. */
    int indexOf(String uri) {
        for (int i = 0; i < items.size(); ++i) {
            // TextUtils.equals treats two nulls as equal, so a null uri matches an item with a
            // null uri.
            if (TextUtils.equals(items.get(i).uri, uri))
                return i;
        }
        return -1;
    }

    /** Same logical playlist: equal id and name, so a rebuilt or reloaded copy counts as the same. */
    boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name);
    }

    boolean isSameObject(Object other) {
        return this == other;
    }

    boolean hasSameOrder(Playlist other) {
        // Two playlists that were never shuffled (both orders null) count as having the same
        // order.
        return other != null && Arrays.equals(order, other.order);
    }

    /** Draws a new play order; the items and their indexes stay as they are. */
    void shuffle() {
        // The order covers the current items only. If items later change count, itemAt ignores the
        // stale order.
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); ++i)
            indexes.add(i);
        Collections.shuffle(indexes);
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; ++i)
            order[i] = indexes.get(i);
    }

    /** Item index at play position pos: the shuffled order in SHUFFLE mode, else pos itself. */
    private int itemAt(int pos) {
        // With order {2, 0, 1} in SHUFFLE mode, position 0 plays item 2. SEQUENTIAL mode, a null
        // order, or a length mismatch maps each position to itself.
        return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size() ? order[pos] : pos;
    }

    /**
     * Linear search; -1 when the index is not reachable, for example when currentIndex is -1.
     */
    private int positionOf(int index) {
        for (int pos = 0; pos < items.size(); ++pos) {
            if (itemAt(pos) == index)
                return pos;
        }
        return -1;
    }

    /**
     * Moves the cursor back. Before the first track it stays there, or wraps to the last one when
     * repeating all tracks. With no current track it goes to the first.
     */
    void previous() {
        if (items.isEmpty())
            return;
        // positionOf of -1 gives -2 here, meaning no current track, so the cursor goes to the
        // first position. A value of -1 means the cursor was at the first position: with 3 items
        // and ALL_TRACKS it wraps to position 2, otherwise it stays at 0.
        int pos = positionOf(currentIndex) - 1;
        if (pos == -2)
            pos = 0;
        else if (pos < 0)
            pos = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        // Positions are mapped back to item indexes, so under shuffle "first" means order[0], not
        // item 0.
        currentIndex = itemAt(pos);
    }

    /**
     * Moves the cursor on; the user's Next (MANUAL) moves on under ONE_TRACK too. After the last
     * track it stays there, or wraps to the first one when repeating all tracks. With no current
     * track it goes to the first.
     */
    void next(AdvanceTrigger trigger) {
        if (items.isEmpty())
            return;
        // With no current track, -1 + 1 gives position 0. With 3 items at position 2, the cursor
        // wraps to 0 under ALL_TRACKS and otherwise stays at 2, for ONE_TRACK as well as OFF.
        int pos = positionOf(currentIndex) + 1;
        if (pos >= items.size())
            pos = repeatMode == RepeatMode.ALL_TRACKS ? 0 : items.size() - 1;
        currentIndex = itemAt(pos);
    }

    /** True when a track of the types array is an M3U playlist to expand (a manager's EXPAND). */
    static boolean isExpandable(Context c, int typesArrayRes, int filesArrayRes) {
        // Returns true at the first type word that fromWord maps to PLAYLIST.
        for (String type : c.getResources().getStringArray(typesArrayRes)) {
            if (AudioItem.TrackType.fromWord(type) == AudioItem.TrackType.PLAYLIST)
                return true;
        }
        return false;
    }

    /** Called before a hand-over to the service; nothing needs refreshing. */
    static void refreshState() {
    }

    /**
     * Builds a playlist from the four parallel track arrays. The screens use it with a Context and
     * the array resources; the playlist managers use it as the expander, seeded with the id and
     * name of the playlist they expand, on their worker thread. build() expands M3U entries
     * and may be cancelled from another thread.
     */
    public static class Builder {
        /**
         * Becomes the playlist's name.
         */
        String key;
        String id;
        ExpandPolicy expandPolicy;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        String artistName, cachedCoverFilename, cachedThumbFilename, fileAssetFilename;
        String options, recommendedAppName, source, summary;
        String author, creationTime, description, version;
        String creator, genre, imageUrl;
        String album, artist, baseUrl;
        String coverUrl, playlistTitle;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile, because build runs on a worker thread while cancel and the state checks may
         * come from another.
         */
        private volatile boolean started, finished, cancelled;

        /**
         * Stores the application context in the static assetContext, shared by every builder. This
         * lets a later builder made with only an id and name open asset M3U files; id and key stay
         * null here.
         */
        Builder(Context context) {
            assetContext = context.getApplicationContext();
        }

        /**
         * Does not set assetContext, so expanding an asset M3U needs a Context builder to have
         * been made earlier.
         */
        Builder(String id, String name) {
            this.id = id;
            this.key = name;
        }

        Builder addTracks(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = c.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * The arrays must be parallel. files drives the count, so a shorter sibling array throws
         * ArrayIndexOutOfBoundsException.
         */
        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; ++i)
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromWord(types[i])));
            return this;
        }

        /** The playlist, with M3U entries replaced by their tracks; null when cancelled or an M3U can't be read. */
        Playlist build() {
            started = true;
            try {
                Playlist p = new Playlist();
                p.id = id;
                p.name = key;
                p.folder = ASSET_FOLDER;
                p.shuffleMode = shuffleMode;
                p.repeatMode = repeatMode;
                p.artistName = artistName; p.cachedCoverFilename = cachedCoverFilename;
                p.cachedThumbFilename = cachedThumbFilename; p.fileAssetFilename = fileAssetFilename;
                p.options = options; p.recommendedAppName = recommendedAppName; p.source = source; p.summary = summary;
                p.author = author; p.creationTime = creationTime; p.description = description; p.version = version;
                p.creator = creator; p.genre = genre; p.imageUrl = imageUrl;
                p.album = album; p.artist = artist; p.baseUrl = baseUrl;
                p.coverUrl = coverUrl; p.title = playlistTitle;
                // Cancellation is checked only between tracks; an expand already in progress runs
                // to its end. With no tracks, build returns a playlist even when cancelled.
                for (AudioItem track : tracks) {
                    if (cancelled)
                        return null;
                    if (track.type == AudioItem.TrackType.PLAYLIST)
                        p.items.addAll(expand(track));
                    else
                        p.items.add(track);
                }
                return p;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Set on every exit, so isRunning turns false after a cancel or a failure too.
                finished = true;
            }
        }

        /**
         * Reads an M3U file, from the assets or over HTTP: each line that is not a comment is a
         * track, titled by the #EXTINF line before it. Entries are URLs or names relative to the
         * M3U file (asset tracks for an asset M3U).
         */
        private List<AudioItem> expand(AudioItem m3u) throws IOException {
            // Only http: and https: count as remote; anything else is an asset name.
            boolean remote = m3u.uri.startsWith("http:") || m3u.uri.startsWith("https:");
            if (!remote && assetContext == null)
                throw new IOException("no context to open asset " + m3u.uri);
            // Asset M3Us open from the asset folder's root, not relative to the folder the M3U
            // sits in.
            InputStream in = remote ? new URL(m3u.uri).openStream() : assetContext.getAssets().open(ASSET_FOLDER + "/" + m3u.uri);
            List<AudioItem> result = new ArrayList<>();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line, title = null;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The title is the text after the first comma: "#EXTINF:123,Song" gives
                        // "Song". Without a comma, indexOf gives -1 and the whole line is kept.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // A remote line resolves against the M3U's own URL, so relative names
                        // point next to it. Asset lines are kept unchanged, so they name assets
                        // from the asset folder root.
                        String uri = remote ? new URL(new URL(m3u.uri), line).toString() : line;
                        boolean http = uri.startsWith("http:") || uri.startsWith("https:");
                        // An http or https entry becomes REMOTE even inside an asset M3U. A
                        // missing #EXTINF title falls back to the line itself, and the description
                        // is taken from the M3U entry.
                        result.add(new AudioItem(uri, title != null ? title : line, m3u.description,
                                http ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET));
                        // A #EXTINF title applies only to the next entry.
                        title = null;
                    }
                }
            } finally {
                in.close();
            }
            return result;
        }

        /**
         * True until build is first called.
         */
        boolean isPending() {
            return !started;
        }

        boolean isRunning() {
            return started && !finished;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * Only sets the flag; build notices it before the next track.
         */
        void cancel() {
            cancelled = true;
        }
    }

    /**
     * Saves a playlist to, or reads it from, a JSON file in the app's files folder. The file
     * holds the save time, read back as timestamp.
     */
    public static class PlaylistLoader {

        /**
         * CANCELLED is final: setState never replaces it.
         */
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can set CANCELLED directly; no method here sets
         * it.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * Filled by open from the file's "timestamp" value, the milliseconds at save time.
         */
        long timestamp;
        /**
         * Used only by save; the no-argument constructor leaves it null.
         */
        private Playlist playlist;
        /**
         * Set by open and used by read, so read must follow a successful open.
         */
        private JSONObject json;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist p) {
            playlist = p;
        }

        /** Reads the file; FileNotFoundException when it is missing. */
        void open(Context c, String filename) throws IOException {
            // When already cancelled, open returns without reading, leaving json and timestamp
            // unset.
            if (!setState(LoadState.RUNNING))
                return;
            // A missing file throws FileNotFoundException here, before any parsing, and state
            // stays RUNNING.
            FileInputStream in = c.openFileInput(filename);
            try {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    text.write(buffer, 0, n);
                json = new JSONObject(text.toString("UTF-8"));
                // A file without a timestamp fails as a JSONException, which sets FAILED.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            } finally {
                in.close();
            }
        }

        /** The playlist of the opened file. */
        Playlist read(Context c) throws IOException {
            try {
                Playlist p = new Playlist();
                p.id = json.getString("id");
                p.name = json.getString("name");
                p.folder = json.getString("folder");
                JSONObject meta = json.getJSONObject("metadata");
                // Null fields are never written, because org.json's put with a null value removes
                // the key. optString with a null fallback therefore restores them as null.
                p.artistName = meta.optString("artistName", null);
                p.cachedCoverFilename = meta.optString("cachedCoverFilename", null);
                p.cachedThumbFilename = meta.optString("cachedThumbFilename", null);
                p.fileAssetFilename = meta.optString("fileAssetFilename", null);
                p.options = meta.optString("options", null);
                p.recommendedAppName = meta.optString("recommendedAppName", null);
                p.source = meta.optString("source", null);
                p.summary = meta.optString("summary", null);
                p.author = meta.optString("author", null);
                p.creationTime = meta.optString("creationTime", null);
                p.description = meta.optString("description", null);
                p.version = meta.optString("version", null);
                p.creator = meta.optString("creator", null);
                p.genre = meta.optString("genre", null);
                p.imageUrl = meta.optString("imageUrl", null);
                p.album = meta.optString("album", null);
                p.artist = meta.optString("artist", null);
                p.baseUrl = meta.optString("baseUrl", null);
                p.coverUrl = meta.optString("coverUrl", null);
                p.title = meta.optString("title", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); ++i) {
                    JSONObject t = tracks.getJSONObject(i);
                    // Track fields are read with getString, so each must be present in the file or
                    // the read fails as FAILED.
                    AudioItem item = new AudioItem(t.getString("uri"), t.getString("title"), t.getString("description"),
                            AudioItem.TrackType.valueOf(t.getString("type")));
                    item.artist = t.getString("artist");
                    item.album = t.getString("album");
                    item.year = t.getString("year");
                    p.items.add(item);
                }
                setState(LoadState.DONE);
                return p;
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor. */
        void save(Context c, String filename) throws IOException {
            // A cancelled loader keeps CANCELLED, but the file is still written.
            setState(LoadState.RUNNING);
            Playlist p = playlist;
            try {
                JSONObject meta = new JSONObject()
                        .put("artistName", p.artistName).put("cachedCoverFilename", p.cachedCoverFilename)
                        .put("cachedThumbFilename", p.cachedThumbFilename).put("fileAssetFilename", p.fileAssetFilename)
                        .put("options", p.options).put("recommendedAppName", p.recommendedAppName)
                        .put("source", p.source).put("summary", p.summary)
                        .put("author", p.author).put("creationTime", p.creationTime)
                        .put("description", p.description).put("version", p.version)
                        .put("creator", p.creator).put("genre", p.genre).put("imageUrl", p.imageUrl)
                        .put("album", p.album).put("artist", p.artist).put("baseUrl", p.baseUrl)
                        .put("coverUrl", p.coverUrl).put("title", p.title);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : p.items) {
                    // A null track field is left out of its object, as put removes the key.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                // The save time is the only timestamp stored. It is what open later reports.
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", p.id).put("name", p.name).put("folder", p.folder)
                        .put("metadata", meta).put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of the same name.
                FileOutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // DONE is set only after the stream has closed without error; an IOException from
                // writing leaves state at RUNNING.
                setState(LoadState.DONE);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            }
        }

        /** A cancel from the main thread is kept; false once cancelled. */
        private boolean setState(LoadState next) {
            if (state == LoadState.CANCELLED)
                return false;
            // Any state other than CANCELLED can be overwritten, DONE and FAILED included.
            state = next;
            return true;
        }

        boolean isPending() {
            return state == LoadState.PENDING;
        }

        boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        boolean isFailed() {
            return state == LoadState.FAILED;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }
    }
}
