/*
 * PlaylistFile saves a constant's name and restores it with valueOf.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

/**
 * What a playlist does at a track's end and past its last track.
 */
public enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
}
