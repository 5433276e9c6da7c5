package com.SelsaBex.klaksontelolet.busteloletom;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Holds the current playlist in memory and provides methods for managing it.
 */
public class Audio111613_PlaylistManager extends IntentService {

	/**
	 * Action strings carry this class's own prefix, but the extra keys below are the same in both
	 * playlist managers, so extras are built the same way for either.
	 */
	public static final String ACTION_LOAD = "com.SelsaBex.klaksontelolet.busteloletom.Audio111613.PlaylistManager.action.LOAD";
		public static final String EXTRA_FILENAME = "com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.FILENAME";
			// In milliseconds.
			// Defaults to 86400000 = 24 hours.
		public static final String EXTRA_MAX_AGE_MILLISECS = "com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String ACTION_EXPAND = "com.SelsaBex.klaksontelolet.busteloletom.Audio111613.PlaylistManager.action.EXPAND";
		// Resource IDs of the string arrays holding the metadata for each file.
		public static final String EXTRA_FILES_RES_ID = "com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.FILES_RES_ID";
		public static final String EXTRA_TITLES_RES_ID = "com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.TITLES_RES_ID";
		public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String EXTRA_TRACK_TYPES_RES_ID = "com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Boolean value. If true, the playlist will be saved to EXTRA_FILENAME after expanding.
	// It's an optional extra. If absent, the playlist will not be saved.
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Saves the internally stored Playlist object to EXTRA_FILENAME.
	public static final String ACTION_SAVE = "com.SelsaBex.klaksontelolet.busteloletom.Audio111613.PlaylistManager.action.SAVE";
	// Cancels any ongoing work and stops the service; handled in onStartCommand().
	public static final String ACTION_CANCEL = "com.SelsaBex.klaksontelolet.busteloletom.Audio111613.PlaylistManager.action.CANCEL";
		// No extras here.
	// Returns the playlist currently in memory, if any.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Safely loads a playlist from disk and returns the object.
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns null unless the file opened, was not cancelled and is fresh enough, and leaves
		// the reason in status. If load() reports failure without throwing, status is
		// ERROR_LOADING.
		Playlist playlist = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// The clock is read before load(), so time spent opening the file is not counted
				// in its age.
				long nowTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long fileTime = playlistFile.date;
					// Example: with the default limit of 86400000 ms, a file stamped 25 hours ago
					// has age 90000000 and is STALE. A future timestamp gives a negative age and
					// is also STALE. A limit of 0 or less skips the check.
					long fileAge = nowTime - fileTime;
					// If no max file age is specified, or if the file's age is non-negative
					// (which it ALWAYS better be ...) and no greater than the maximum, load it.
					if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
						playlist = playlistFile.readPlaylist(this);
						setStatus(CacheError.FRESH);
					} else {
						setStatus(CacheError.STALE);
					}
				} else {
					setStatus(CacheError.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(CacheError.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(CacheError.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Checks the stored status, for the benefit of the main activity. FOR STATIC USE ONLY.
	// It creates its own instance of SharedPreferences, because static context cannot see the IntentService's version.
	static CacheError readStatus(ContextWrapper context) {
		CacheError status = CacheError.UNKNOWN;
		// This preferences name must match the one in setStatus(). It differs per manager class,
		// so each manager's status is kept apart.
		SharedPreferences sp = context.getSharedPreferences("com.SelsaBex.klaksontelolet.busteloletom.Audio111613.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				// The stored string must be a CacheError constant name; valueOf() throws
				// IllegalArgumentException for anything else.
				status = CacheError.valueOf(sp.getString("STATUS", CacheError.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * The field is static, so it is shared by all instances and outlives a stopped service while
	 * the process lives.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static final String BROADCAST_PLAYLIST_LOADED = "com.SelsaBex.klaksontelolet.busteloletom.Audio111613.PlaylistManager.broadcast.PLAYLIST_LOADED";
	// Also send EXTRA_FILENAME, above.
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.SelsaBex.klaksontelolet.busteloletom.Audio111613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	// Also send EXTRA_FILENAME and EXTRA_STATUS, above and below.
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.SelsaBex.klaksontelolet.busteloletom.Audio111613.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		public static final String EXTRA_PLAYLIST_ID = "com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.PLAYLIST_ID";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.SelsaBex.klaksontelolet.busteloletom.Audio111613.PlaylistManager.broadcast.PLAYLIST_SAVED";
		public static final String EXTRA_STATUS = "com.SelsaBex.klaksontelolet.busteloletom.PlaylistManager.extra.STATUS";
	public static final String BROADCAST_ERROR = "com.SelsaBex.klaksontelolet.busteloletom.Audio111613.PlaylistManager.broadcast.ERROR";
		// Also send EXTRA_STATUS, above.

	// The most recently loaded / expanded playlist.
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread while
	 * onHandleIntent() runs on the worker thread, and both sides touch these fields.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile CacheError status = CacheError.UNKNOWN;

	// Safely saves a Playlist object to disk.
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the disk and ends in ERROR_SAVING with
		// an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(CacheError.SAVING);
			// Status is SAVING before the job exists, so onDestroy() will not cancel this save.
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(CacheError.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(savedIntent);
					return;	// save succeeded
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(CacheError.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(CacheError status) {
		this.status = status;
		// The field feeds broadcastError() and the not-loaded broadcast; the preference copy
		// serves the static readers.
		SharedPreferences sp = this.getSharedPreferences("com.SelsaBex.klaksontelolet.busteloletom.Audio111613.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				// commit() writes synchronously, so readStatus() sees the new value as soon as
				// this returns.
				ed.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers set the error status first.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(errorIntent);
	}
	
	// Is the manager currently expanding? FOR STATIC USE ONLY.
	static boolean isExpanding(ContextWrapper context) {
		CacheError status = readStatus(context);
		return status == CacheError.EXPANDING;
	}

	// Is the manager currently busy loading or expanding? FOR STATIC USE ONLY.
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		CacheError status = readStatus(context);
		return status == CacheError.LOADING || status == CacheError.EXPANDING;
	}

	// Is the manager currently busy saving or expanding? FOR STATIC USE ONLY.
	static boolean isSavingOrExpanding(ContextWrapper context) {
		CacheError status = readStatus(context);
		return status == CacheError.SAVING || status == CacheError.EXPANDING;
	}

	public Audio111613_PlaylistManager() {
		super("Audio111613_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Shut down any file operations that might still be ongoing.
		// Don't allow file saves to be cancelled.
		if (status != CacheError.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = TaskState.CANCELLED;
		}
		// Cancel the expander if it is pending or running.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	// Main logic of the service.

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(CacheError.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 × 60 × 60 × 1000, used when the extra is absent.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(CacheError.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist read during a
					// cancel is dropped and currentPlaylist keeps its old value.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(CacheError.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is replaced before broadcasting, so receivers calling
							// getCurrentPlaylist() see the new one.
							setCurrentPlaylist(playlist);
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadedIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is what loadPlaylist() left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(notLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(CacheError.EXPANDING);
				// Expansion starts from the playlist in memory, so a load must succeed first.
				// Without one it ends in ERROR_EXPANDING with no filename or id.
				Playlist seedPlaylist = getCurrentPlaylist();
				if (seedPlaylist != null) {
					Playlist playlist = null;
					// The seed id goes into error broadcasts; the success broadcast carries the
					// expanded playlist's id.
					String playlistID = seedPlaylist.getId();
					// All four resource IDs are required. The default 0 names no resource, and
					// getStringArray() throws Resources.NotFoundException for it.
					int filesResourceID = intent.getIntExtra(Audio111613_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResourceID = intent.getIntExtra(Audio111613_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceID = intent.getIntExtra(Audio111613_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceID = intent.getIntExtra(Audio111613_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Audio111613_PlaylistManager.EXTRA_FILENAME);
					boolean savePlaylistAfterExpanding = intent.getBooleanExtra(Audio111613_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					// An empty filename turns saving off. A null one with saving requested reaches
					// savePlaylist() and ends in ERROR_SAVING.
					if ("".equals(filename)) {
						savePlaylistAfterExpanding = false;
					}
					if (cancelled) {
						setStatus(CacheError.CANCELLED_EXPANDING);
						broadcastError(null, seedPlaylist.getId());
					} else if (seedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new PlaylistExpander(this, seedPlaylist.getId(), seedPlaylist.getTitle());
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResourceID);
								String[] titles = res.getStringArray(titlesResourceID);
								String[] descriptions = res.getStringArray(descriptionsResourceID);
								String[] types = res.getStringArray(trackTypesResourceID);
								playlist = playlistExpander.withTracks(seedPlaylist.getTracks())
										.withDescription(seedPlaylist.getDescription())
										.withCategory(seedPlaylist.getCategory())
										.withExtras(seedPlaylist.getExtras())
										.withResourceTracks(files, titles, descriptions, types)
										.build();
							}
						}
					}
					// A cancel seen after build() wins over any playlist it returned.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(CacheError.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (playlist != null) {
						setStatus(CacheError.EXPANDED);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
							sendBroadcast(expandedIntent);
							// Runs after EXPANDED is broadcast, so status then moves on to SAVING
							// and then SAVED or ERROR_SAVING, with its own broadcast.
							if (savePlaylistAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						}
					} else if (!cancelled) {
						setStatus(CacheError.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(CacheError.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(CacheError.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing happens in onHandleIntent().
				// onStartCommand() is the method that does stuff.
			}
		}
	}

	// Must run on main handler thread.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Handled here on the main thread because onHandleIntent() takes intents one at a
				// time and would see CANCEL only after the current job ends.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = TaskState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued for onHandleIntent(), which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
