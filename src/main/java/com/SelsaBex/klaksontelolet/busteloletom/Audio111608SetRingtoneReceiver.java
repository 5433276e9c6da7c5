/*
 * Receives ringtone service broadcasts for an Audio111608 screen. onReceive reads the action and
 * compares it with the RINGTONE_SET and ERROR names, and changes no state of the activity.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, and
 * unregistered in onStop.
 */
public class Audio111608SetRingtoneReceiver extends BroadcastReceiver {
    /**
     * Set once in the constructor.
     */
    final Audio111608 audioActivity;

    public Audio111608SetRingtoneReceiver(Audio111608 owner) {
        audioActivity = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
	    final String action = intent.getAction();
        if (!"com.SelsaBex.klaksontelolet.busteloletom.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.SelsaBex.klaksontelolet.busteloletom.SetRingtoneService.ERROR".equals(action);
        }
    }
}
