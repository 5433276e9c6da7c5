/*
 * Reads a track's tags off the UI thread. The task is executed with an AssetFileDescriptor,
 * doInBackground opens it in a MediaMetadataRetriever and builds a TrackMetadata, and
 * onPostExecute hands the result to the MetadataCallback given at construction. onCancelled drops
 * that callback, so a cancelled run delivers nothing.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;

public final class MetadataLoadTask extends AsyncTask implements ResultCallback {
    private MetadataCallback listener;

    public MetadataLoadTask(MetadataCallback listener) {
        this.listener = listener;
    }

    /**
     * Only the first descriptor is read. A null descriptor, or a runtime failure while setting the
     * source or extracting tags, yields TrackMetadata.empty() rather than throwing.
     */
    private static TrackMetadata loadMetadata(AssetFileDescriptor... descriptors) {
        if (descriptors[0] != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                AssetFileDescriptor descriptor = descriptors[0];
                // The offset and length limit reading to the asset's own byte range within the
                // shared file.
                retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                return readMetadata(retriever);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                // The finally block releases the retriever even after the return in the try. A
                // release error is printed and not thrown, so the result still returns.
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return TrackMetadata.empty();
    }

    /**
     * The tags of the retriever's data source.
     */
    static TrackMetadata readMetadata(MediaMetadataRetriever retriever) {
        // Falls back to the album artist when the artist has no value
        return (new TrackMetadataBuilder()).setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                .setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null
                        ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                        : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                .build();
    }

    protected final Object doInBackground(Object[] params) {
        // The params must be AssetFileDescriptors, or the cast fails.
        return loadMetadata((AssetFileDescriptor[]) params);
    }

    protected final void onCancelled() {
        this.listener = null;
    }

    protected final void onPostExecute(Object result) {
        TrackMetadata metadata = (TrackMetadata) result;
        // The listener is checked as well as the cancel state, because onCancelled clears it.
        if (!this.isCancelled() && this.listener != null) {
            this.listener.onMetadataLoaded(metadata);
        }
    }
}
