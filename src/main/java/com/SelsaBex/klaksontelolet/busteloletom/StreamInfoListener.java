/*
 * Implementers get only these two callbacks, and a failed poll can be told apart by the empty()
 * instance that arrives after onError.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

/**
 * Receives a live stream's status on the UI thread. On failure onError comes first with the
 * stream's URI and a code (-1: server not reached, -3: status page unreadable), then onTrackInfo
 * with TrackInfo.empty().
 */
interface StreamInfoListener {
    void onTrackInfo(TrackInfo trackInfo);

    void onError(String source, int code);
}
