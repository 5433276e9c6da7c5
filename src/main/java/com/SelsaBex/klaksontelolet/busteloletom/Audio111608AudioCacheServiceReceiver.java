/*
 * Holds a reference to an Audio111608 activity for a receiver whose onReceive takes no action on
 * any broadcast.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver tied to an Audio111608 activity through its audioActivity field.
 */
public class Audio111608AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * Package-private and not set by any constructor here.
     */
    Audio111608 audioActivity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
