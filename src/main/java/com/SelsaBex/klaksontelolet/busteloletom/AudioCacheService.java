package com.SelsaBex.klaksontelolet.busteloletom;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * A started and bound service that owns one AudioCacheStore and forwards every store call to it.
 * Saving, loading and downloading are handed to AudioCacheSaver, AudioCacheLoader and
 * FileDownloader through startService. Their results come back as broadcasts to the three
 * receivers registered in onCreate. At most one save and one load are tracked at a time, by file
 * name.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Intent action to start service.
     */
    public static final String ACTION_START =
        "com.SelsaBex.klaksontelolet.busteloletom.AudioCache.action.START";

    /**
     * Intent action to load persisted cache service.
     */
    public static final String ACTION_LOAD =
        "com.SelsaBex.klaksontelolet.busteloletom.AudioCache.action.LOAD_CACHE";

    /**
     * Intent action to persist cache from service to disk file.
     */
    public static final String ACTION_SAVE =
        "com.SelsaBex.klaksontelolet.busteloletom.AudioCache.action.SAVE_CACHE";

    /**
     * Intent action to set a cache item
     */
    public static final String ACTION_ADD_ITEM =
        "com.SelsaBex.klaksontelolet.busteloletom.AudioCache.action.SET_ITEM";

    /**
     * Intent action to download and cache a file.
     */
    public static final String ACTION_DOWNLOAD =
        "com.SelsaBex.klaksontelolet.busteloletom.AudioCache.action.DOWNLOAD";

    /**
     * Intent action to delete a cached file.
     */
    public static final String ACTION_DELETE =
        "com.SelsaBex.klaksontelolet.busteloletom.AudioCache.action.DELETE";

    /**
     * Broadcast event for saving a persisted cache.
     */
    public static final String BROADCAST_SAVED =
        "com.SelsaBex.klaksontelolet.busteloletom.AudioCache.broadcast.SAVED";

    /**
     * Broadcast event for a cache file that has been deleted.
     */
    public static final String BROADCAST_DELETED =
        "com.SelsaBex.klaksontelolet.busteloletom.AudioCache.broadcast.DELETED";

    /**
     * Broadcast event for a file that is being downloaded to the app cache.
     */
    public static final String BROADCAST_DOWNLOADING =
        "com.SelsaBex.klaksontelolet.busteloletom.AudioCache.broadcast.DOWNLOADING";

    /**
     * Broadcast event for a file that has been downloaded to the app cache.
     */
    public static final String BROADCAST_DOWNLOADED =
        "com.SelsaBex.klaksontelolet.busteloletom.AudioCache.broadcast.DOWNLOADED";

    /**
     * Broadcast event for a loading a persisted cache.
     */
    public static final String BROADCAST_LOADED =
        "com.SelsaBex.klaksontelolet.busteloletom.AudioCache.broadcast.LOADED";

    /**
     * Broadcast event for canceling a persisted cache.
     */
    public static final String BROADCAST_CANCELLED =
        "com.SelsaBex.klaksontelolet.busteloletom.AudioCache.broadcast.CANCELLED";

    /**
     * Broadcast event for an error when working with the persisted cache.
     */
    public static final String BROADCAST_ERROR =
        "com.SelsaBex.klaksontelolet.busteloletom.AudioCache.broadcast.ERROR";

    /**
     * Broadcast event for when a download is requested, but the file already exists locally.
     */
    public static final String BROADCAST_ALREADY_CACHED =
        "com.SelsaBex.klaksontelolet.busteloletom.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Status change event; the new state travels as its enum name in EXTRA_STATUS and the item in
     * EXTRA_FILE.
     */
    public static final String BROADCAST_STATUS_CHANGE =
        "com.SelsaBex.klaksontelolet.busteloletom.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * The cache extra.
     */
    public static final String EXTRA_CACHE =
        "com.SelsaBex.klaksontelolet.busteloletom.extra.AUDIO_CACHE";

    /**
     * Filename extra.
     */
    public static final String EXTRA_FILENAME =
        "com.SelsaBex.klaksontelolet.busteloletom.extra.FILENAME";

    /**
     * File extra of status and error events.
     */
    public static final String EXTRA_FILE =
        "com.SelsaBex.klaksontelolet.busteloletom.extra.FILE";

    /**
     * Status extra of a status change event.
     */
    public static final String EXTRA_STATUS =
        "com.SelsaBex.klaksontelolet.busteloletom.extra.STATUS";

    /**
     * Source uri used to fulfill a download request.
     */
    public static final String EXTRA_FROM_URI =
        "com.SelsaBex.klaksontelolet.busteloletom.extra.FROM_URI";

    /**
     * Destination path used to fulfill a download request.
     */
    public static final String EXTRA_TO_PATH =
        "com.SelsaBex.klaksontelolet.busteloletom.extra.TO_PATH";

    /**
     * The error message extra.
     */
    public static final String EXTRA_ERROR_MESSAGE =
        "com.SelsaBex.klaksontelolet.busteloletom.extra.ERROR_MESSAGE";

    /**
     * The autoplay extra for a download request.
     */
    public static final String EXTRA_AUTOPLAY =
        "com.SelsaBex.klaksontelolet.busteloletom.extra.AUTOPLAY";

    /**
     * The accept header extra for a download request.
     */
    public static final String EXTRA_ACCEPT_HEADER =
        "com.SelsaBex.klaksontelolet.busteloletom.extra.ACCEPT_HEADER";

    /**
     * The overwrite extra for a download request.
     */
    public static final String EXTRA_OVERWRITE =
        "com.SelsaBex.klaksontelolet.busteloletom.extra.OVERWRITE";

    /**
     * The mime types a download request refuses.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
        "com.SelsaBex.klaksontelolet.busteloletom.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Cache file name used when a save or load request names none.
     */
    public static final String DEFAULT_CACHE_NAME =
        "com.SelsaBex.klaksontelolet.busteloletom_cache.dat";

    // Flag for a persist cache tasking saving to the file system.
    boolean saving;

    // The cache name used when saving to the file system.
    String savingFileName;

    // Flag for a persist cache task loading from the file system.
    boolean loading;

    // The cache name used when loading to the file system.
    String loadingFileName;

    // The name of the currently loaded cache.
    String loadedFileName = "";

    // The cache that should be loaded.
    String pendingFileName = "";

    // Broadcast receiver to handle FileDownloader broadcast events.
    private FileDownloaderReceiver downloaderReceiver;

    // Broadcast receiver to handle AudioCacheSaver broadcast events.
    private AudioCacheSaverReceiver saverReceiver;

    // Broadcast receiver to handle AudioCacheLoader broadcast events.
    private AudioCacheLoaderReceiver loaderReceiver;

    // Handler.
    private final Handler handler = new Handler();

    // The cache.
    AudioCacheStore cache = new AudioCacheMap();

    // The listener to the cache store.
    CacheListener listener;

    /**
     * Called by the system when the service is first created.
     */
    @Override
    public void onCreate()
    {
        CacheUtils.context = getApplicationContext();
        // AudioCacheMap.EMPTY is swapped for a new map so the listener below is set on this
        // service's own map rather than on EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // A cache loaded later gets a LoadedCacheListener in AudioCacheLoaderReceiver instead of
        // this one.
        cache.setListener(new ServiceCacheListener(this));

        // Registration happens only while the field is null, and onDestroy nulls it after
        // unregistering, so each receiver is registered at most once at a time.
        if (downloaderReceiver == null) {
            // These action strings must match what FileDownloader broadcasts, or its events never
            // reach this receiver.
            IntentFilter filter = new IntentFilter("com.SelsaBex.klaksontelolet.busteloletom.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.SelsaBex.klaksontelolet.busteloletom.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.SelsaBex.klaksontelolet.busteloletom.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.SelsaBex.klaksontelolet.busteloletom.FileDownloader.broadcast.ERROR");
            // An intent matches only if every category it carries is listed in the filter, so
            // CATEGORY_DEFAULT is kept here as in this service's own broadcasts.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SelsaBex.klaksontelolet.busteloletom.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.SelsaBex.klaksontelolet.busteloletom.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.SelsaBex.klaksontelolet.busteloletom.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Saving state starts clean here, so a stale save name cannot make saveCache
                // ignore the first save.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SelsaBex.klaksontelolet.busteloletom.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.SelsaBex.klaksontelolet.busteloletom.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.SelsaBex.klaksontelolet.busteloletom.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                // Loading state starts clean here, so a stale load name cannot make loadCache
                // ignore the first load.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Registers a receiver for broadcasts sent by this app's own components.
     *
     * @param receiver The receiver to register.
     * @param filter The intent filter of the receiver.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // From TIRAMISU the export flag can be passed, and RECEIVER_NOT_EXPORTED limits delivery
        // to this app's own broadcasts. Older versions have no such flag, so the two-argument form
        // is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Returns a {@link ServiceBinder} for the service.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder(this);
    }

    /**
     * @see android.app.Service#onUnbind(Intent)
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    /**
     * Unregisters the receivers, saves the loaded cache and releases the cache.
     */
    @Override
    public void onDestroy()
    {
        // The receivers are unregistered before the final save, so that save's SAVED or ERROR
        // broadcast is not handled here. A pending cache is therefore never loaded after
        // destruction.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // savingFileName was just reset, so a save still in flight for the same name does not
        // block this one. Nothing is saved when no cache was ever loaded, because loadedFileName
        // is then empty.
        saveCache(loadedFileName);

        if (cache != null) {
            // After this, every forwarding method below returns its default value because cache is
            // null.
            cache.setListener(null);
        }
        cache = null;
    }

    /*
    * Called by the system every time a client explicitly starts the service by calling
    * {@link android.content.Context#startService}.
    *
    * Handles the save, load, download and delete actions.
    */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Under START_NOT_STICKY the system never restarts the service with a null intent, so an
        // intent is expected here.
        String action = intent.getAction();
        // A start request on its own keeps the service started until it is stopped, even after all
        // clients unbind. ACTION_ADD_ITEM likewise has no further effect.
        if (action.equals(ACTION_START)) {

        }
        else if (action.equals(ACTION_SAVE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name falls back to DEFAULT_CACHE_NAME, so a save and a load
            // without names use the same file.
            if (filename == null || filename.length() == 0) {
                filename = DEFAULT_CACHE_NAME;
            }
            saveCache(filename);
        }
        else if (action.equals(ACTION_LOAD)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                filename = DEFAULT_CACHE_NAME;
            }
            loadCache(filename);

        }
        else if (action.equals(ACTION_ADD_ITEM)) {

        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // Missing flags default to false: an existing cached file is reused and nothing
            // autoplays.
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            requestDownload(fromUri, overwrite, autoplay);
        }
        else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // The result is discarded, so a refused delete sends no broadcast.
            deleteCachedFile(fromUri);
        }

        // If the process is killed, the service is not recreated until a new start request
        // arrives.
        return START_NOT_STICKY;
    }

    /**
     * Save the cache to the file system.
     *
     * @param filename The name of the file to save the cache to.
     */
    private void saveCache(String filename)
    {
        // A repeated save for the name already being saved is dropped. A save for another name
        // replaces savingFileName, so the saver receiver then accepts only the newer save's
        // broadcasts.
        if (filename == null || filename.length() == 0 || cache == null || filename.equals(savingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The cast requires the store to be an AudioCacheMap, the Parcelable type
        // AudioCacheLoaderReceiver reads back. Any other AudioCacheStore here throws
        // ClassCastException.
        intent.putExtra(EXTRA_CACHE, (AudioCacheMap)cache);
        intent.putExtra(EXTRA_FILENAME, filename);

        saving = true;
        // AudioCacheSaverReceiver matches the SAVED, CANCELLED and ERROR broadcasts against this
        // name.
        savingFileName = filename;
        startService(intent);
    }

    /**
     * Load the cache from the file system.
     *
     * @param filename The name of the file containing the cache. Null or empty names are ignored.
     */
    final void loadCache(String filename)
    {
        // A repeated load for the name already being loaded is dropped. A load for another name
        // replaces loadingFileName, so only the newer load's broadcasts are accepted.
        if (filename == null || filename.length() == 0 || cache == null || filename.equals(loadingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        loading = true;
        loadingFileName = filename;
        startService(intent);

        // Starting the load of the pending name fulfills the pending switch.
        if (filename.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * Set the cache that the service has pending and to load or switch eventually to load.
     *
     * @param name The cache name.
     */
    public final void setPendingCache(String name)
    {
        if (name == null || name.length() == 0) {
            return;
        }

        // With no cache loaded, the name loads at once. Otherwise the current cache is saved
        // first, and AudioCacheSaverReceiver loads the pending name when that save succeeds, is
        // cancelled or fails. Asking for the already loaded name clears any pending switch.
        if (loadedFileName == null || loadedFileName.length() == 0) {
            loadCache(name);
        }
        else if (!name.equals(loadedFileName)) {
            // pendingFileName is set before saving so the saver's completion broadcast finds it.
            // If a save of loadedFileName is already running, saveCache returns and the pending
            // load waits for that save to end.
            pendingFileName = name;
            saveCache(loadedFileName);
        }
        else {
            pendingFileName = "";
        }
    }

    /**
     * Cancel an active download for a url.
     *
     * @param uriString The string value of the uri to cancel.
     */
    public final void cancelDownload(String uriString)
    {
        if (cache == null || uriString == null || uriString.length() == 0) {
            return;
        }

        Intent intent;
        CacheState state = cache.getStatus(uriString);

        // Only a running download is cancelled; queued ones are left alone.
        if (state != CacheState.QUEUED && state == CacheState.DOWNLOADING) {
            // Ask the file downloader to cancel the running download.
            intent = new Intent("com.SelsaBex.klaksontelolet.busteloletom.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, uriString);
            startService(intent);
        }
    }

    /**
     * Delete the cached file and its metadata from the cache.
     *
     * @param uriString The string value of the source uri.
     * @return <code>true</code> the file deletion request was handled; <code>false</code> otherwise.
     */
    public final boolean deleteCachedFile(String uriString)
    {
        if (cache == null || uriString == null || uriString.length() == 0) {
            return false;
        }

        File file;
        String path;
        // Without available storage or a cached file the request is refused with false. An entry
        // with no path counts as handled, since there is nothing to delete.
        if (!CacheUtils.isStorageAvailable() || !cache.hasFile(uriString)) {
            return false;
        }

        path = cache.getPath(uriString);
        if (path == null || path.length() == 0) {
            return true;
        }

        file = new File(path);
        if (!file.exists()) {
            // The file is gone; clear the metadata entry
            cache.setCached(uriString, false);
            cache.setStatus(uriString, CacheState.READY);
            return true;
        }

        // The deletion runs in CacheFileTask, so true means the delete was started, not that it
        // finished.
        new CacheFileTask(new CacheFileTaskArgs(this, uriString, path)).execute(path);
        return true;
    }

    /**
     * These forwarding methods return false, "", CacheState.NONE or CacheItem.empty() once
     * onDestroy has nulled cache.
     */
    @Override
    public final boolean hasEntry(String uri)
    {
        return cache != null ? cache.hasEntry(uri) : false;
    }

    /**
     * @see AudioCacheStore#setListener(CacheListener)
     */
    @Override
    public final void setListener(CacheListener listener)
    {
        // The listener is stored on the service only; the wrapped cache's own listener is left
        // unchanged.
        this.listener = listener;
    }

    /**
     * @see AudioCacheStore#buildPath(String)
     */
    @Override
    public final String buildPath(String uri)
    {
        return cache != null ? cache.buildPath(uri) : "";
    }

    /**
     * @see AudioCacheStore#getOutputName(String)
     */
    @Override
    public final String getOutputName(String uri)
    {
        return cache != null ? cache.getOutputName(uri) : "";
    }

    /**
     * @see AudioCacheStore#updateProgress(String, int, CacheState)
     */
    @Override
    public final void updateProgress(String uri, int progress, CacheState state)
    {
        if (cache != null) {
            cache.updateProgress(uri, progress, state);
        }
    }

    /**
     * @see AudioCacheStore#setProgress(String, int)
     */
    @Override
    public final void setProgress(String uri, int progress)
    {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    /**
     * @see AudioCacheStore#setCached(String, boolean)
     */
    @Override
    public final void setCached(String uri, boolean cached)
    {
        if (cache != null) {
            cache.setCached(uri, cached);
        }
    }

    /**
     * @see AudioCacheStore#setFilePath(String, String)
     */
    @Override
    public final void setFilePath(String uri, String path)
    {
        if (cache != null) {
            cache.setFilePath(uri, path);
        }
    }

    /**
     * @see AudioCacheStore#getPath(String)
     */
    @Override
    public final String getPath(String uri)
    {
        return cache != null ? cache.getPath(uri) : "";
    }

    /**
     * @see AudioCacheStore#getDirectory()
     */
    @Override
    public final String getDirectory()
    {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * @see AudioCacheStore#hasFile(String)
     */
    @Override
    public final boolean hasFile(String uri)
    {
        return cache != null ? cache.hasFile(uri) : false;
    }

    /**
     * @see AudioCacheStore#setStatus(String, CacheState)
     */
    @Override
    public final void setStatus(String uri, CacheState state)
    {
        if (cache != null) {
            cache.setStatus(uri, state);
        }
    }

    /**
     * @see AudioCacheStore#getStatus(String)
     */
    @Override
    public final CacheState getStatus(String uri)
    {
        return cache != null ? cache.getStatus(uri) : CacheState.NONE;
    }

    /**
     * @see AudioCacheStore#getItem(String)
     */
    @Override
    public final CacheItem getItem(String uri)
    {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    /**
     * Broadcast a downloaded file event.
     *
     * @param uri The source uri string.
     * @param path The path of the downloaded file.
     * @param autoplay Flag to autoplay the downloaded item.
     */
    final void broadcastDownloaded(String uri, String path, boolean autoplay)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    /**
     * Send a broadcast deleted file event.
     *
     * @param uri The source uri string that was deleted.
     * @param path The path of the deleted file.
     */
    final void broadcastDeleted(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        sendBroadcast(intent);
    }

    /**
     * Send a broadcast downloading file event.
     *
     * @param uri The source uri string.
     * @param path The path the file is downloaded to.
     */
    final void broadcastDownloading(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        sendBroadcast(intent);
    }

    /**
     * Broadcast a status change of a cache item.
     *
     * @param file The item whose status changed.
     * @param state The new status.
     */
    final void broadcastStatusChange(String file, CacheState state)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent as its enum name, so receivers convert it back with
        // CacheState.valueOf.
        intent.putExtra(EXTRA_STATUS, state.name());
        intent.putExtra(EXTRA_FILE, file);
        sendBroadcast(intent);
    }


    /**
     * Broadcast a cache loaded event.
     *
     * @param cacheName The name of the loaded cache.
     */
    final void broadcastLoaded(String cacheName)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, cacheName);
        sendBroadcast(intent);
    }

    /**
     * Broadcast a cache saved event.
     *
     * @param cacheName The name of the saved cache.
     */
    final void broadcastSaved(String cacheName)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, cacheName);
        sendBroadcast(intent);
    }

    /**
     * Broadcast a cache error event.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty file extra is sent rather than none, so receivers reading EXTRA_FILE get ""
        // instead of null.
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    /**
     * Broadcast an error event for a file.
     *
     * @param file The file extra of the event.
     */
    final void broadcastError(String file)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, file);
        sendBroadcast(intent);
    }

    /**
     * Broadcast an error event for a file with an error message.
     *
     * @param file The file the error is about.
     * @param message The error message.
     */
    final void broadcastError(String file, String message)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);
        sendBroadcast(intent);
    }

    /**
     * Broadcast a cache cancelled event.
     *
     * @param cacheName The file name of the cache.
     */
    final void broadcastCancelled(String cacheName)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, cacheName);
        sendBroadcast(intent);
    }

    /**
     * Request a download be started.
     *
     * @param uri The url to be downloaded.
     * @param overwrite Flag to overwrite the file in the cache if it exists locally.
     * @param autoplay Flag to autoplay the cache item after download.
     * @return <code>true</code> if the file is already cached or the download was requested.
     */
    public final boolean requestDownload(String uri, boolean overwrite, boolean autoplay)
    {
        // Validate input and cache
        if (cache == null || uri == null || uri.length() == 0) {
            return false;
        }

        // Get the cached file information. If the file is cached and file exists locally and we are
        // not overwriting the file, just trigger the already-in-cache event.
        if (!overwrite && cache.hasFile(uri)) {
            String toPath = cache.getPath(uri);
            File file = new File(toPath);
            // If the file was removed from disk, the entry falls through and is downloaded again
            // below.
            if (file.exists()) {
                cache.setStatus(uri, CacheState.READY);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ALREADY_CACHED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, toPath);
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                sendBroadcast(intent);
                return true;
            }
        }

        // Queue the download when storage is available.
        if (CacheUtils.isStorageAvailable()) {

            // QUEUED is set before the request. FileDownloaderReceiver later moves it to
            // DOWNLOADING, DOWNLOADED, CANCELLED or ERROR, and cancelDownload acts only on
            // DOWNLOADING.
            cache.setStatus(uri, CacheState.QUEUED);

            // Make sure the directory exists. If for some reason it doesn't, that gives us a chance to
            // recreate it
            File baseDir = new File(cache.getDirectory());
            baseDir.mkdirs();

            // Create the file path for the download
            String toPath = cache.buildPath(uri);

            // Cache the pending item
            cache.setFilePath(uri, toPath);

            // Request the download
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, uri);
            // The path is read back from the store rather than using toPath, so the request
            // carries whatever setFilePath stored.
            intent.putExtra(EXTRA_TO_PATH, cache.getPath(uri));
            intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // FileDownloader is always told not to overwrite. The caller's overwrite flag only
            // decides whether the already-cached check above is skipped.
            intent.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> notMimeTypes = new ArrayList<>();
            // A text/html response is refused rather than cached as audio.
            notMimeTypes.add("text/html");
            intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, notMimeTypes);
            startService(intent);
            return true;
        }

        // Storage is unavailable: no broadcast is sent and the status is left unchanged.
        return false;
    }
}
