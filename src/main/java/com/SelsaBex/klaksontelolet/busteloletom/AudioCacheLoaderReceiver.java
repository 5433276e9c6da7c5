/*
 * Applies the cache loader's LOADED, CANCELLED and ERROR broadcasts to the shared fields of an
 * AudioCacheService. Each branch acts only when the filename extra equals service.loadingFileName,
 * so results for a cache no longer being loaded are dropped. On success the parcelled map becomes
 * the service's cache before the loaded event is sent, and every handled outcome then clears the
 * loading state.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    // The AudioCacheService supplied to the constructor.
    final AudioCacheService service;

    /**
     * The constructor.
     *
     * @param service The AudioCacheService this receiver updates.
     */
    public AudioCacheLoaderReceiver(final AudioCacheService service)
    {
        this.service = service;
    }

    /**
     * Handles the AudioCacheLoader broadcasts for the cache being loaded.
     *
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
    */
    @Override
    public void onReceive(Context context, final Intent intent)
    {
        String action = intent.getAction();
        if ("com.SelsaBex.klaksontelolet.busteloletom.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String cacheName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // Example: loadCache("a") and then loadCache("b") leave loadingFileName as "b", so a
            // late LOADED for "a" fails this check and changes nothing.
            if (cacheName != null && cacheName.equals(service.loadingFileName)) {
                service.loadedFileName = cacheName;
                service.cache = (AudioCacheMap)intent.getParcelableExtra(AudioCacheService.EXTRA_CACHE);
                // Clearing the pending name here stops the saver receiver from starting a second
                // load of this same cache after its next save.
                if (cacheName.equals(service.pendingFileName)) {
                    service.pendingFileName = "";
                }
                // The listener onCreate set belongs to the replaced cache object, so the new one
                // gets its own here.
                service.cache.setListener(new LoadedCacheListener(this));
                service.broadcastLoaded(cacheName);
                // Until these are reset, loadCache ignores another request for this name.
                service.loading = false;
                service.loadingFileName = "";
            }
        }
        else if ("com.SelsaBex.klaksontelolet.busteloletom.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String cacheName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (cacheName != null && cacheName.equals(service.loadingFileName)) {
                service.broadcastCancelled(cacheName);
                service.loading = false;
                service.loadingFileName = "";
            }
        }
        else if ("com.SelsaBex.klaksontelolet.busteloletom.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String cacheName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (cacheName != null && cacheName.equals(service.loadingFileName)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFileName = "";
            }
        }
    }
}
