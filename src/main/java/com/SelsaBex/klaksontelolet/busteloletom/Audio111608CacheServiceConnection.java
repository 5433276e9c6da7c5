/*
 * Connects the cache service's binder to an Audio111608 screen, storing the service in the
 * activity's audioCacheService field, which the cache refresh task reads.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio111608CacheServiceConnection implements ServiceConnection {
   final Audio111608 audio;

   Audio111608CacheServiceConnection(Audio111608 audio) {
      this.audio = audio;
   }

   /**
    * Marks the cache service bound and points it at this activity's own cache file. Disconnect
    * clears the bound flag and the cache state.
    */
   public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // The binder is cast to ServiceBinder, so any other binder type throws ClassCastException.
      this.audio.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).getService();
      this.audio.cacheServiceBound = true;
      this.audio.audioCacheService.setPendingCache("Audio111608_cache.dat");
   }

   public final void onServiceDisconnected(ComponentName componentName) {
      this.audio.cacheServiceBound = false;
      this.audio.audioCacheService = null;
   }
}
