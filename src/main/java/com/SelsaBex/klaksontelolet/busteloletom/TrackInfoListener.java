package com.SelsaBex.klaksontelolet.busteloletom;

final class TrackInfoListener implements PlayerListener {
   final Audio111604 audio;
   final AudioItem item;

   TrackInfoListener(Audio111604 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   public final void onInfoLoaded(TrackInfo trackInfo) {
      Audio111604.handleTrackInfo(this.audio, this.item, trackInfo);
   }

   /**
    * Only codes -3 and -1 record the source in lastErrorSource. Other codes change nothing.
    */
   public final void onError(String src, int error) {
      String message = "onError: " + error + " for: " + src;
      switch (error) {
      case -3:
      case -1:
         this.audio.lastErrorSource = src;
         break;
      default:
         break;
      }
   }
}
