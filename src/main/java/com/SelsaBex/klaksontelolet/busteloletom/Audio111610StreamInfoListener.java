/*
 * Binds one item to a stream's callbacks. onTrackInfo passes each TrackInfo, together with that
 * item, to Audio111610.showTrackInfo. onError keeps the message of two error codes in lastBadHtml.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

/**
 * Passes player events for one item to the activity. Track info opens the info display.
 */
final class Audio111610StreamInfoListener implements StreamInfoListener
{
	final Audio111610 activity;
	/**
	 * Fixed at construction and passed with every TrackInfo.
	 */
	final AudioItem item;

	Audio111610StreamInfoListener(Audio111610 audio111610, AudioItem audioitem)
	{
		activity = audio111610;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		Audio111610.showTrackInfo(activity, item, trackinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 record the failing source in lastBadHtml. Every other code is
		// ignored.
		switch (i)
		{
			case -3:
			case -1:
				activity.lastBadHtml = s;
				return;
		}
	}
}
