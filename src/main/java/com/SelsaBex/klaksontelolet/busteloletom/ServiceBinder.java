/*
 * Keeps the service passed to the constructor and returns that same instance from getService(); it
 * overrides nothing of Binder.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.app.Service;
import android.os.Binder;

/**
 * The binder AudioService and AudioCacheService return from onBind. Clients run in the same
 * process, so they cast getService() to the service class and call it directly.
 */
public class ServiceBinder extends Binder
{
    private final Service service;

    public ServiceBinder(Service service)
    {
        this.service = service;
    }

    public Service getService()
    {
        return service;
    }
}
