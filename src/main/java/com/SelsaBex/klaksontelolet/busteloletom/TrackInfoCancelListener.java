/*
 * Set as the cancel listener of a dialog, so a cancel clears showingTrackInfo on the Audio111610
 * it was built with.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.content.DialogInterface;

final class TrackInfoCancelListener implements android.content.DialogInterface.OnCancelListener {
   final Audio111610 audio;

   TrackInfoCancelListener(Audio111610 audio) {
      this.audio = audio;
   }

   /**
    * Clears the flag so that track info counts as not shown after a cancel.
    */
   public final void onCancel(DialogInterface dialogInterface) {
      // A dialog calls this on a cancel, such as back or a touch outside it, and not on a plain
      // dismiss().
      this.audio.showingTrackInfo = false;
   }
}
