/*
 * Listener for one StreamMetadataTask run. It forwards a parsed ShoutcastInfo to the owner's
 * showTrackInfo together with the item the run was started for, and on some errors it keeps the
 * response body in the owner's lastBadHtml.
 */
package com.WelbeRa.AllSongs;

/**
 * Passes stream metadata results for one item back to the owner.
 */
final class Audio528193LoadCallback implements StreamMetadataTask.DownloadListener {

   final Audio528193 owner;
   final AudioItem audioItem;

   Audio528193LoadCallback(Audio528193 activity, AudioItem item) {
      owner = activity;
      audioItem = item;
   }

   @Override
   public final void onResult(ShoutcastInfo shoutcastinfo) {
      owner.showTrackInfo(audioItem, shoutcastinfo);
   }

   @Override
   public final void onError(String body, int code) {
      // Only error codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
      if (code == -3 || code == -1) { owner.lastBadHtml = body; }
   }
}
