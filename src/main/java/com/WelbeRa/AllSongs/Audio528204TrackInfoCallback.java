/*
 * Handles the track info reply for one item on an Audio528204 activity. It closes dialog 3, clears
 * the pending task and item, fills the track info fields, resets the scroll to the top and shows
 * dialog 2. The title and description always come from the item, and the shoutcast field is always
 * cleared.
 */
package com.WelbeRa.AllSongs;

final class Audio528204TrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Audio528204 owner;

    Audio528204TrackInfoCallback(Audio528204 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Removes dialog 3 and clears the pending request before dialog 2 is filled in and shown.
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingTrackItem = null;
        // Populate the track info dialog
        owner.trackInfoTitle = item.title;
        // A null trackInfo gives empty strings, so no artist, album or year from an earlier track
        // remains in the dialog.
        if (null != trackInfo) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
