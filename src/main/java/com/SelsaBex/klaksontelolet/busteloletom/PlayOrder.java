/*
 * Playlist.setPlayOrder drops its shuffled order for SEQUENTIAL and makes one for SHUFFLE when it
 * has none.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

/**
 * The order a playlist plays in: list order, or its shuffled order.
 */
public enum PlayOrder {
    SEQUENTIAL,
    SHUFFLE
}
