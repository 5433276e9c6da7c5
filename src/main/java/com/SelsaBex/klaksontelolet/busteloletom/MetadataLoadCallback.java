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
		Audio111608.dismissTrackInfoDialog(activity);
		activity.trackInfoTitle = item.getTitle();
		// A null result still opens the dialog, but with artist, album and year blank rather than
		// left over from an earlier track.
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
		// The shoutcast field is cleared on both paths.
		activity.trackInfoShoutcast = "";
		activity.trackInfoUrl = item.getUrl();
		Audio111608.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Audio111608.resetTrackInfo(activity);
		activity.showDialog(2);
	}
}
