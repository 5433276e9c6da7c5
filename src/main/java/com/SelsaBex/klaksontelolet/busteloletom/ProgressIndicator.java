/*
 * hide() and show() control one Runnable chain on the main looper: tick calls blink and then posts
 * itself again every BLINK_INTERVAL milliseconds until show() removes it.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.os.Handler;
import android.os.Looper;

/**
 * Blinks a view while playback is paused: hide() runs the given runnable, which toggles the view,
 * again and again at a steady pace, and show() stops that. The caller makes the view visible
 * again after show().
 */
final class ProgressIndicator
{
    private static final long BLINK_INTERVAL = 500L;

    /**
     * The main looper, so blink always runs on the UI thread, whichever thread calls hide or show.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable blink;

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            blink.run();
            // Re-posting after each run keeps exactly one tick pending; at 500 ms per toggle, one
            // on-off cycle takes a second.
            handler.postDelayed(this, BLINK_INTERVAL);
        }
    };

    ProgressIndicator(Runnable blink)
    {
        this.blink = blink;
    }

    /**
     * Starts blinking. A second call while blinking only restarts the pace.
     */
    void hide()
    {
        // Removing first keeps two chains from running together, which would double the blink
        // rate.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, BLINK_INTERVAL);
    }

    /**
     * Stops blinking.
     */
    void show()
    {
        handler.removeCallbacks(tick);
    }
}
