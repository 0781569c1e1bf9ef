package com.WelbeRa.AllSongs;

/**
 * Fills the track fields for one item, then shows dialog 2.
 */
final class AudioTrackInfoCallback implements TrackInfoListener {

    AudioTrackInfoCallback(Audio530186 audio530186, AudioItem audioitem) {
        this.audio = audio530186;
        item = audioitem;

        }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        Audio530186.access$5300(audio);
        audio.trackTitle = item.title;
        // Null info gives empty strings, so no field keeps a value from an earlier track. The
        // comment is always emptied.
        if(trackinfo != null) {
            audio.trackArtist = trackinfo.artist;
            audio.trackAlbum = trackinfo.album;
            audio.trackGenre = trackinfo.genre;
            audio.trackComment = "";
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
            audio.trackComment = "";
        }
        audio.trackUrl = item.url;
        Audio530186.access$5100(audio);
        // Set only after every field is filled.
        audio.trackInfoReady = true;
        Audio530186.access$5500(audio);
        audio.showDialog(2);
        return;
    }

    final Audio530186 audio;
    final AudioItem item;
}
