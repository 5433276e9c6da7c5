/*
 * A new Playlist starts in Stopped and stays there until setPlaybackState changes it.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

/**
 * The player's state as the service reports it. The names are sent in STATE_CHANGED broadcasts
 * and matched there by valueOf, so their mixed case is kept.
 */
public enum PlaybackState {
    Preparing,
    Stopped,
    Playing,
    Paused
}
