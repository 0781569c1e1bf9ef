/*
 * Removes the wait dialog on Audio529798 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.WelbeRa.AllSongs;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audio529798 outer;

	UnableToGetTrackInfoRunnable(Audio529798 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		/*  Hide the wait dialog  */
		outer.removeDialog(3);

		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
