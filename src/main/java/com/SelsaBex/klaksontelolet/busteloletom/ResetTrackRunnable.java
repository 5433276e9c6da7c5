package com.SelsaBex.klaksontelolet.busteloletom;

final class ResetTrackRunnable implements Runnable {
   final Audio111604 audio;
   final AudioItem item;

   ResetTrackRunnable(Audio111604 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   /**
    * Shows dialog 2 with only the item's title and path, after clearing and hiding the previous
    * track info. All other fields are blank.
    */
   public final void run() {
      this.audio.removeDialog(3);
      Audio111604.clearTrackInfo(this.audio);
      Audio111604.hideTrackInfo(this.audio);
      this.audio.trackInfoTitle = this.item.getTitle();
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoPath = this.item.getPath();
      Audio111604.updateTrackInfoViews(this.audio);
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
