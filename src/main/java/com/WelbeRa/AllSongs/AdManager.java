/*
 * Static ad hooks with empty bodies; the private constructor keeps the class from being
 * instantiated, and loadAd and reset change nothing when called.
 */
package com.WelbeRa.AllSongs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: it shows no ads. The banner space of the
 * screens (R.id.contentAdLayout) stays empty.
 */
public final class AdManager {

    private AdManager() {
    }

    static void loadAd(Activity activity, LinearLayout container) {
    }

    static void reset() {
    }
}
