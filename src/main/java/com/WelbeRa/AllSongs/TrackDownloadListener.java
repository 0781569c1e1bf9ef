/*
 * Passes stream metadata for one item to Audio529798.onShoutcastInfo. On error codes -3 and -1 it
 * stores the bad response in lastBadHtml and ignores all other codes.
 */
package com.WelbeRa.AllSongs;

final class TrackDownloadListener implements StreamMetadataTask.DownloadListener {
	final Audio529798 outer;
	final AudioItem item;

	TrackDownloadListener(Audio529798 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo info_) {
		outer.onShoutcastInfo(item, info_);
	}

	@Override
	public final void onError(String badResponse_, int errorCode_) {
		switch (errorCode_) {
		case -3:
		case -1:
			outer.lastBadHtml = badResponse_;
			break;

		default:
			break;
		}
	}
}
