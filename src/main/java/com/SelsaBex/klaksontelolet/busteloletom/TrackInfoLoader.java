package com.SelsaBex.klaksontelolet.busteloletom;

/**
 * A running track info lookup. The screens keep it only to cancel it.
 */
interface TrackInfoLoader {
    boolean cancel(boolean mayInterruptIfRunning);
}
