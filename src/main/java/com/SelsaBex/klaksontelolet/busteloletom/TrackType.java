package com.SelsaBex.klaksontelolet.busteloletom;

import java.util.Locale;

/**
 * The type of an AudioItem, named by one word a track in the Audio1116xx_track_types arrays:
 * "asset" (a file bundled under the playlist's asset folder), "file" (a remote audio file by URL)
 * or "live" (a live stream). The fourth word, "list", names a list of tracks that
 * PlaylistExpander replaces by its tracks, so no item has it.
 */
public enum TrackType {
    ASSET,
    FILE,
    LIVE;

    /**
     * The type for a word of the track types arrays ("asset", "file" or "live").
     */
    static TrackType fromName(String name) {
        return valueOf(name.toUpperCase(Locale.US));
    }

    boolean isLive() {
        return this == LIVE;
    }

    boolean isStream() {
        return isLive();
    }
}
