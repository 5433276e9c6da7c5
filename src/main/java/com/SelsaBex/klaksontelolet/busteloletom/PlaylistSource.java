/*
 * AUTOMATIC is the only constant and is PlaylistExpander's default source.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

/**
 * Where a playlist came from. Both screens build theirs automatically from resource arrays.
 */
public enum PlaylistSource {
    AUTOMATIC
}
