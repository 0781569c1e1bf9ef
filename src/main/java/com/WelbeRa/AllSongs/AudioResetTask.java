package com.WelbeRa.AllSongs;

/**
 * Fallback that fills only the title and URL and leaves the other fields empty, then shows dialog
 * 2. It calls access$5500 before filling the fields.
 */
final class AudioResetTask implements Runnable {

    AudioResetTask(Audio530186 audio530186, AudioItem audioitem) {
        this.audio = audio530186;
        item = audioitem;

        }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio530186.access$5300(audio);
        Audio530186.access$5500(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackUrl = item.url;
        Audio530186.access$5100(audio);
        audio.trackInfoReady = true;
        audio.showDialog(2);
        return;
    }

    final Audio530186 audio;
    final AudioItem item;
}
