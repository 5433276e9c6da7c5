/*
 * Keeps one playlist's tracks together with its playback position, and turns play-order moves into
 * list indices. All instances share a static Random that shuffle draws from. currentIndex is
 * always a list position. shuffledOrder maps play-order positions to list positions, and the
 * private positionOf and indexAt convert between the two, so advance and moveToPrevious use the
 * same code in both orders. The identity checks differ: isSameAs compares ids, isEqualTo compares
 * references, and hasSameOrder compares shuffled orders.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with its play order, repeat mode, current track and last known
 * playback state. Built by PlaylistExpander, saved and read back by PlaylistFile. The id is
 * "folder/name": the folder is the playlist's asset folder, where its bundled tracks live.
 * Indices are list positions; in SHUFFLE order, advance and moveToPrevious follow the shuffled
 * order of the same tracks. Two screens name most members differently: each has one member here
 * and one-line aliases for the other names.
 */
final class Playlist {
    /**
     * Shared by every playlist, so the shuffles of different playlists draw from one sequence;
     * reset replaces it.
     */
    private static Random random = new Random();

    private final String id;
    private final String title;
    private final String description;
    private final PlaylistSource source;
    private final String tag;
    /**
     * The caller's list is held as given, with no copy, so later changes to that list show up here
     * and in getTracks.
     */
    private final List<AudioItem> items;
    private PlayOrder playOrder;
    private RepeatMode repeatMode;
    // The shuffled order: the list positions in the order SHUFFLE plays them; null in SEQUENTIAL.
    private int[] shuffledOrder;
    /**
     * setCurrentIndex stores any value unchecked, so for a value outside the list getCurrentItem
     * returns null.
     */
    private int currentIndex = -1;
    private PlaybackState playbackState = PlaybackState.Stopped;

    Playlist(String id, String title, String description, PlaylistSource source, String tag,
            List<AudioItem> items, PlayOrder playOrder, RepeatMode repeatMode) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.source = source;
        this.tag = tag;
        this.items = items;
        this.repeatMode = repeatMode;
        // Called last so that shuffle sees the items. currentIndex is still -1 at this point, so a
        // first shuffled order pins no track at its front.
        setPlayOrder(playOrder);
    }

    /**
     * Starts a new random sequence for the shuffles that follow, as when a new playlist is handed
     * to the service.
     */
    static void reset() {
        random = new Random();
    }

    static void sync() {
        reset();
    }

    /**
     * True when any entry of the track types array is "list", a list of tracks that only
     * PlaylistExpander (run by the playlist manager) turns into tracks.
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Reads only the typesRes array, and stops at the first "list" entry.
        for (String type : context.getResources().getStringArray(typesRes)) {
            if ("list".equals(type)) {
                return true;
            }
        }
        return false;
    }

    String getId() {
        return id;
    }

    /**
     * The part of the id before "/": the folder under assets holding the bundled tracks.
     */
    String getFolder() {
        // Example: "horns/Bus" gives "horns". The first '/' is used, and an id without one makes
        // substring(0, -1) throw.
        return id.substring(0, id.indexOf('/'));
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    PlaylistSource getCategory() {
        return source;
    }

    List<AudioItem> getTracks() {
        return items;
    }

    /**
     * The tag: the name of the class that built the playlist.
     */
    String getExtras() {
        return tag;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean hasIndex(int index) {
        return isValidIndex(index);
    }

    /**
     * The item at the index, or null for an index outside the list.
     */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The URI of the item at the index: its key in the cache.
     */
    String getUriAt(int index) {
        // Unlike getItem there is no range check, so an index outside the list throws
        // IndexOutOfBoundsException.
        return items.get(index).getUri();
    }

    String getKey(int index) {
        return getUriAt(index);
    }

    /**
     * -1 when there is no current track.
     */
    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    boolean isEnabled(int index) {
        return isCurrentIndex(index);
    }

    /**
     * The position of this very item object, or -1.
     */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Items are compared by reference, so an equal copy of an item is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    int indexOfItem(AudioItem item) {
        return indexOf(item);
    }

    /**
     * The position of the first item with this URI, or -1.
     */
    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The item's uri is compared with equals. With duplicate uris the lowest position
            // wins.
            if (items.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    PlayOrder getPlayOrder() {
        return playOrder;
    }

    /**
     * SEQUENTIAL goes back to list order. SHUFFLE keeps a shuffled order already made, else makes
     * one.
     */
    void setPlayOrder(PlayOrder playOrder) {
        this.playOrder = playOrder;
        if (playOrder == PlayOrder.SEQUENTIAL) {
            // Dropping the order means the next switch to SHUFFLE makes a fresh one.
            shuffledOrder = null;
        } else if (shuffledOrder == null) {
            shuffle();
        }
    }

    /**
     * Makes a new shuffled order of the same tracks. The current track comes first in it, so every
     * other track follows it before the order ends.
     */
    void shuffle() {
        final List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Example: with 4 tracks and currentIndex 2, say the shuffle gives [3,0,2,1].
        // Integer.valueOf makes remove drop the value 2 rather than the item at position 2, and
        // putting 2 first gives [2,3,0,1].
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        // The order is copied into an int array for positionOf and indexAt; an empty list gives an
        // empty order.
        shuffledOrder = new int[order.size()];
        for (int i = 0; i < shuffledOrder.length; i++) {
            shuffledOrder[i] = order.get(i);
        }
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    /**
     * Moves to the next track in play order and tells whether there is one to play. A track that
     * ended (COMPLETED) under ONE_TRACK stays current. Past the last track, ALL_TRACKS wraps to
     * the first; otherwise the current track stays and the result is false. Without a current
     * track the first in order is next.
     */
    boolean advance(TrackAdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a track that finished on its own repeats. Any other reason moves on, even under
        // ONE_TRACK.
        if (reason == TrackAdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // With the order [2,3,0,1] and current track 2, positionOf gives 0, so position is 1 and
        // the next index is 3. With no current track, -1 + 1 = 0 picks the first track in order.
        final int position = positionOf(currentIndex) + 1;
        if (position < items.size()) {
            currentIndex = indexAt(position);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = indexAt(0);
        } else {
            // currentIndex is left unchanged, so the last track stays current.
            return false;
        }
        return true;
    }

    boolean next(TrackAdvanceReason reason) {
        return advance(reason);
    }

    /**
     * Moves to the previous track in play order. Before the first, ALL_TRACKS wraps to the last;
     * otherwise the first stays current.
     */
    void moveToPrevious() {
        if (items.isEmpty()) {
            return;
        }
        // With no current track the position is -2, which is handled like stepping back before the
        // first track.
        final int position = positionOf(currentIndex) - 1;
        if (position >= 0) {
            currentIndex = indexAt(position);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = indexAt(items.size() - 1);
        } else {
            // With no current track this also makes the first track in order current.
            currentIndex = indexAt(0);
        }
    }

    void previous() {
        moveToPrevious();
    }

    // The place of a list index in play order; -1 for no index.
    private int positionOf(int index) {
        // In list order a track's position is its index itself, -1 included.
        if (shuffledOrder == null || index < 0) {
            return index;
        }
        for (int i = 0; i < shuffledOrder.length; i++) {
            if (shuffledOrder[i] == index) {
                return i;
            }
        }
        // An index missing from the shuffled order, such as one set past the end, also gives -1,
        // so advance restarts at position 0.
        return -1;
    }

    // The list index at a place in play order.
    private int indexAt(int position) {
        // position must lie in 0..size-1; both callers check it before calling.
        return shuffledOrder == null ? position : shuffledOrder[position];
    }

    PlaybackState getPlaybackState() {
        return playbackState;
    }

    PlaybackState getState() {
        return getPlaybackState();
    }

    void setPlaybackState(PlaybackState playbackState) {
        this.playbackState = playbackState;
    }

    void setState(PlaybackState playbackState) {
        setPlaybackState(playbackState);
    }

    /**
     * The same playlist: the other has the same id (it may be another copy, loaded or expanded
     * again).
     */
    boolean isSameAs(Playlist other) {
        // Ids are compared with equals, and a null other is never the same playlist.
        return other != null && id.equals(other.id);
    }

    boolean matches(Playlist other) {
        return isSameAs(other);
    }

    /**
     * Where the service already holds the same playlist (same id), the screen adopts the service's
     * copy.
     */
    boolean isEquivalent(Playlist other) {
        return isSameAs(other);
    }

    /**
     * This very playlist object: no copy.
     */
    boolean isEqualTo(Playlist other) {
        return this == other;
    }

    boolean equalsPlaylist(Playlist other) {
        return isEqualTo(other);
    }

    /**
     * The other plays in the same order: both in list order, or both in the same shuffled order.
     */
    boolean hasSameOrder(Playlist other) {
        // Arrays.equals treats two null orders as equal, so two SEQUENTIAL playlists match. A null
        // order never matches a shuffled one, and shuffled orders must agree in length and in
        // every entry.
        return other != null && Arrays.equals(shuffledOrder, other.shuffledOrder);
    }

    boolean sharesOrderWith(Playlist other) {
        return hasSameOrder(other);
    }
}
