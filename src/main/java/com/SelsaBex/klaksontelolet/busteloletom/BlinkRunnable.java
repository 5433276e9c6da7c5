package com.SelsaBex.klaksontelolet.busteloletom;

import android.view.View;

final class BlinkRunnable implements Runnable
{
	final Audio111610 activity;

	BlinkRunnable(Audio111610 audio111610)
	{
		activity = audio111610;
	}

	@Override
	public final void run()
	{
		// A true blinkVisible shows the time and false hides it. INVISIBLE keeps the time's space,
		// so the layout does not shift.
		if (activity.currentTimeView != null)
		{
			if (activity.blinkVisible)
				activity.currentTimeView.setVisibility(View.VISIBLE);
			else
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			// toggles on every run so the view blinks
			activity.blinkVisible = !activity.blinkVisible;
		}
	}
}
