/*
 * Hands each uri and CacheState it receives straight to AudioCacheService.broadcastStatusChange,
 * on the thread that reports the change.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

/**
 * Broadcasts the status changes of the service's first cache through the service.
 */
final class ServiceCacheListener implements CacheListener {

    // The AudioCacheService supplied to the constructor.
    final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String uri, CacheState state)
    {
        service.broadcastStatusChange(uri, state);
    }
}
