package com.WelbeRa.AllSongs;

/**
 * Download callback bound to one AudioItem; a completed download goes to showTrackInfo.
 */
final class Audio528206LoadCallback implements StreamMetadataTask.DownloadListener {

    final AudioItem val$item;
    final Audio528206 this$0;
    
    @Override
    public final void onError(String response, int errorCode)
    {
        // Only codes -3 and -1 keep the response; other errors leave lastBadHtml unchanged.
        if (errorCode == -3 || errorCode == -1)
            this$0.lastBadHtml = response;
    }

    @Override
    public final void onResult(ShoutcastInfo trackResult)
    {
        this$0.showTrackInfo(val$item, trackResult);
    }

    Audio528206LoadCallback(final Audio528206 this$0, final AudioItem val$item)
    {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
}
