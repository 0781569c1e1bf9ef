/*
 * Stream-metadata listener tied to one Audio528206 screen and one item. The item is captured at
 * construction, so the result is shown for the row that started the download even if the owner's
 * pending item has since changed.
 */
package com.WelbeRa.AllSongs;

/**
 * Download callback bound to one AudioItem; a completed download goes to showTrackInfo.
 */
final class Audio528206LoadCallback implements StreamMetadataTask.DownloadListener {

    final AudioItem item;
    final Audio528206 owner;
    
    @Override
    public final void onError(String response, int errorCode)
    {
        // Only codes -3 and -1 keep the response; other errors leave lastBadHtml unchanged.
        if (errorCode == -3 || errorCode == -1)
            owner.lastBadHtml = response;
    }

    @Override
    public final void onResult(ShoutcastInfo trackResult)
    {
        owner.showTrackInfo(item, trackResult);
    }

    Audio528206LoadCallback(final Audio528206 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
