/*
 * Adapter from CacheListener to the service. Each status change of a loaded cache goes straight to
 * broadcastStatusChange on the receiver's service field, which is read at call time.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

/**
 * Broadcasts the status changes of a loaded cache through the receiver's service.
 */
final class LoadedCacheListener implements CacheListener {

    // The AudioCacheLoaderReceiver supplied to the constructor.
    final AudioCacheLoaderReceiver receiver;

    LoadedCacheListener(AudioCacheLoaderReceiver receiver)
    {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(String uri, CacheState state)
    {
        receiver.service.broadcastStatusChange(uri, state);
    }
}
