/*
 * NONE is the status every new CacheItem starts with. CacheFileTask sets READY after it deletes an
 * item's cached file.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

/**
 * The status of a cache item: its download states, and the play states the refresh tasks mark.
 */
public enum CacheState {
    NONE,
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR,
    PLAYING,
    STREAMING,
    STOPPED,
    PAUSED
}
