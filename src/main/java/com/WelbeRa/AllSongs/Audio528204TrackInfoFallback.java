package com.WelbeRa.AllSongs;

final class Audio528204TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio528204 owner;

    Audio528204TrackInfoFallback(Audio528204 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the track info dialog without any track details.
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingTrackItem = null;
        // Only the item's title and description are shown; every other detail field is empty.
        // Populate the track info dialog
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
