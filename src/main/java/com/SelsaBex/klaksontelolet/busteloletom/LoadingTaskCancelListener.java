package com.SelsaBex.klaksontelolet.busteloletom;

import android.content.DialogInterface;

final class LoadingTaskCancelListener implements android.content.DialogInterface.OnCancelListener {
   final Audio111610 audio;

   LoadingTaskCancelListener(Audio111610 audio) {
      this.audio = audio;
   }

   /**
    * Cancelling interrupts trackInfoTask and clears its state. With no loader, nothing happens,
    * not even removal of dialog 3.
    */
   public final void onCancel(DialogInterface dialogInterface) {
      if (this.audio.trackInfoTask != null) {
         this.audio.trackInfoTask.cancel(true);
         Audio111610.clearPendingTrackInfoItem(this.audio);
         Audio111610.clearTrackInfoTask(this.audio);
         this.audio.removeDialog(3);
      }

   }
}
