/*
 * Matches the action of a SetRingtoneService result against RINGTONE_SET or ERROR. Neither match
 * runs any code.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for SetRingtoneService's RINGTONE_SET and ERROR broadcasts. Neither result changes
 * the activity.
 */
public class Audio111610SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio111610 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String s = intent.getAction();
        // equals is called on the constant, so a null action fails both comparisons without
        // throwing.
        if("com.SelsaBex.klaksontelolet.busteloletom.SetRingtoneService.RINGTONE_SET".equals(s)) {
        } else {
        	"com.SelsaBex.klaksontelolet.busteloletom.SetRingtoneService.ERROR".equals(s);
        }
    }

    public Audio111610SetRingtoneReceiver(Audio111610 audio111610)
    {
        super();
        activity = audio111610;
    }
}
