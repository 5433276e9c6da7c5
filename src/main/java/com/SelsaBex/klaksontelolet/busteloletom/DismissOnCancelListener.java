/*
 * Clears the activity's showingTrackInfo flag when the dialog it listens to is cancelled rather
 * than closed by a button.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.content.DialogInterface;

final class DismissOnCancelListener implements DialogInterface.OnCancelListener
{
	final Audio111608 activity;

	DismissOnCancelListener(Audio111608 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		this.activity.showingTrackInfo = false;
	}
}
