/*
 * Single-method callback that takes the loaded TrackMetadata of a track.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

/**
 * Receives the tags of a track on the UI thread.
 */
interface MetadataCallback {
    void onMetadataLoaded(TrackMetadata metadata);
}
