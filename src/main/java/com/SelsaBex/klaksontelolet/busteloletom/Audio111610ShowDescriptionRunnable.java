/*
 * Opens the activity's track info dialog for an item that has only a title and a description. It
 * first clears any dialog state left from an earlier track.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

final class Audio111610ShowDescriptionRunnable implements Runnable {
   final Audio111610 audio;
   final AudioItem item;

   Audio111610ShowDescriptionRunnable(Audio111610 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   /**
    * Shows dialog 2 with only the item's title and description, after clearing and hiding the previous
    * track info. All other fields are blank.
    */
   public final void run() {
      // Dialog 3 is dropped and the earlier track-info task and pending item are cleared before
      // any field is set. This is the same order Audio111610ShowTrackInfoRunnable uses.
      this.audio.removeDialog(3);
      Audio111610.clearTrackInfoTask(this.audio);
      Audio111610.clearPendingTrackInfoItem(this.audio);
      this.audio.trackInfoTitle = this.item.getTitle();
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.getDescription();
      Audio111610.resetTrackInfoScrollY(this.audio);
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
