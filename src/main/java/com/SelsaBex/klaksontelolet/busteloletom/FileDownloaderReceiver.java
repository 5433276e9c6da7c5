package com.SelsaBex.klaksontelolet.busteloletom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps FileDownloader broadcasts onto cache status: DOWNLOADING, DOWNLOADED, CANCELLED and ERROR.
 * Events for uris without a store entry are ignored.
 */
public class FileDownloaderReceiver extends BroadcastReceiver {

    // The AudioCacheService supplied to the constructor.
    final AudioCacheService service;

    /**
     * The constructor.
     *
     * @param service The AudioCacheService this receiver updates.
     */
    public FileDownloaderReceiver(final AudioCacheService service)
    {
        this.service = service;
    }

    /**
     * Handles the FileDownloader broadcasts and updates the status of the matching cache entries.
     *
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     */
    @Override
    public void onReceive(Context context, final Intent intent)
    {
        String action = intent.getAction();
        if ("com.SelsaBex.klaksontelolet.busteloletom.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            // Check validity of input and search
            String uri;
            uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // service.cache is null only after onDestroy, which unregisters this receiver before
            // nulling it.
            if (uri != null && uri.length() > 0 && service.cache.hasEntry(uri)) {
                String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                service.cache.setStatus(uri, CacheState.DOWNLOADING);
                service.broadcastDownloading(uri, path);
            }
        }

        if ("com.SelsaBex.klaksontelolet.busteloletom.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            // Check validity of input and search
            String uri;
            uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null && uri.length() > 0 && service.cache.hasEntry(uri)) {
                String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                // DOWNLOADED is set here, not READY. READY is set only when a cached file is
                // reused or its file is found missing on delete.
                service.cache.setCached(uri, true);
                service.cache.setStatus(uri, CacheState.DOWNLOADED);
                boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                service.broadcastDownloaded(uri, path, autoplay);
            }
        }
        else if ("com.SelsaBex.klaksontelolet.busteloletom.FileDownloader.broadcast.CANCELLED".equals(action)) {
            // Check validity of input and search
            String uri;
            uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null && uri.length() > 0 && service.cache.hasEntry(uri)) {
                // No broadcast is sent for a cancelled download; only the status changes.
                service.cache.setStatus(uri, CacheState.CANCELLED);
            }
        }
        else if ("com.SelsaBex.klaksontelolet.busteloletom.FileDownloader.broadcast.ERROR".equals(action)) {
            // Check validity of input and search
            String uri;
            uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null && uri.length() > 0 && service.cache.hasEntry(uri)) {
                service.cache.setStatus(uri, CacheState.ERROR);
                String message = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                if (message != null && message.length() > 0) {
                    service.broadcastError(uri, message);
                }
                else {
                    service.broadcastError();
                }
            }
        }
    }
}
