/*
 * Shows fetched track info for an item on an Audio111608 screen, filling the fields through
 * setTrackInfo rather than writing them one by one.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

final class Audio111608ShowTrackInfoRunnable implements Runnable {
   final Audio111608 audio;
   final AudioItem item;
   final TrackInfo info;

   Audio111608ShowTrackInfoRunnable(Audio111608 audio, AudioItem item, TrackInfo info) {
      this.audio = audio;
      this.item = item;
      this.info = info;
   }

   /**
    * Fills the track info views before showing dialog 2, and only after removing dialog 3.
    */
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.setTrackInfo(this.item, this.info);
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
      // The stream lookup is requested after the dialog is shown, using the item's name.
      this.audio.shouldLookUpStream(this.item.getName());
   }
}
