/*
 * Runnable that ends a failed track-info fetch. removeDialog discards dialog 3 entirely, so the
 * next showDialog(3) builds it fresh.
 */
package com.WelbeRa.AllSongs;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Audio528193TrackInfoErrorToast implements Runnable {

   final Audio528193 owner;

   Audio528193TrackInfoErrorToast(Audio528193 activity) {
      owner = activity;
   }

   @Override
   public final void run() {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
