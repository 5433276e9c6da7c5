/*
 * STREAM is the only constant; PodcastPreferences.getStreamType always returns it.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

/**
 * The kind of stream the app plays.
 */
public enum StreamType {
    STREAM
}
