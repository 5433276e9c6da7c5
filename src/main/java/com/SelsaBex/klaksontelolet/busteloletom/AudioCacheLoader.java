/*
 * Runs on the IntentService worker thread. It reads the whole file into a byte array, unmarshalls
 * it into a Parcel and rebuilds the map with AudioCacheMap.CREATOR, which reverses what
 * AudioCacheSaver does. Exactly one broadcast goes out per intent. It is limited to this package
 * and carries the file name, so a receiver can match it to the file it asked for.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the file named in EXTRA_FILENAME and
 * broadcasts LOADED with the file name and the map, or ERROR with the file name. A missing file
 * loads an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // getFileStreamPath resolves the name in the same private directory that openFileOutput
        // writes to, which is where AudioCacheSaver puts the file.
        File file = getFileStreamPath(filename);
        Intent broadcast = new Intent("com.SelsaBex.klaksontelolet.busteloletom.AudioCacheLoader.broadcast.LOADED");
        try {
            AudioCacheMap cache = new AudioCacheMap();
            if (file.exists()) {
                byte[] data = new byte[(int) file.length()];
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    in.readFully(data);
                }
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(data, 0, data.length);
                // unmarshall leaves the position at the end of the data. Rewinding to 0 lets the
                // creator read from the first entry.
                parcel.setDataPosition(0);
                cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
                parcel.recycle();
            }
            // This line comes after all parsing, so when anything above throws, EXTRA_CACHE is
            // never set and the ERROR broadcast carries only the file name.
            broadcast.putExtra(AudioCacheService.EXTRA_CACHE, cache);
        }
        catch (IOException | RuntimeException e) {
            // An unreadable or malformed file.
            broadcast.setAction("com.SelsaBex.klaksontelolet.busteloletom.AudioCacheLoader.broadcast.ERROR");
        }

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }
}
