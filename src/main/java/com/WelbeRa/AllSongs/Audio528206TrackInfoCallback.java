/*
 * TrackInfoListener for one item of an Audio528206 screen, run when the ID3 lookup ends. Clearing
 * pendingTask and pendingItem marks the fetch as finished. trackInfoShoutcast is always emptied
 * because a file lookup carries no stream figures. showingTrackInfo is set just before
 * showDialog(2).
 */
package com.WelbeRa.AllSongs;

/**
 * Closes dialog 3, fills the track info fields from the item and the lookup, then shows dialog 2.
 */
final class Audio528206TrackInfoCallback implements TrackInfoListener {

    final AudioItem item;
    final Audio528206 owner;
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.pendingTask = null; owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank. Title and
        // description always come from the item.
        if (trackInfo != null)
        {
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
        // Scroll offset reset so the info opens at its top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio528206TrackInfoCallback(final Audio528206 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
