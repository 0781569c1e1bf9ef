/*
 * Fills the track-info fields of Audio529798 for an item without fetched metadata. It keeps the
 * item's title and description, blanks the other fields, then removes dialog 3 and shows dialog 2.
 */
package com.WelbeRa.AllSongs;

final class ShowEmptyTrackInfoRunnable implements Runnable {
	final Audio529798 outer;
	final AudioItem item;

	ShowEmptyTrackInfoRunnable(Audio529798 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		/*  Remove the wait dialog if it exists  */
		outer.removeDialog(3);

		outer.removeObsoleteHorizontalProgressBar();
		outer.displayShoutcastLogo();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist =
				outer.trackInfoAlbum =
				outer.trackInfoYear =
				outer.trackInfoShoutcast =
				"";
		outer.trackInfoDescription = item.description;

		outer.displayAlbumArt();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
