/*
 * Receives the ID3 lookup result for one item. It closes progress dialog 3 and clears the owner's
 * pending task and item, so the fetch no longer counts as running. It then copies the item's title
 * and description, plus any tag values, into the owner's trackInfo fields and resets the scroll
 * position before showing dialog 2.
 */
package com.WelbeRa.AllSongs;

/**
 * Fills the track info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Audio528193TrackInfoCallback implements TrackInfoListener {

   final Audio528193 owner;
   final AudioItem audioItem;

   Audio528193TrackInfoCallback(Audio528193 activity, AudioItem item) {
      owner = activity;
      audioItem = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      owner.removeDialog(3);
      owner.pendingTask = null; owner.pendingItem = null;
      owner.trackInfoTitle = audioItem.title;
      // Null track info blanks artist, album and year, so values from an earlier item never show.
      if (trackInfo != null) {
         owner.trackInfoArtist = trackInfo.artist;
         owner.trackInfoAlbum = trackInfo.album;
         owner.trackInfoYear = trackInfo.year;
      } else {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = audioItem.description;
      // Reset to 0 so the new item's info opens at its top.
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      // The fields are set before the dialog is prepared and shown, so it displays this item.
      owner.showDialog(2);
   }
}
