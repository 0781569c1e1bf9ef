/*
 * Runnable for an item whose tags cannot be read. It ends the pending fetch by nulling
 * metadataTask and pendingItem and puts the item's title and uri into the owner's fields. It
 * blanks the rest so nothing from an earlier track remains, resets the scroll offset and opens
 * dialog 2.
 */
package com.WelbeRa.AllSongs;

/**
 * Fallback that fills only the title and URL and leaves the other fields empty, then shows dialog
 * 2.
 */
final class Audio530186TrackInfoFallback implements Runnable {

    Audio530186TrackInfoFallback(Audio530186 audio530186, AudioItem audioitem) {
        this.audio = audio530186;
        item = audioitem;

        }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.metadataTask = null; audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.uri;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio530186 audio;
    final AudioItem item;
}
