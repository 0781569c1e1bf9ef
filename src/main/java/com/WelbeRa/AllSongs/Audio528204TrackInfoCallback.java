package com.WelbeRa.AllSongs;

final class Audio528204TrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Audio528204 owner;

    Audio528204TrackInfoCallback(Audio528204 context, AudioItem audioItem) {
        owner = context;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Removes dialog 3 and cancels the pending timer before dialog 2 is filled in and shown.
        owner.removeDialog(3);
        owner.cancelTrackInfoTimer();
        // Populate the track info dialog
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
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
        owner.initTrackInfoPlayBtnIntent();
        owner.showingTrackInfo = true;
        owner.loadTrackInfoAdView();
        owner.showDialog(2);
    }
}
