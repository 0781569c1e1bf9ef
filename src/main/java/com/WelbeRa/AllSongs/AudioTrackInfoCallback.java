package com.WelbeRa.AllSongs;

final class AudioTrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Audio528203 owner;

    AudioTrackInfoCallback(Audio528203 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Removes the progress dialog and clears the pending request before the track info dialog
        // is filled in and shown.
        owner.removeDialog(Audio528203.PROGRESS_DIALOG);
        owner.currentTask = null; owner.pendingItem = null;
        // Populate the track info dialog
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // instead of null.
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
        owner.showDialog(Audio528203.TRACK_INFO_DIALOG);
    }
}
