/*
 * Clears the activity's showingTrackInfo flag when any dialog button is clicked, whatever its
 * which value.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.content.DialogInterface;

final class DismissOnClickListener implements DialogInterface.OnClickListener
{
	final Audio111608 activity;

	DismissOnClickListener(Audio111608 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		this.activity.showingTrackInfo = false;
	}
}
