package com.WelbeRa.AllSongs;

/**
 * Download callback tied to one AudioItem. The result is forwarded together with that item so the
 * owner knows which item finished.
 */
final class AudioItemLoadListener implements StreamMetadataTask.DownloadListener {

    AudioItemLoadListener(Audio530186 audio530186, AudioItem audioitem) {
        this.audio = audio530186;
        item = audioitem;

        }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        audio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String s, int errorCode) {
        // Only the messages for codes -1 and -3 are kept
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        // Any other code leaves the previous lastBadHtml unchanged.
        audio.lastBadHtml = s;
    }

    final Audio530186 audio;
    final AudioItem item;
}
