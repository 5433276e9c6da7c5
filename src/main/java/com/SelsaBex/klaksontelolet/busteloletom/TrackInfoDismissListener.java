/*
 * On any dialog button click, clears audio.showingTrackInfo, which MetadataResultListener sets
 * before showing dialog 2. The listener does not dismiss the dialog itself.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.content.DialogInterface;

final class TrackInfoDismissListener implements android.content.DialogInterface.OnClickListener {
   final Audio111610 audio;

   TrackInfoDismissListener(Audio111610 audio) {
      this.audio = audio;
   }

   public final void onClick(DialogInterface dialogInterface, int i) {
      this.audio.showingTrackInfo = false;
   }
}
