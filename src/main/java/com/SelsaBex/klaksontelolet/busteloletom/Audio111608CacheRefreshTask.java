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
		boolean bool1;
		// If either the playlist or the cache service is missing, nothing is checked and the
		// result is false.
		if ((this.activity.playlist != null) && (this.activity.audioCacheService != null))
		{
			boolean bool2 = CacheUtils.isOnWifi();
			boolean bool3 = CacheUtils.isOffline();
			if (this.activity.audioService != null)
			{
				boolean bool8 = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
				AudioItem localAudioItem2;
				// If the service is playing a different playlist, an empty item is used, so no
				// entry here counts as the current one.
				if (bool8)
					localAudioItem2 = this.activity.audioService.getCurrentItem();
				else
					localAudioItem2 = AudioItem.empty();
				int i6 = this.activity.playlist.size();
				bool1 = false;
				// Checking isCancelled on each pass lets a cancelled refresh stop between items.
				for (int i7 = 0; (i7 < i6) && (!isCancelled()); i7++)
				{
					AudioItem localAudioItem3 = this.activity.playlist.getItem(i7);
					if (localAudioItem3 != null)
					{
						String str2 = localAudioItem3.getId();
						boolean bool9 = localAudioItem3.isSameAs(localAudioItem2);
						if (this.activity.audioCacheService.hasEntry(str2))
						{
							CacheItem localCacheItem2 = this.activity.audioCacheService.getItem(str2);
							// the cached mark is kept only while on Wi-Fi and the cached file exists
							if ((localCacheItem2.isCached()) && (!((bool2) && (this.activity.isCached(str2)))))
							{
								this.activity.audioCacheService.setCached(str2, false);
								bool1 = true;
							}
							CacheState localCacheState = localCacheItem2.getStatus();
							// While offline, a queued cacheable item not yet cached gets a download
							// request. This does not set the changed flag.
							if ((bool3) && (localCacheState == CacheState.QUEUED))
							{
								if ((localAudioItem3.isCacheable()) && (!this.activity.audioCacheService.hasFile(str2)))
									this.activity.audioCacheService.requestDownload(localAudioItem3.getId(), false, false);
							}
							else if (((localCacheState == CacheState.PLAYING) || (localCacheState == CacheState.STREAMING)) && ((!bool8) || (!bool9)))
							{
								// Only the current item of the service's own playlist may stay
								// marked as playing or streaming.
								this.activity.audioCacheService.setStatus(str2, CacheState.STOPPED);
								bool1 = true;
							}
						}
						// The current item's mark then follows the live service state. A stopped
						// service leaves the mark as it is.
						if ((bool8) && (bool9))
						{
							if (this.activity.audioService.isPlaying())
							{
								if (this.activity.audioService.isStreaming())
								{
									this.activity.audioCacheService.setStatus(str2, CacheState.STREAMING);
									bool1 = true;
								}
								else
								{
									this.activity.audioCacheService.setStatus(str2, CacheState.PLAYING);
									bool1 = true;
								}
							}
							else if (this.activity.audioService.isPaused())
							{
								this.activity.audioCacheService.setStatus(str2, CacheState.PAUSED);
								bool1 = true;
							}
						}
					}
				}
			}
			else
			{
				// With no playback service, only stale cached marks are cleared.
				int i = this.activity.playlist.size();
				bool1 = false;
				for (int m = 0; (m < i) && (!isCancelled()); m++)
				{
					AudioItem localAudioItem1 = this.activity.playlist.getItem(m);
					if (localAudioItem1 != null)
					{
						String str1 = localAudioItem1.getId();
						if ((this.activity.audioCacheService.hasEntry(str1)) && (this.activity.audioCacheService.getItem(str1).isCached()) && (!((bool2) && (this.activity.isCached(str1)))))
						{
							this.activity.audioCacheService.setCached(str1, false);
							bool1 = true;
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
			bool1 = false;
		}
		return new Boolean(bool1);
	}

	@Override
	protected final void onCancelled()
	{
	}

	@Override
	protected final void onPostExecute(Object paramObject)
	{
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
