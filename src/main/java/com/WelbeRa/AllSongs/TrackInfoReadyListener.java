/*
 * When track info for one item arrives, takes the title and description from the item and the
 * artist, album and year from the result. A null result blanks those three, then dialog 2 is
 * shown.
 */
package com.WelbeRa.AllSongs;

final class TrackInfoReadyListener implements TrackInfoListener {
	final Audio529798 outer;
	final AudioItem item;

	TrackInfoReadyListener(Audio529798 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo track_) {
		/*  Hide the wait dialog  */
		outer.removeDialog(3);

		outer.removeObsoleteHorizontalProgressBar();

		outer.trackInfoTitle = item.title;
		if (track_ != null) {
			outer.trackInfoArtist = track_.artist;
			outer.trackInfoAlbum = track_.album;
			outer.trackInfoYear = track_.year;
		} else {
			outer.trackInfoArtist =
					outer.trackInfoAlbum =
							outer.trackInfoYear =
							"";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.displayAlbumArt();
		outer.showingTrackInfo = true;
		outer.displayShoutcastLogo();
		outer.showDialog(2);
	}
}
