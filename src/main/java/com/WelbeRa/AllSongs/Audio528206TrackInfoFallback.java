/*
 * Runnable for an item whose tags cannot be read. It ends the pending fetch by nulling pendingTask
 * and pendingItem, resets the scroll offset, sets showingTrackInfo and then opens dialog 2 with
 * the item's own data only.
 */
package com.WelbeRa.AllSongs;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * blanked.
 */
final class Audio528206TrackInfoFallback
    implements Runnable
{

    final AudioItem item;
    final Audio528206 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.pendingTask = null; owner.pendingItem = null;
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

    Audio528206TrackInfoFallback(Audio528206 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }
}
