/*
 * Wires the playback service into an Audio111608 screen when the bind completes. It stores the
 * service, refreshes the seek bar, reconciles the playlist between activity and service, and runs
 * the first list load. Disconnect only clears serviceBound and leaves audioService set.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio111608PlaybackServiceConnection implements ServiceConnection {
   final Audio111608 audio;

   Audio111608PlaybackServiceConnection(Audio111608 audio) {
      this.audio = audio;
   }

   /**
    * Adopts the bound service and reconciles playlists. A non-empty service playlist that is this one
    * replaces the activity's and plays from the stored position. A null or empty one is filled
    * from the activity's playlist instead.
    */
   public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // Same ServiceBinder cast as the cache connection, so any other binder type throws
      // ClassCastException.
      this.audio.audioService = (AudioService)((ServiceBinder)iBinder).getService();
      this.audio.serviceBound = true;
      this.audio.updateSeekBar();
      if (this.audio.audioService.getState() == PlaybackState.Paused) {
         this.audio.progressIndicator.hide();
      }

      // audioService has already been dereferenced above, so only a null activity playlist skips
      // this block.
      if (this.audio.playlist != null && this.audio.audioService != null) {
         Playlist servicePlaylist = this.audio.audioService.getPlaylist();
         if (servicePlaylist != null && servicePlaylist.size() != 0) {
            // A non-empty service playlist that does not match is left alone in both places, so
            // the service keeps the other list.
            if (this.audio.playlist.matches(servicePlaylist)) {
               // The activity adopts the service's own instance, so later changes on either side
               // act on the same object.
               this.audio.playlist = servicePlaylist;
               this.audio.audioService.clearPendingState();
               this.audio.audioService.setAutoStart(Audio111608.isAutoStartOnConnect());
               PlaylistAdapter adapter = (PlaylistAdapter)this.audio.getListAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }
         } else {
            this.audio.audioService.setPlaylist(this.audio.playlist);
            this.audio.audioService.clearPendingState();
            this.audio.audioService.setAutoStart(Audio111608.isAutoStartOnConnect());
         }

         // Position and shuffle are restored only on the initial load, after the service holds a
         // playlist.
         if (this.audio.needsInitialLoad) {
            this.audio.updateListAdapter(this.audio.getListView());
            this.audio.needsInitialLoad = false;
         }
      }

      // backgroundTask is cleared on every connect, whether or not a playlist was reconciled.
      this.audio.backgroundTask = null;
   }

   public final void onServiceDisconnected(ComponentName componentName) {
      this.audio.serviceBound = false;
   }
}
