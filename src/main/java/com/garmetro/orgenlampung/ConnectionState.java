package com.garmetro.orgenlampung;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the cache can store files and reach the network now. The methods take no Context, so
 * AudioCacheService.onCreate hands in the application context.
 */
public final class ConnectionState {

    /**
     * Null until AudioCacheService.onCreate sets it. Until then both checks return false.
     */
    static Context appContext;

    private ConnectionState() {
    }

    // The cache folder lives in the app's files folder.
    public static boolean isStorageAvailable() {
        return appContext != null && appContext.getFilesDir() != null;
    }

    public static boolean isNetworkAvailable() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // No active network, or one not yet connected, counts as unavailable.
        return info != null && info.isConnected();
    }
}
