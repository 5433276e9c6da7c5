package com.SelsaBex.klaksontelolet.busteloletom;

import android.view.View;

final class ToggleVisibilityRunnable implements Runnable {
   final Audio111604 audio;

   ToggleVisibilityRunnable(Audio111604 audio) {
      this.audio = audio;
   }

   /**
    * Each run shows or hides the view from the current flag and then flips it, so successive runs
    * alternate visibility.
    */
   public final void run() {
      if (this.audio.expandProgressView != null) {
         if (this.audio.blinkVisible) {
            this.audio.expandProgressView.setVisibility(View.VISIBLE);
         } else {
            this.audio.expandProgressView.setVisibility(View.INVISIBLE);
         }

         if (!this.audio.blinkVisible) {
            this.audio.blinkVisible = true;
         } else {
            this.audio.blinkVisible = false;
         }
      }

   }
}
