/*
 * Applies the cache saver's SAVED, CANCELLED and ERROR broadcasts to an AudioCacheService and then
 * starts any pending load. Each branch acts only when the filename extra equals
 * service.savingFileName, sends the matching service broadcast and clears the saving state. This
 * finishes the switch begun by setPendingCache, which records the pending name and saves the
 * loaded cache first. Example: with "a" loaded, setPendingCache("b") saves "a"; SAVED for "a"
 * arrives here, loadCache("b") starts and the pending name is cleared.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver {

    // The AudioCacheService supplied to the constructor.
    final AudioCacheService service;

    /**
     * The constructor.
     *
     * @param service The AudioCacheService this receiver updates.
     */
    public AudioCacheSaverReceiver(final AudioCacheService service)
    {
        this.service = service;
    }

    /**
     * Handles the AudioCacheSaver broadcasts for the cache being saved and then loads a pending
     * cache, if any.
     *
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     */
    @Override
    public void onReceive(Context context, final Intent intent)
    {
        String action = intent.getAction();
        if ("com.SelsaBex.klaksontelolet.busteloletom.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String cacheName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // saveCache skips a request whose name equals savingFileName, so only the save it
            // started can pass this check.
            if (cacheName != null && cacheName.equals(service.savingFileName)) {
                service.broadcastSaved(cacheName);
                service.saving = false;
                // Resetting the name lets a later saveCache of the same file start again.
                service.savingFileName = "";
                if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                    service.loadCache(service.pendingFileName);
                    // loadCache only clears the pending name when it starts a load, so this also
                    // clears it when loadCache returns early, such as when that name is already
                    // loading.
                    service.pendingFileName = "";
                }
            }
        }
        else if ("com.SelsaBex.klaksontelolet.busteloletom.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String cacheName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (cacheName != null && cacheName.equals(service.savingFileName)) {
                service.broadcastCancelled(cacheName);
                service.saving = false;
                service.savingFileName = "";
                // A cancelled save still moves on to the pending cache, so the switch is not left
                // waiting.
                if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        }
        else if ("com.SelsaBex.klaksontelolet.busteloletom.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String cacheName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (cacheName != null && cacheName.equals(service.savingFileName)) {
                service.broadcastError();
                service.saving = false;
                service.savingFileName = "";
                // An error does the same, so the pending load runs even though the old cache was
                // not saved.
                if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        }
    }
}
