/*
 * Restores the track info view's position by scrolling the given ScrollView vertically to
 * audio.trackInfoScrollY, which is read when the runnable runs, not when it is built.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {
   final Audio111610 audio;
   final ScrollView scroller;

   ScrollToPositionRunnable(Audio111610 audio, ScrollView scroller) {
      this.audio = audio;
      this.scroller = scroller;
   }

   public final void run() {
      this.scroller.scrollTo(0, this.audio.trackInfoScrollY);
   }
}
