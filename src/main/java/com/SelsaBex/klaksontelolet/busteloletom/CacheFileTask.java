/*
 * Removes one cached file on a background thread. Back on the UI thread, it updates the service's
 * record for the uri and broadcasts the outcome through that same service.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file off the UI thread. On success the item is marked not cached, set READY and
 * a DELETED event is broadcast; otherwise an error event for the uri is broadcast.
 */
final class CacheFileTask extends AsyncTask<String, Void, Boolean> {

    // The arguments supplied to the constructor.
    final CacheFileTaskArgs args;

    CacheFileTask(CacheFileTaskArgs args)
    {
        this.args = args;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is deleted. File.delete returns false when the file is missing or
        // cannot be removed, and that false leads to the error broadcast.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        // The service's forwarders do nothing once it is destroyed.
        if (deleted) {
            args.service.setCached(args.uri, false);
            args.service.setStatus(args.uri, CacheState.READY);
            args.service.broadcastDeleted(args.uri, args.path);
        }
        else {
            args.service.broadcastError(args.uri);
        }
    }
}
