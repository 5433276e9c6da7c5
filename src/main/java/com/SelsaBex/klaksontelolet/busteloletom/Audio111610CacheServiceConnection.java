/*
 * Connects the activity to AudioCacheService. On connect it takes the service out of the
 * ServiceBinder, marks it bound and has it load the activity's cache file. On disconnect it clears
 * both fields.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio111610CacheServiceConnection implements ServiceConnection
{
	final Audio111610 activity;

	Audio111610CacheServiceConnection(Audio111610 audio111610)
	{
		activity = audio111610;
	}

	@Override
	public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
	{
		// The cast expects the binder to be a ServiceBinder holding an AudioCacheService. Any
		// other binder throws ClassCastException.
		activity.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
		activity.cacheServiceBound = true;
		// The cache is loaded from this file on every connect, including reconnects after a
		// disconnect.
		activity.audioCacheService.loadCache("Audio111610_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentname)
	{
		// On disconnect, the flag is cleared before the service reference is dropped.
		activity.cacheServiceBound = false;
		activity.audioCacheService = null;
	}
}
