/*
 * Turns the user's drags of the activity's seek bar into AudioService seeks and keeps the time
 * label in step with the thumb. Touch start and stop need no handling.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.widget.SeekBar;

final class Audio111610SeekBarListener implements SeekBar.OnSeekBarChangeListener
{
	final Audio111610 activity;

	Audio111610SeekBarListener(Audio111610 audio111610)
	{
		activity = audio111610;
	}

	@Override
	public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
	{
		// Only user drags act here, so progress set by the updater never seeks. Seeking also
		// requires this playlist to be the one playing.
		if ((flag) && (activity.audioService != null))
		{
			if (activity.isPlayingThisPlaylist())
				activity.audioService.seekTo(i);
			// The label follows the thumb even when another playlist is playing and no seek
			// happens.
			activity.setCurrentTimeText(TimeFormatter.format(i));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekbar)
	{
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekbar)
	{
	}
}
