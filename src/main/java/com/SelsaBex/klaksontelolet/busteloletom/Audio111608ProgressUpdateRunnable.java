/*
 * Refreshes an Audio111608 screen's seek bar and time label from the playback service's position.
 * While the service plays, it reposts the activity's seekBarUpdater every second, which keeps the
 * updates running.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

final class Audio111608ProgressUpdateRunnable implements Runnable {
   final Audio111608 audio;

   Audio111608ProgressUpdateRunnable(Audio111608 audio) {
      this.audio = audio;
   }

   /**
    * Posts seekBarUpdater again after 1000 ms only while the service is playing. A position of -1
    * shows 0:00 rather than a formatted time.
    */
   public final void run() {
      // With no service or seek bar nothing is reposted, so the update chain ends here.
      if (this.audio.audioService != null) {
         if (this.audio.seekBar != null) {
            int position = this.audio.audioService.getPosition();
            if (position != -1) {
               this.audio.seekBar.setProgress(position);
               this.audio.setCurrentTimeText(TimeFormatter.format(position));
            } else {
               this.audio.seekBar.setProgress(position);
               this.audio.setCurrentTimeText("0:00");
            }

            if (this.audio.audioService.isPlaying()) {
               this.audio.seekBar.postDelayed(this.audio.seekBarUpdater, 1000L);
            }
         }
      }

   }
}
