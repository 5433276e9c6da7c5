/*
 * Holds a reference to an Audio111610 activity in a package-private field that no constructor here
 * sets.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This screen takes no action on the cache service's broadcasts.
 */
public class Audio111610AudioCacheServiceReceiver extends BroadcastReceiver
{

    Audio111610 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
