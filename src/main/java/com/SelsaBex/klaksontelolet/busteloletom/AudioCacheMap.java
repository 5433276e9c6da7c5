/*
 * Answers AudioCacheStore calls from a HashMap of per-uri records. Writers go through item(),
 * which creates a record on first use. Readers go through getItem(), which falls back to
 * CacheItem.empty() without adding an entry, so reading never grows the map. The parcel form is a
 * count followed by five values per entry, and writeToParcel and CREATOR must keep the same order.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The AudioCacheStore of AudioCacheService: one CacheItem per source uri. It is Parcelable so it
 * travels to AudioCacheSaver and back from AudioCacheLoader; the listener is not parcelled.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /**
     * An empty map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            AudioCacheMap map = new AudioCacheMap();
            // The loop reads the count, then that many entries, so a count of 0 yields an empty
            // map. A key that appears twice ends up with the later values.
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = map.item(in.readString());
                item.path = in.readString();
                item.cached = in.readInt() != 0;
                item.progress = in.readInt();
                // valueOf throws IllegalArgumentException for a name CacheState lacks.
                // AudioCacheLoader catches it and sends its ERROR broadcast.
                item.status = CacheState.valueOf(in.readString());
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };

    // The items by source uri.
    private final HashMap<String, CacheItem> items = new HashMap<>();

    // The listener told of status changes.
    private CacheListener listener;

    // Returns the item of the uri, created if missing.
    private CacheItem item(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public boolean hasEntry(String uri)
    {
        return items.containsKey(uri);
    }

    @Override
    public void setListener(CacheListener listener)
    {
        this.listener = listener;
    }

    @Override
    public String buildPath(String uri)
    {
        // Example: a uri of "a/b c.mp3" gives the file name "a%2Fb%20c.mp3" inside the audio
        // directory.
        return new File(getDirectory(), getOutputName(uri)).getPath();
    }

    /**
     * The whole uri, percent-encoded, so each uri has its own file name.
     */
    @Override
    public String getOutputName(String uri)
    {
        return Uri.encode(uri);
    }

    @Override
    public void updateProgress(String uri, int progress, CacheState state)
    {
        item(uri).progress = progress;
        // The progress is stored before setStatus, so a listener told of the new state already
        // reads the new progress.
        setStatus(uri, state);
    }

    @Override
    public void setProgress(String uri, int progress)
    {
        item(uri).progress = progress;
    }

    @Override
    public void setCached(String uri, boolean cached)
    {
        item(uri).cached = cached;
    }

    @Override
    public void setFilePath(String uri, String path)
    {
        item(uri).path = path;
    }

    @Override
    public String getPath(String uri)
    {
        return getItem(uri).path;
    }

    /**
     * The "audio" directory in the app's cache on external storage.
     */
    @Override
    public String getDirectory()
    {
        // Reads CacheUtils.context, which must be set before any path is built. The directory
        // itself is not created here.
        return new File(CacheUtils.context.getExternalCacheDir(), "audio").getPath();
    }

    @Override
    public boolean hasFile(String uri)
    {
        return getItem(uri).cached;
    }

    /**
     * Sets the status and tells the listener if it changed.
     */
    @Override
    public void setStatus(String uri, CacheState state)
    {
        CacheItem item = item(uri);
        // Setting the state a record already has is silent, so the listener hears only real
        // changes.
        if (item.status != state) {
            item.status = state;
            if (listener != null) {
                listener.onStatusChanged(uri, state);
            }
        }
    }

    @Override
    public CacheState getStatus(String uri)
    {
        return getItem(uri).status;
    }

    @Override
    public CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        // The empty item is returned without being stored. Its defaults answer getPath, hasFile
        // and getStatus for an unknown uri.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // HashMap order is arbitrary, so entries may be written in a different order each time.
        // Only the count must match the number of entries written.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.cached ? 1 : 0);
            dest.writeInt(item.progress);
            dest.writeString(item.status.name());
        }
    }
}
