/*
 * execute runs doInBackground on a worker thread, which reads the tags with a fresh
 * MediaMetadataRetriever. onPostExecute then hands the result to the listener on the UI thread.
 * onCancelled and onPostExecute both run on the UI thread, so the listener is cleared and checked
 * on the same thread.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;
import java.util.HashMap;

/**
 * Loads track tags from a remote file's URI off the UI thread and hands them to the listener, as
 * MetadataLoadTask does for an asset. The listener is dropped on cancel, so no result reaches it
 * afterwards.
 */
public final class StreamTrackInfoLoader extends AsyncTask<String, Void, TrackMetadata> implements TrackInfoLoader {
    private MetadataCallback listener;

    public StreamTrackInfoLoader(MetadataCallback listener) {
        this.listener = listener;
    }

    /**
     * Reads only the first URI. A URI the retriever rejects yields TrackMetadata.empty().
     */
    protected final TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The Map overload of setDataSource is the one for remote URIs; the map is empty, so
            // no request headers are sent.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return MetadataLoadTask.readMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                // Released in finally so that the retriever's resources are freed on success and
                // on failure alike.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return TrackMetadata.empty();
    }

    protected final void onCancelled() {
        this.listener = null;
    }

    protected final void onPostExecute(TrackMetadata metadata) {
        // Both checks are needed: isCancelled covers a cancel that came after the background work
        // ended, and the null check covers a listener already cleared.
        if (!this.isCancelled() && this.listener != null) {
            this.listener.onMetadataLoaded(metadata);
        }
    }
}
