package com.SelsaBex.klaksontelolet.busteloletom;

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
		// A true blinkVisible shows the time and false hides it. Visibility 4 is View.INVISIBLE, so
		// the time keeps its space and the layout does not shift.
		if (activity.currentTimeView != null)
		{
			if (activity.blinkVisible)
				activity.currentTimeView.setVisibility(0);
			else
				activity.currentTimeView.setVisibility(4);
			// toggles on every run so the view blinks
			activity.blinkVisible = !activity.blinkVisible;
		}
	}
}
