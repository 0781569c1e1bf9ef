/*
 * The accent is read from the colorAccent theme attribute, and is 0 when that attribute is absent.
 * getAppName returns the app_name string without reading the accent.
 */
package com.WelbeRa.AllSongs;

import android.content.Context;

/**
 * The app's accent colour and name, as the screens' share texts use them.
 */
public final class ThemeColors {

    private ThemeColors() {
    }

    static int getAccentColor(Context context) {
        return ThemeAttrs.getColor(context, R.attr.colorAccent);
    }

    static String getAppName(Context context, int accent) {
        return context.getString(R.string.app_name);
    }
}
