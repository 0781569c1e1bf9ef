/*
 * Receives the metadata download result for one audio item on behalf of an Audio528204 activity. A
 * success passes the item and info to showTrackInfo; an error keeps its body in lastBadHtml only
 * for codes -3 and -1, and all others are dropped.
 */
package com.WelbeRa.AllSongs;

final class Audio528204LoadCallback implements StreamMetadataTask.DownloadListener {
    final AudioItem item;
    final Audio528204 owner;

    Audio528204LoadCallback(Audio528204 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        owner.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String body, int errorCode) {
        // Only error codes -3 and -1 keep the message.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        owner.lastBadHtml = body;
    }
}
