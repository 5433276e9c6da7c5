package com.SelsaBex.klaksontelolet.busteloletom;

final class MetadataResultListener implements MetadataCallback {
   final Audio111610 audio;
   final AudioItem item;

   MetadataResultListener(Audio111610 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   /**
    * A null result still opens dialog 2, with title and description from the item and artist, album and
    * year as empty strings. Shoutcast text is always cleared.
    */
   public final void onMetadataLoaded(TrackMetadata metadata) {
      this.audio.removeDialog(3);
      Audio111610.clearTrackInfoTask(this.audio);
      this.audio.trackInfoTitle = this.item.getTitle();
      if (metadata != null) {
         this.audio.trackInfoArtist = metadata.getArtist();
         this.audio.trackInfoAlbum = metadata.getAlbum();
         this.audio.trackInfoYear = metadata.getYear();
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.getDescription();
      Audio111610.resetTrackInfoScrollY(this.audio);
      this.audio.showingTrackInfo = true;
      Audio111610.clearPendingTrackInfoItem(this.audio);
      this.audio.showDialog(2);
   }
}
