/*
 * The with* setters fill fields and return the expander so that calls chain. build() then copies
 * the withTracks items and walks the four arrays by a shared index, either adding one track or
 * expanding a list file through readList. Every state change except cancel() goes through the
 * synchronized moveTo, so a cancel from another thread is never overwritten. Each expander is
 * meant to be built once; its result is a new Playlist carrying the id, title, description,
 * source, tag, order and repeat mode set earlier.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist. The screens set its id, tracks (from their four resource arrays), order,
 * repeat mode and tag; the playlist manager builds the expanded playlist from the one a screen
 * published (id, title, description, category, tracks, extras) plus the four arrays.
 * build() makes one track per entry of the arrays, in order. An entry of type "list" names a text
 * file, bundled in the playlist's asset folder or at an http(s) URL, with one track a line: a
 * file name in that asset folder (an "asset" item) or a URL (a "file" item). It is read and
 * replaced by those tracks, titled by their file names and described by the list entry's
 * description. build() checks for a cancel between entries; cancel() may come from another
 * thread. build() gives null when cancelled or when a list cannot be read.
 */
final class PlaylistExpander {
    private final Context context;
    private String id;
    private String title = "";
    private String description = "";
    private PlaylistSource source = PlaylistSource.AUTOMATIC;
    private String tag = "";
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * Empty arrays by default, so a build with no resource tracks gives only the withTracks items.
     */
    private String[] files = new String[0];
    private String[] titles = new String[0];
    private String[] descriptions = new String[0];
    private String[] types = new String[0];
    private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Volatile, so isCancelled on the building thread sees a cancel() written on another thread
     * without taking the lock.
     */
    private volatile TaskState state = TaskState.PENDING;

    /**
     * The context opens the bundled lists.
     */
    PlaylistExpander(Context context) {
        this.context = context;
    }

    PlaylistExpander(Context context, String id, String title) {
        this(context);
        this.id = id;
        this.title = title;
    }

    PlaylistExpander withId(String id) {
        this.id = id;
        return this;
    }

    PlaylistExpander withDescription(String description) {
        this.description = description;
        return this;
    }

    PlaylistExpander withSource(PlaylistSource source) {
        this.source = source;
        return this;
    }

    /**
     * Sets the same field as withSource, so whichever of the two is called last wins.
     */
    PlaylistExpander withCategory(PlaylistSource category) {
        return withSource(category);
    }

    /**
     * The name of the class that builds the playlist.
     */
    PlaylistExpander withTag(String tag) {
        this.tag = tag;
        return this;
    }

    /**
     * Sets the same field as withTag; the last call wins.
     */
    PlaylistExpander withExtras(String extras) {
        return withTag(extras);
    }

    PlaylistExpander withPlayOrder(PlayOrder playOrder) {
        this.playOrder = playOrder;
        return this;
    }

    PlaylistExpander withRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    /**
     * Tracks that come before those of the arrays.
     */
    PlaylistExpander withTracks(List<AudioItem> tracks) {
        // Appends rather than replaces, so two calls add both lists in call order.
        this.tracks.addAll(tracks);
        return this;
    }

    /**
     * The four arrays, one entry per track: file name or URL, title, description and type.
     */
    PlaylistExpander withResourceTracks(String[] files, String[] titles, String[] descriptions,
            String[] types) {
        // build indexes all four arrays with the same i up to files.length, so titles,
        // descriptions and types need at least as many entries as files.
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.types = types;
        return this;
    }

    PlaylistExpander withResources(Context context, int filesRes, int titlesRes,
            int descriptionsRes, int typesRes) {
        final Resources resources = context.getResources();
        // The arrays come from the context passed here, while list files are opened with the
        // constructor's context.
        return withResourceTracks(resources.getStringArray(filesRes),
            resources.getStringArray(titlesRes), resources.getStringArray(descriptionsRes),
            resources.getStringArray(typesRes));
    }

    Playlist build() {
        // A cancel that came before build returns null without reading anything.
        if (!moveTo(TaskState.RUNNING)) {
            return null;
        }
        // Copying keeps the expander's own tracks list unchanged while list entries are added; the
        // withTracks items stay first.
        final List<AudioItem> items = new ArrayList<AudioItem>(tracks);
        try {
            for (int i = 0; i < files.length; i++) {
                // Checked once per entry, so a cancel during a long list read takes effect at the
                // next entry and everything gathered so far is dropped.
                if (isCancelled()) {
                    return null;
                }
                // The match on "list" is exact and case-sensitive; every other type name goes to
                // TrackType.fromName.
                if ("list".equals(types[i])) {
                    readList(files[i], descriptions[i], items);
                } else {
                    // Array tracks get empty album, artist and year.
                    items.add(new AudioItem(files[i], TrackType.fromName(types[i]), titles[i],
                        descriptions[i], "", "", ""));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // One unreadable list fails the whole playlist; moveTo does not let FAILED replace a
            // cancel.
            moveTo(TaskState.FAILED);
            return null;
        }
        // A cancel that arrives after the loop still wins: FINISHED is refused and null is
        // returned.
        if (!moveTo(TaskState.FINISHED)) {
            return null;
        }
        return new Playlist(id, title, description, source, tag, items, playOrder, repeatMode);
    }

    private void readList(String file, String listDescription, List<AudioItem> items)
            throws IOException {
        final InputStream in;
        if (isUrl(file)) {
            in = new URL(file).openStream();
        } else {
            in = context.getAssets().open(id.substring(0, id.indexOf('/')) + "/" + file);
        }
        // Closing the reader in the finally also closes the underlying stream.
        final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are trimmed and blank ones skipped, so spacing in the list file adds no
                // tracks.
                line = line.trim();
                if (line.length() > 0) {
                    items.add(new AudioItem(line, isUrl(line) ? TrackType.FILE : TrackType.ASSET,
                        line.substring(line.lastIndexOf('/') + 1), listDescription, "", "", ""));
                }
            }
        } finally {
            reader.close();
        }
    }

    private static boolean isUrl(String name) {
        return name.startsWith("http://") || name.startsWith("https://");
    }

    // A cancel stays: no later state replaces it.
    private synchronized boolean moveTo(TaskState next) {
        // Synchronized with cancel(), so a cancel cannot land between this check and the write
        // below and be lost.
        if (state == TaskState.CANCELLED) {
            return false;
        }
        state = next;
        return true;
    }

    synchronized void cancel() {
        // Set unconditionally, even after FINISHED; isCancelled then reads true although build has
        // already returned its playlist.
        state = TaskState.CANCELLED;
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    boolean isPending() {
        return state == TaskState.PENDING;
    }

    boolean isRunning() {
        return state == TaskState.RUNNING;
    }
}
