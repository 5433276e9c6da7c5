package com.SelsaBex.klaksontelolet.busteloletom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Its handler only calls access$4800, whose result is ignored.
 */
public class Audio111610AudioCacheServiceReceiver extends BroadcastReceiver
{

    Audio111610 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Audio111610.access$4800();
    }
}
