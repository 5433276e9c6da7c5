/*
 * Reconciles the cache service's per-item entries for an Audio111608 playlist with the network
 * state and the playback service in doInBackground, then redraws the list on the UI thread when
 * anything changed. It reads the activity's playlist, audioCacheService and audioService fields,
 * which the service connections set, and writes entries back through the cache service. The
 * activity field must be assigned before execute, since doInBackground dereferences it at once and
 * no constructor takes it.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings the cache entries in line with the player on a background thread. It returns true when
 * any entry changed, so the list is redrawn.
 */
final class Audio111608CacheRefreshTask extends AsyncTask
{
	Audio111608 activity;

	@Override
	protected final Object doInBackground(Object[] paramArrayOfObject)
	{
		boolean changed;
		// If either the playlist or the cache service is missing, nothing is checked and the
		// result is false.
		if ((this.activity.playlist != null) && (this.activity.audioCacheService != null))
		{
			// Network state is read once per run, so every item in a pass is judged against the
			// same onWifi and offline values.
			boolean onWifi = CacheUtils.isOnWifi();
			boolean offline = CacheUtils.isOffline();
			if (this.activity.audioService != null)
			{
				// samePlaylist decides whether the service's current item may mark any row of this
				// playlist.
				boolean samePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
				AudioItem localAudioItem2;
				// If the service is playing a different playlist, an empty item is used, so no
				// entry here counts as the current one.
				if (samePlaylist)
					localAudioItem2 = this.activity.audioService.getCurrentItem();
				else
					localAudioItem2 = AudioItem.empty();
				int size = this.activity.playlist.size();
				changed = false;
				// Checking isCancelled on each pass lets a cancelled refresh stop between items.
				for (int i = 0; (i < size) && (!isCancelled()); i++)
				{
					AudioItem localAudioItem3 = this.activity.playlist.getItem(i);
					if (localAudioItem3 != null)
					{
						String id = localAudioItem3.getId();
						boolean isCurrent = localAudioItem3.isSameAs(localAudioItem2);
						if (this.activity.audioCacheService.hasEntry(id))
						{
							CacheItem localCacheItem2 = this.activity.audioCacheService.getItem(id);
							// the cached mark is kept only while on Wi-Fi and the cached file exists
							if ((localCacheItem2.isCached()) && (!((onWifi) && (this.activity.isCached(id)))))
							{
								// Example: an entry marked cached while on mobile data, or while
								// on Wi-Fi with activity.isCached false, is unmarked and sets
								// changed.
								this.activity.audioCacheService.setCached(id, false);
								changed = true;
							}
							CacheState localCacheState = localCacheItem2.getStatus();
							// While offline, a queued cacheable item not yet cached gets a download
							// request. This does not set the changed flag.
							if ((offline) && (localCacheState == CacheState.QUEUED))
							{
								if ((localAudioItem3.isCacheable()) && (!this.activity.audioCacheService.hasFile(id)))
									this.activity.audioCacheService.requestDownload(localAudioItem3.getId(), false, false);
							}
							else if (((localCacheState == CacheState.PLAYING) || (localCacheState == CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
							{
								// Only the current item of the service's own playlist may stay
								// marked as playing or streaming.
								this.activity.audioCacheService.setStatus(id, CacheState.STOPPED);
								changed = true;
							}
						}
						// The current item's mark then follows the live service state. A stopped
						// service leaves the mark as it is.
						if ((samePlaylist) && (isCurrent))
						{
							// Playing is checked before paused, and isStreaming then picks
							// STREAMING over PLAYING. changed is set even when the status was
							// already the same, so a pass with a playing or paused current track
							// always redraws the list.
							if (this.activity.audioService.isPlaying())
							{
								if (this.activity.audioService.isStreaming())
								{
									this.activity.audioCacheService.setStatus(id, CacheState.STREAMING);
									changed = true;
								}
								else
								{
									this.activity.audioCacheService.setStatus(id, CacheState.PLAYING);
									changed = true;
								}
							}
							else if (this.activity.audioService.isPaused())
							{
								this.activity.audioCacheService.setStatus(id, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				// With no playback service, only stale cached marks are cleared.
				int size = this.activity.playlist.size();
				changed = false;
				for (int i = 0; (i < size) && (!isCancelled()); i++)
				{
					AudioItem localAudioItem1 = this.activity.playlist.getItem(i);
					if (localAudioItem1 != null)
					{
						String id = localAudioItem1.getId();
						// Same rule as the service branch: the cached mark stays only while on
						// Wi-Fi and activity.isCached(id) is true.
						if ((this.activity.audioCacheService.hasEntry(id)) && (this.activity.audioCacheService.getItem(id).isCached()) && (!((onWifi) && (this.activity.isCached(id)))))
						{
							this.activity.audioCacheService.setCached(id, false);
							changed = true;
						}
					}
				}
			}
		}
		else
		{
			if (this.activity.playlist != null)
			{
				AudioCacheService localAudioCacheService = this.activity.audioCacheService;
			}
			changed = false;
		}
		// The result is boxed for onPostExecute, which casts it back to Boolean.
		return new Boolean(changed);
	}

	/**
	 * For a cancelled task AsyncTask calls this instead of onPostExecute, so the list is left as
	 * it is.
	 */
	@Override
	protected final void onCancelled()
	{
	}

	@Override
	protected final void onPostExecute(Object paramObject)
	{
		// The cast relies on doInBackground always returning a Boolean.
		Boolean localBoolean = (Boolean)paramObject;
		// The adapter is refreshed only when something changed and the task was not cancelled.
		if ((!isCancelled()) && (localBoolean.booleanValue()))
		{
			BaseAdapter localListAdapter = (BaseAdapter)this.activity.getListAdapter();
			if (localListAdapter != null)
				localListAdapter.notifyDataSetChanged();
		}
	}
}
