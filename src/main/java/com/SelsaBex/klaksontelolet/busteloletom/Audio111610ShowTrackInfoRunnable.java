/*
 * Opens the track info dialog for an item, with the TrackInfo a stream reported.
 * Audio111610.setTrackInfo copies that info into the activity's fields before dialog 2 is shown.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

final class Audio111610ShowTrackInfoRunnable implements Runnable
{
	final Audio111610 activity;

	final AudioItem item;

	/**
	 * The metadata the player reported. It is handed unchanged to setTrackInfo.
	 */
	final TrackInfo info;

	Audio111610ShowTrackInfoRunnable(Audio111610 paramAudio111610, AudioItem paramAudioItem, TrackInfo paramTrackInfo)
	{
		this.activity = paramAudio111610;
		this.item = paramAudioItem;
		this.info = paramTrackInfo;
	}

	@Override
	public final void run()
	{
		// Shows the dialog with what is already known, then calls shouldLookUpStream for the item's id
		// once the dialog is up.
		this.activity.removeDialog(3);
		Audio111610.setTrackInfo(this.activity, this.item, this.info);
		Audio111610.resetTrackInfoScrollY(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
		Audio111610.shouldLookUpStream(this.activity, this.item.getId());
	}
}
