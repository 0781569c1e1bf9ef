package com.WelbeRa.AllSongs;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * blanked.
 */
final class Audio528206TrackInfoFallback
    implements Runnable
{

    final AudioItem val$item;
    final Audio528206 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.pendingTask = null; this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio528206TrackInfoFallback(Audio528206 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
