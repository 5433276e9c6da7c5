/*
 * Stand-in for the analytics service's setup, called by the About dialog. It is not part of this
 * build, so it does nothing.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

final class Analytics {
    static void init() {
    }
}
