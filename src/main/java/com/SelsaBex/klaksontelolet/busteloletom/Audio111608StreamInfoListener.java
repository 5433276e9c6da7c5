/*
 * Routes the result of one item's stream info lookup back to an Audio111608 screen. Success shows
 * the track info, and some failures record the source.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

final class Audio111608StreamInfoListener implements StreamInfoListener
{
	final Audio111608 activity;
	final AudioItem item;

	Audio111608StreamInfoListener(Audio111608 audio111608, AudioItem audioitem)
	{
		activity = audio111608;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.showTrackInfo(item, trackinfo);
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
