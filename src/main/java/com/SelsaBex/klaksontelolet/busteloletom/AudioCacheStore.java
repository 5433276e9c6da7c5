/*
 * Describes cache bookkeeping separately from its storage. AudioCacheMap implements it, and the
 * cache service, loader and saver move that map between them in parcelled form. Reads of an
 * unknown uri never create an item; writes always do.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

/**
 * An index of cached audio files, one item per source uri. Setters create the item of an unknown
 * uri; getters of an unknown uri return false, "", CacheState.NONE or CacheItem.empty().
 */
public interface AudioCacheStore {

    boolean hasEntry(String uri);

    /**
     * Sets the listener told of every status change.
     */
    void setListener(CacheListener listener);

    /**
     * @return The path in the cache directory a download of the uri is saved to.
     */
    String buildPath(String uri);

    /**
     * @return The file name a download of the uri is saved under.
     */
    String getOutputName(String uri);

    /**
     * Progress is stored first and then the status, so a listener called for the status sees the
     * new progress.
     */
    void updateProgress(String uri, int progress, CacheState state);

    void setProgress(String uri, int progress);

    void setCached(String uri, boolean cached);

    void setFilePath(String uri, String path);

    String getPath(String uri);

    /**
     * @return The directory downloaded files are saved in.
     */
    String getDirectory();

    /**
     * @return <code>true</code> if the item of the uri is marked cached.
     */
    boolean hasFile(String uri);

    void setStatus(String uri, CacheState state);

    CacheState getStatus(String uri);

    CacheItem getItem(String uri);
}
