package com.SelsaBex.klaksontelolet.busteloletom;

/**
 * A track info lookup that hands its result to a callback.
 */
interface ResultCallback extends TrackInfoLoader {
}
