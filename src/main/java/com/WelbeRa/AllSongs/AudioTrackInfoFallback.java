package com.WelbeRa.AllSongs;

final class AudioTrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio528203 owner;

    AudioTrackInfoFallback(Audio528203 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the track info dialog without any track details.
        owner.removeDialog(Audio528203.PROGRESS_DIALOG);
        owner.currentTask = null; owner.pendingItem = null;
        // Shows the dialog with only the item's title and description; every other detail field is
        // left empty.
        // Populate the track info dialog
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio528203.TRACK_INFO_DIALOG);
    }
}
