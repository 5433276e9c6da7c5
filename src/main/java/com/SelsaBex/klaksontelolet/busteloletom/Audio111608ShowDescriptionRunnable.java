/*
 * Shows an item's description in the activity's shared track info fields, writing those fields
 * directly rather than through setTrackInfo.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

/**
 * Opens the info dialog with only the item's title and description. Every other field is blanked so
 * nothing from an earlier track shows.
 */
final class Audio111608ShowDescriptionRunnable implements Runnable
{
	final Audio111608 activity;

	final AudioItem item;

	Audio111608ShowDescriptionRunnable(Audio111608 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		this.activity.trackInfoLoader = null;
		this.activity.pendingItem = null;
		activity.trackInfoTitle = this.item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.getDescription();
		// The scroll restarts at the top, because the scroll runnable reads its target from
		// trackInfoScrollY.
		this.activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
