/*
 * Runnable for an item whose tags cannot be read. It ends the pending fetch on the owner, fills
 * the trackInfo fields from the item alone and opens dialog 2, the same steps the TrackInfo
 * callback takes on a null result.
 */
package com.WelbeRa.AllSongs;

/**
 * Shows track info with only the title and description. Artist, album, year and shoutcast are
 * blank.
 */
final class Audio528193TrackInfoFallback implements Runnable {

   final Audio528193 owner;
   final AudioItem audioItem;

   Audio528193TrackInfoFallback(Audio528193 activity, AudioItem item) {
      owner = activity;
      audioItem = item;
   }

   @Override
   public final void run() {
      owner.removeDialog(3);
      owner.pendingTask = null; owner.pendingItem = null;
      owner.trackInfoTitle = audioItem.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = audioItem.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
