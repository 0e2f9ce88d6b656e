package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity and cache checks over the application context, for the screens (on worker threads)
 * and AudioCacheService.
 */
final class NetworkUtil {
    private NetworkUtil() {
    }

    /**
     * True while a network connection is up.
     */
    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the cached files, kept in the app's private files, can be read now.
     */
    static boolean canReadCache() {
        return AndromoApplication.getAppContext().getFilesDir().canRead();
    }

    /**
     * True when queued downloads may start now: a connection is up.
     */
    static boolean canDownload() {
        return isAvailable();
    }
}
