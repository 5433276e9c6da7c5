/*
 * Static helpers that report whether cache storage is usable and which network is connected. The
 * network checks go through the ConnectivityManager of the shared static Context, so
 * AudioCacheService must have been created before they are called.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Storage and network checks of the cache. The checks take no Context, so AudioCacheService sets
 * the application context here when it is created.
 */
final class CacheUtils {

    // The application context, set by AudioCacheService.onCreate.
    static Context context;

    /**
     * @return <code>true</code> if external storage, where the cache directory is, is mounted.
     */
    static boolean isStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @return <code>true</code> if the active network is connected Wi-Fi.
     */
    static boolean isOnWifi()
    {
        NetworkInfo info = getActiveNetworkInfo();
        // All three must hold: a network is present, it is connected, and it is of Wi-Fi type.
        // Mobile data, or Wi-Fi that is still connecting, gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * @return <code>true</code> if no network is connected.
     */
    static boolean isOffline()
    {
        NetworkInfo info = getActiveNetworkInfo();
        // Offline means no active network at all, or one that exists but is not connected yet, for
        // example while it is still connecting.
        return info == null || !info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo()
    {
        // The network is looked up on every call, so each answer follows the network as it is at
        // that moment.
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }
}
