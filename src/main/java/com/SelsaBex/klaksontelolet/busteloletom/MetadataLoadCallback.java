/*
 * On loaded metadata, removes dialog 3, clears the loader, copies title, artist, album, year and
 * description into the activity's track-info fields, then shows dialog 2.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

final class MetadataLoadCallback implements MetadataCallback
{
	final Audio111608 activity;
	final AudioItem item;

	MetadataLoadCallback(Audio111608 audio111608, AudioItem audioitem)
	{
		activity = audio111608;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata)
	{
		activity.removeDialog(3);
		activity.trackInfoLoader = null;
		activity.trackInfoTitle = item.getTitle();
		// Null metadata still shows the dialog, with blank artist, album and year; title and
		// description always come from the item.
		if (trackmetadata != null)
		{
			activity.trackInfoArtist = trackmetadata.getArtist();
			activity.trackInfoAlbum = trackmetadata.getAlbum();
			activity.trackInfoYear = trackmetadata.getYear();
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
