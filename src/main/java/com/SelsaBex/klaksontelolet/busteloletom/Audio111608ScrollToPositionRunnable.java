/*
 * Scrolls a ScrollView to the vertical offset saved in the activity's trackInfoScrollY, reading
 * the value when it runs rather than when it is created.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.widget.ScrollView;

final class Audio111608ScrollToPositionRunnable implements Runnable
{
	final Audio111608 activity;
	final ScrollView scrollView;

	Audio111608ScrollToPositionRunnable(Audio111608 audio111608, ScrollView scrollview)
	{
		activity = audio111608;
		scrollView = scrollview;
	}

	@Override
	public final void run()
	{
		// Restores the saved vertical scroll position. The x position is always reset to 0.
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
