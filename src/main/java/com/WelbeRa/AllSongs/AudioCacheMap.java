/*
 * Cache table keyed by audio uri that several threads share, with a binary form for saving.
 * Setters create an entry on first use, so setting any one field makes the key known. Readers
 * return copies or defaults, never the live CacheItem. setState calls statusListener after leaving
 * the lock, so listener code never runs while the lock is held.
 */
package com.WelbeRa.AllSongs;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: a CacheItem per key (the audio uri). Used from the main thread and from the
 * worker threads of the cache services, so every access holds the map's lock.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String uri, String path, boolean deleted);
    }

    /**
     * Shared instance created with no delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public CacheListener.ItemStatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(DeleteListener listener) {
        deleteListener = listener;
    }

    /**
     * Callers must hold the lock, or own a map no other thread can see yet, as readFrom does; a
     * new key gets a default CacheItem.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Copies the four fields, so getItem callers cannot change the stored entry.
     */
    private static CacheItem copy(CacheItem item) {
        CacheItem c = new CacheItem();
        c.state = item.state;
        c.downloaded = item.downloaded;
        c.fileName = item.fileName;
        c.progress = item.progress;
        return c;
    }

    /**
     * True for any key that has an entry, whatever its state or flag; a setProgress call alone is
     * enough to make it true.
     */
    synchronized boolean isDownloaded(String key) {
        return items.containsKey(key);
    }

    /**
     * Requires an entry whose downloaded flag is set; an unknown key gives false.
     */
    synchronized boolean isInCache(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets CacheItem.empty() rather than null, and no entry is created.
        return item != null ? copy(item) : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            entry(key).state = state;
        }
        // Copied to a local so the null check and the call see the same listener even if another
        // thread changes the field.
        CacheListener.ItemStatusListener listener = statusListener;
        if (listener != null) {
            listener.onItemStatus(key, state);
        }
    }

    synchronized void setFlag(String key, boolean flag) {
        entry(key).downloaded = flag;
    }

    synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    synchronized void setPath(String key, String path) {
        entry(key).fileName = path;
    }

    /**
     * The path of the entry for key. A stored CacheItem.fileName is answered with itself, so
     * callers holding an item can ask for its file. "" when there is none.
     */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.fileName;
        }
        // Example: with uri u stored at path p, getPath(u) and getPath(p) both return p, and any
        // other string returns an empty result. Entries with an empty file name are never matched.
        for (CacheItem other : items.values()) {
            if (other.fileName.length() > 0 && other.fileName.equals(key)) {
                return key;
            }
        }
        return "";
    }

    String getDirectory() {
        // Built from NetworkChecker.context on every call, so that field must be set before any
        // path is made.
        return new File(NetworkChecker.context.getFilesDir(), "audio_cache").getPath();
    }

    /** A file in getDirectory() named after the uri's last segment, prefixed by the uri's hash. */
    String makeTempPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // The hex hash of the uri keeps apart two uris with the same last segment. A uri ending in
        // /song.mp3 becomes the hash, an underscore and song.mp3 under audio_cache.
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    /** Takes over the entries of other; they replace entries of the same key. */
    void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock and the copies are added under this map's
        // lock, so the two locks are never held together.
        Map<String, CacheItem> taken = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                taken.put(e.getKey(), copy(e.getValue()));
            }
        }
        synchronized (this) {
            items.putAll(taken);
        }
    }

    /** Writes the entries: their count, then key, state name, flag, file name, progress each. */
    synchronized void writeTo(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(items.size());
        // Entries are written in HashMap iteration order, not insertion order; readFrom does not
        // depend on the order.
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            data.writeUTF(e.getKey());
            // The state is stored by enum name, so renaming a CacheState constant makes earlier
            // files fail to load.
            data.writeUTF(item.state.name());
            data.writeBoolean(item.downloaded);
            data.writeUTF(item.fileName);
            data.writeInt(item.progress);
        }
        data.flush();
    }

    /** Reads what writeTo wrote into a new map without listeners. */
    static AudioCacheMap readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        AudioCacheMap map = new AudioCacheMap(null);
        // A negative count reads as no entries. A key repeated in the file ends as one entry
        // holding the later values.
        for (int n = data.readInt(); n > 0; n--) {
            CacheItem item = map.entry(data.readUTF());
            // valueOf throws IllegalArgumentException for an unknown name; a stream that ends
            // early throws EOFException.
            item.state = CacheItem.CacheState.valueOf(data.readUTF());
            item.downloaded = data.readBoolean();
            item.fileName = data.readUTF();
            item.progress = data.readInt();
        }
        return map;
    }
}
