package com.SelsaBex.klaksontelolet.busteloletom;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
   final Audio111604 audio;

   CacheServiceConnection(Audio111604 audio) {
      this.audio = audio;
   }

   /**
    * Marks the cache service bound and points it at this activity's cache file. Disconnect clears
    * the bound flag and the cache state.
    */
   public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      this.audio.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).getService();
      this.audio.cacheServiceBound = true;
      this.audio.audioCacheService.setPendingCache("Audio111604_cache.dat");
      Audio111604.getStoredPosition();
   }

   public final void onServiceDisconnected(ComponentName componentName) {
      this.audio.cacheServiceBound = false;
      Audio111604.clearCacheState(this.audio);
      Audio111604.getStoredPosition();
   }
}
