/*
 * Reconciles the cache service's per-track cached flags and statuses with the playlist, the
 * network state and the audio service's current playback on a background thread, then refreshes
 * the list if anything changed. doInBackground reads the playlist, audioCacheService and
 * audioService fields of the Audio111610 it holds, and returns true if any setCached or setStatus
 * call was made. onPostExecute runs on the UI thread and calls notifyDataSetChanged on the list
 * adapter only for a true result from a run that wasn't cancelled. There is no constructor, so
 * audio must be assigned before execute.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask {
   /**
    * Read on every step of both methods; a null value fails at the first field access.
    */
   Audio111610 audio;

   protected final Object doInBackground(Object[] params) {
      boolean changed;
      // With no playlist or no cache service, nothing is checked and the result is false.
      if (this.audio.playlist != null && this.audio.audioCacheService != null) {
         // Network state is read once, so every item in one pass is judged against the same
         // snapshot.
         boolean onWifi = CacheUtils.isOnWifi();
         boolean offline = CacheUtils.isOffline();
         if (this.audio.audioService != null) {
            // The current item only counts when the service plays this same playlist; otherwise
            // AudioItem.empty() is what each item is compared against.
            boolean samePlaylist = this.audio.playlist.matches(this.audio.audioService.getPlaylist());
            AudioItem currentItem = samePlaylist ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
            int size = this.audio.playlist.size();
            changed = false;

            // isCancelled is checked before each item, so a cancel stops the pass early, but
            // changes already made stay in place.
            for(int i = 0; i < size && !this.isCancelled(); ++i) {
               AudioItem item = this.audio.playlist.getItem(i);
               if (item != null) {
                  String name = item.getName();
                  boolean isCurrent = item.isSameAs(currentItem);
                  if (this.audio.audioCacheService.hasEntry(name)) {
                     CacheItem cacheItem = this.audio.audioCacheService.getItem(name);
                     // The cached flag is cleared unless the device is on Wi-Fi and the track's
                     // cached file exists.
                     if (cacheItem.isCached() && !(onWifi && Audio111610.isCached(this.audio, name))) {
                        this.audio.audioCacheService.setCached(name, false);
                        changed = true;
                     }

                     CacheState state = cacheItem.getStatus();
                     // When offline, queued items that stream and aren't cached yet get a download
                     // request. Otherwise a playing or streaming status is reset to STOPPED unless
                     // the item is the service's current track.
                     if (offline && state == CacheState.QUEUED) {
                        if (item.isStreamable() && !this.audio.audioCacheService.hasFile(name)) {
                           this.audio.audioCacheService.requestDownload(item.getName(), false, false);
                        }
                     } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                        this.audio.audioCacheService.setStatus(name, CacheState.STOPPED);
                        changed = true;
                     }
                  }

                  // This runs even for items without a cache entry. Streaming takes priority over
                  // playing, and a current item that is neither playing nor paused keeps its
                  // status.
                  if (samePlaylist && isCurrent) {
                     if (this.audio.audioService.isPlaying()) {
                        if (this.audio.audioService.isStreaming()) {
                           this.audio.audioCacheService.setStatus(name, CacheState.STREAMING);
                           changed = true;
                        } else {
                           this.audio.audioCacheService.setStatus(name, CacheState.PLAYING);
                           changed = true;
                        }
                     } else if (this.audio.audioService.isPaused()) {
                        this.audio.audioCacheService.setStatus(name, CacheState.PAUSED);
                        changed = true;
                     }
                  }
               }
            }
         } else {
            // Without an audio service, only cached flags are reconciled and statuses are left
            // untouched.
            int size = this.audio.playlist.size();
            changed = false;

            for(int i = 0; i < size && !this.isCancelled(); ++i) {
               AudioItem item = this.audio.playlist.getItem(i);
               if (item != null) {
                  String name = item.getName();
                  if (this.audio.audioCacheService.hasEntry(name) && this.audio.audioCacheService.getItem(name).isCached() && !(onWifi && Audio111610.isCached(this.audio, name))) {
                     this.audio.audioCacheService.setCached(name, false);
                     changed = true;
                  }
               }
            }
         }
      } else {
         changed = false;
      }

      // The flag is boxed because AsyncTask's Object signature carries it to onPostExecute.
      return new Boolean(changed);
   }

   protected final void onCancelled() {
   }

   protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // A cancelled run skips the refresh even if it had already changed entries, and a null
      // adapter is skipped as well.
      if (!this.isCancelled() && changed.booleanValue()) {
         BaseAdapter adapter = (BaseAdapter)this.audio.getListAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }

   }
}
