/*
 * When the dialog is cancelled, stops the active track-info loader with cancel(true), clears
 * pendingItem and the loader, and removes dialog 3; with no loader set it does nothing.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.content.DialogInterface;

final class CancelLoadListener implements DialogInterface.OnCancelListener
{
	final Audio111608 activity;

	CancelLoadListener(Audio111608 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		if (this.activity.trackInfoLoader != null)
		{
			this.activity.trackInfoLoader.cancel(true);
			this.activity.pendingItem = null;
			this.activity.trackInfoLoader = null;
			this.activity.removeDialog(3);
		}
	}
}
