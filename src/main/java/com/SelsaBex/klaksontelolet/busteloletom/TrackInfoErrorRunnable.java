/*
 * Removes dialog 3 and shows a long toast saying track info could not be loaded.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio111608 activity;

	TrackInfoErrorRunnable(Audio111608 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
