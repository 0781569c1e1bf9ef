/*
 * Static access to connectivity and to two cache switches. Before init, isAvailable reports no
 * network and both settings read as true. init must therefore run before the answers reflect the
 * device.
 */
package com.WelbeRa.AllSongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state and cache settings for the audio cache, read through the application context
 * that AudioCacheService hands over in onCreate.
 */
public final class NetworkChecker {

    /**
     * Null until init is called; every method checks for this.
     */
    static Context context;

    private NetworkChecker() {
    }

    static void init(Context ctx) {
        // Only the application context is kept, never the caller's own context.
        context = ctx.getApplicationContext();
    }

    static boolean isAvailable() {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Setting "cache_enabled": kept files count as present (default true). */
    static boolean isEnabled() {
        return getSetting("cache_enabled");
    }

    /** Setting "auto_download": queued downloads are restarted (default true). */
    static boolean isAutoDownload() {
        return getSetting("auto_download");
    }

    private static boolean getSetting(String key) {
        // Without a context, or when the key was never written to the "NetworkChecker" preferences
        // file, the setting defaults to true.
        return context == null || context.getSharedPreferences("NetworkChecker",
                Context.MODE_PRIVATE).getBoolean(key, true);
    }
}
