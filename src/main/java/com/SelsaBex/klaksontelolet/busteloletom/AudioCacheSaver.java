/*
 * Runs on the IntentService worker thread. It flattens the map to bytes with writeToParcel and
 * Parcel.marshall, then writes them to the named file, where AudioCacheLoader reads the same bytes
 * back. The Parcel is recycled before the write, since only the byte array is needed after
 * marshall.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in EXTRA_CACHE, marshalled from a Parcel, to the file named in
 * EXTRA_FILENAME in the app's private files, then broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_CACHE);
        Parcel parcel = Parcel.obtain();
        cache.writeToParcel(parcel, 0);
        byte[] data = parcel.marshall();
        parcel.recycle();

        String event = "SAVED";
        // MODE_PRIVATE replaces any earlier file of that name. try-with-resources closes the
        // stream even when write throws.
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            out.write(data);
        }
        catch (IOException e) {
            event = "ERROR";
        }

        Intent broadcast = new Intent("com.SelsaBex.klaksontelolet.busteloletom.AudioCacheSaver.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }
}
