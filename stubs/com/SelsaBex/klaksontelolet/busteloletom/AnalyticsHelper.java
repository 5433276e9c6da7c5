/*
 * Stand-in for the analytics service. It is not part of this build, so starting a session does
 * nothing and nothing is sent.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.content.Context;

final class AnalyticsHelper {
    static void startSession(Context context) {
    }
}
