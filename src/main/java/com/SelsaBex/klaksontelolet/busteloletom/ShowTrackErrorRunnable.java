/*
 * Closes dialog 3 and shows a long toast saying track info could not be loaded; because it touches
 * the UI, it must run on the UI thread.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.widget.Toast;

final class ShowTrackErrorRunnable implements Runnable {
   final Audio111610 audio;

   ShowTrackErrorRunnable(Audio111610 audio) {
      this.audio = audio;
   }

   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
