/*
 * Holds one playlist track's metadata and kind, and travels between components as a Parcelable.
 * The kind decides how the track is played and cached: ASSET is read from the app's assets, REMOTE
 * and LIVE have a link, and only REMOTE can be downloaded. Two items count as the same track when
 * their uri strings are equal, which is how the player matches a playlist row to the item it
 * plays.
 */
package com.WelbeRa.AllSongs;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. uri is an asset file name (relative to the playlist's folder) or a URL,
 * and is also the track's cache key.
 */
public class AudioItem implements Parcelable {

    /**
     * Track kind, one word per track in the screens' track_types arrays: "asset", "remote", "live"
     * or "playlist" (an M3U file that the builder expands into its tracks).
     */
    public enum TrackType {
        ASSET, REMOTE, LIVE, PLAYLIST;

        static TrackType fromWord(String word) {
            // Trims and upper-cases, so " Remote " gives REMOTE; an unknown word makes valueOf
            // throw IllegalArgumentException.
            return valueOf(word.trim().toUpperCase(Locale.US));
        }

        public boolean isLiveStream() {
            return this == LIVE;
        }
    }

    /**
     * Built with a null type, so isAsset, hasLink and isDownloadable are all false for it.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", null);

    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String uri;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** Shared stand-in that matches no row. */
    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    boolean hasLink() {
        return type == TrackType.REMOTE || type == TrackType.LIVE;
    }

    boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /**
     * Compares uri only, null-safe on both sides: two items whose uris are both null count as the
     * same.
     */
    boolean isSameAs(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri);
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        // False whenever a is null, even when b is null too.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        // Written by name so the reader can use valueOf; a null type travels as null.
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Read back in the order writeToParcel wrote them: title, description, artist, album,
            // year, uri, type.
            AudioItem item = new AudioItem(null, in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            String type = in.readString();
            item.type = type != null ? TrackType.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
