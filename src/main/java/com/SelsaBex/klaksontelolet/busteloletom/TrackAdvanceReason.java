/*
 * Each move to a next track carries one of these two constants, so the playlist can tell a skip
 * from a natural end.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

/**
 * Why a playlist moves to its next track: a user's request, or the end of the current track.
 * Only COMPLETED repeats a track under RepeatMode.ONE_TRACK.
 */
public enum TrackAdvanceReason {
    MANUAL,
    COMPLETED
}
