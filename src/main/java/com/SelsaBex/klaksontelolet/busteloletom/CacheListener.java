package com.SelsaBex.klaksontelolet.busteloletom;

/**
 * Told by an AudioCacheStore when the status of one of its items changes.
 */
public interface CacheListener {

    /**
     * Called when the status of an item changes.
     *
     * @param uri The source uri of the item.
     * @param state The new status.
     */
    void onStatusChanged(String uri, CacheState state);
}
