/*
 * Turns user drags on an Audio111608 screen's seek bar into seeks on the playback service, and
 * keeps the time label in step with the thumb.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.widget.SeekBar;

final class Audio111608SeekBarListener implements android.widget.SeekBar.OnSeekBarChangeListener {
   final Audio111608 audio;

   Audio111608SeekBarListener(Audio111608 audio) {
      this.audio = audio;
   }

   /**
    * Only user drags act here, because setProgress calls made in code pass fromUser as false. The
    * time label updates even when no seek is sent.
    */
   public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      if (fromUser && this.audio.audioService != null) {
         // When the service plays another playlist, a drag moves only the label and not playback.
         if (this.audio.isPlayingCurrentPlaylist()) {
            this.audio.audioService.seekTo(progress);
         }

         this.audio.setCurrentTimeText(TimeFormatter.format(progress));
      }

   }

   public final void onStartTrackingTouch(SeekBar seekBar) {
   }

   public final void onStopTrackingTouch(SeekBar seekBar) {
   }
}
