/*
 * Stand-in for the ad service the screens report their lifecycle to. The ad network is not part
 * of this build, so every call does nothing and no ad is shown.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.app.Activity;
import android.widget.LinearLayout;

final class LifecycleHelper {
    static void attachAds(Activity activity, LinearLayout contentLayout) {
    }

    static void notifyStart(Activity activity) {
    }

    static void notifyRestart() {
    }

    static void notifyResume(Activity activity) {
    }

    static void notifyPause(Activity activity) {
    }

    static void notifyStop(Activity activity) {
    }

    static void notifyDestroy(Activity activity) {
    }

    static void notifyBackPressed(Activity activity) {
    }
}
