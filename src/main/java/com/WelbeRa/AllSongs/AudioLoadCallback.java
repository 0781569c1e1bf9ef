/*
 * Receives the metadata download result for one audio item on behalf of an Audio528203 activity. A
 * success passes the item and info to showTrackInfo; an error keeps its text in lastBadHtml only
 * for codes -3 and -1.
 */
package com.WelbeRa.AllSongs;

final class AudioLoadCallback implements StreamMetadataTask.DownloadListener {
    final AudioItem item;
    final Audio528203 owner;

    AudioLoadCallback(Audio528203 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        owner.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String s, int errorCode) {
        // Only error codes -3 and -1 keep the message.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        owner.lastBadHtml = s;
    }
}
