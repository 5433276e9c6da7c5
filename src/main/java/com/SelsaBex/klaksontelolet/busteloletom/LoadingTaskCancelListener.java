package com.SelsaBex.klaksontelolet.busteloletom;

import android.content.DialogInterface;

final class LoadingTaskCancelListener implements android.content.DialogInterface.OnCancelListener {
   final Audio111604 audio;

   LoadingTaskCancelListener(Audio111604 audio) {
      this.audio = audio;
   }

   /**
    * Cancelling interrupts trackInfoLoader and clears its state. With no loader, nothing happens,
    * not even removal of dialog 3.
    */
   public final void onCancel(DialogInterface dialogInterface) {
      if (this.audio.trackInfoLoader != null) {
         this.audio.trackInfoLoader.cancel(true);
         Audio111604.hideTrackInfo(this.audio);
         Audio111604.clearTrackInfo(this.audio);
         this.audio.removeDialog(3);
      }

   }
}
