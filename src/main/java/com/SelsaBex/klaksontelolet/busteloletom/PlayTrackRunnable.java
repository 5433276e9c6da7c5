package com.SelsaBex.klaksontelolet.busteloletom;

final class PlayTrackRunnable implements Runnable {
   final Audio111604 audio;
   final AudioItem item;
   final TrackInfo info;

   PlayTrackRunnable(Audio111604 audio, AudioItem item, TrackInfo info) {
      this.audio = audio;
      this.item = item;
      this.info = info;
   }

   /**
    * Fills the track info views before showing dialog 2, and only after removing dialog 3.
    */
   public final void run() {
      this.audio.removeDialog(3);
      Audio111604.showTrackInfo(this.audio, this.item, this.info);
      Audio111604.updateTrackInfoViews(this.audio);
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
      Audio111604.setTrackTitle(this.audio, this.item.getName());
   }
}
