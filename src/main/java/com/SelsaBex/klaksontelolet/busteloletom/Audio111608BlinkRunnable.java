/*
 * Toggles the current-time label of an Audio111608 screen on each run, so posting it repeatedly
 * makes the label blink. The activity's blinkVisible flag carries the phase from one run to the
 * next.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.view.View;

final class Audio111608BlinkRunnable implements Runnable {
   final Audio111608 audio;

   Audio111608BlinkRunnable(Audio111608 audio) {
      this.audio = audio;
   }

   /**
    * Each run shows or hides currentTimeView from blinkVisible and then flips it, so
    * successive runs alternate visibility.
    */
   public final void run() {
      // With no time view, blinkVisible is left unchanged, so the phase holds until the view
      // exists.
      if (this.audio.currentTimeView != null) {
         if (this.audio.blinkVisible) {
            this.audio.currentTimeView.setVisibility(View.VISIBLE);
         } else {
            this.audio.currentTimeView.setVisibility(View.INVISIBLE);
         }

         if (!this.audio.blinkVisible) {
            this.audio.blinkVisible = true;
         } else {
            this.audio.blinkVisible = false;
         }
      }

   }
}
