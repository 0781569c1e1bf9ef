/*
 * TrackInfoListener bound to one item of an Audio530186 screen. It closes progress dialog 3 and
 * clears metadataTask and pendingItem to mark the fetch finished. It then copies the title and any
 * tag values into the owner's fields and shows dialog 2. The description field receives the item's
 * uri, not a description.
 */
package com.WelbeRa.AllSongs;

/**
 * Fills the track fields for one item, then shows dialog 2.
 */
final class Audio530186TrackInfoCallback implements TrackInfoListener {

    Audio530186TrackInfoCallback(Audio530186 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;

        }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.metadataTask = null; audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // Null info gives empty strings, so no field keeps a value from an earlier track. The
        // comment is always emptied.
        if(trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
            audio.trackInfoShoutcast = "";
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
        }
        audio.trackInfoDescription = item.uri;
        audio.trackInfoScrollY = 0;
        // Set only after every field is filled.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio530186 audio;
    final AudioItem item;
}
