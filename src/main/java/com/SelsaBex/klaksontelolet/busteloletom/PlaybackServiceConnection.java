/*
 * Binds the activity to the audio service: on connect it stores the service, marks it bound,
 * refreshes the seek bar and starts the time blink if playback is paused. It then reconciles
 * playlists, giving the activity's playlist to an empty service, or adopting the service's
 * instance when the two are equivalent. Finally it clears the pending operation. Disconnect only
 * clears the bound flag.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection
{
	final Audio111610 activity;

	PlaybackServiceConnection(Audio111610 audio111610)
	{
		activity = audio111610;
	}

	@Override
	public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
	{
		activity.audioService = (AudioService)((ServiceBinder)ibinder).getService();
		activity.serviceBound = true;
		activity.updateSeekBar();
		if (activity.audioService.getState() == PlaybackState.Paused)
			Audio111610.startTimeBlink(activity);
		if ((activity.playlist != null) && (activity.audioService != null))
		{
			Playlist playlist = activity.audioService.getPlaylist();
			if ((playlist == null) || (playlist.size() == 0))
			{
				// the service has nothing loaded yet, so hand it this activity's playlist
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.clearPendingState();
				activity.audioService.setAutoStart(Audio111610.isAutoStartOnConnect());
			}
			else if (activity.playlist.isEquivalent(playlist))
			{
				activity.playlist = playlist;
				activity.audioService.clearPendingState();
				activity.audioService.setAutoStart(Audio111610.isAutoStartOnConnect());
				PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			if (activity.needsInitialSync)
			{
				activity.updateListAdapter(activity.getListView());
				Audio111610.clearNeedsInitialSync(activity);
			}
		}
		Audio111610.clearPendingOperation(activity);
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentname)
	{
		activity.serviceBound = false;
	}
}
