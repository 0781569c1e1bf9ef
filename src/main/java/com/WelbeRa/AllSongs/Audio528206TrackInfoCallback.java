package com.WelbeRa.AllSongs;

/**
 * Closes dialog 3, fills the track info fields from the item and the lookup, then shows dialog 2.
 */
final class Audio528206TrackInfoCallback implements TrackInfoListener {

    final AudioItem val$item;
    final Audio528206 this$0;
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        this$0.pendingTask = null; this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        // A null result still shows the dialog, with artist, album and year blank. Title and
        // description always come from the item.
        if (trackInfo != null)
        {
        	this$0.trackInfoArtist = trackInfo.artist;
        	this$0.trackInfoAlbum = trackInfo.album;
        	this$0.trackInfoYear = trackInfo.year;
        } else {
        	this$0.trackInfoArtist = "";
        	this$0.trackInfoAlbum = "";
        	this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio528206TrackInfoCallback(final Audio528206 this$0, final AudioItem val$item)
    {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
}
