/*
 * Copies AudioService's position to the activity's seek bar and time label. While the service
 * reports playing, it reposts activity.seekUpdater after 1000 ms. A null service or seek bar, or a
 * service that is no longer playing, ends the loop.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

final class Audio111610ProgressUpdateRunnable implements Runnable
{
	final Audio111610 activity;

	Audio111610ProgressUpdateRunnable(Audio111610 audio111610)
	{
		activity = audio111610;
	}

	@Override
	public final void run()
	{
		if (activity.audioService != null)
		{
			if (activity.seekBar != null)
			{
				int i = activity.audioService.getCurrentPosition();
				// A position of -1 still goes to the seek bar, but the label shows 0:00 instead of
				// formatting -1.
				if (i != -1)
				{
					activity.seekBar.setProgress(i);
					activity.setCurrentTimeText(TimeFormatter.format(i));
				}
				else
				{
					activity.seekBar.setProgress(i);
					activity.setCurrentTimeText("0:00");
				}
				// keep updating once a second while playing
				if (activity.audioService.isPlaying())
					activity.seekBar.postDelayed(activity.seekUpdater, 1000L);
			}
		}
	}
}
