/*
 * Mutable record of one cached source. Code in this package writes path, cached, progress and
 * status directly, while other code can only read cached and status through the getters. The field
 * initialisers are the only defaults, so empty() and new CacheItem() give the same item.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

/**
 * One entry of an AudioCacheMap: the path of the cached file, whether it is cached, the download
 * progress and the status.
 */
public class CacheItem {

    // The path of the cached file, "" when none was set.
    String path = "";

    // Flag for a file that is in the cache.
    boolean cached;

    // The download progress.
    int progress;

    // The status of the item.
    CacheState status = CacheState.NONE;

    /**
     * @return A new item with no path, not cached and status NONE.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }

    /**
     * @return <code>true</code> if the file is in the cache.
     */
    public boolean isCached()
    {
        return cached;
    }

    /**
     * @return The status of the item.
     */
    public CacheState getStatus()
    {
        return status;
    }
}
