/*
 * An immutable value for a playlist track. Its identity is its type and URI only; title,
 * description, album, artist and year are display text and play no part in equality. The static
 * isSameTrack and isSame compare items that may be null. Several getters and predicates have a
 * second name that forwards to the first. The Parcel form is the seven fields in constructor
 * order, with the type written as its enum name.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its URI is the file name inside the playlist's asset folder for an
 * ASSET item, and the URL for a FILE or LIVE item; it is also the item's key (getName / getId),
 * under which the cache knows it. Text fields are "" when absent, never null.
 */
public final class AudioItem implements Parcelable {
    /**
     * Its type is ASSET, so isSameAs matches it only with another ASSET item whose URI is "".
     */
    private static final AudioItem EMPTY = new AudioItem("", TrackType.ASSET, "", "", "", "", "");

    public static final Parcelable.Creator<AudioItem> CREATOR =
            new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The arguments are read in the order writeToParcel writes them. valueOf throws for a
            // type name that TrackType lacks.
            return new AudioItem(in.readString(), TrackType.valueOf(in.readString()),
                in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    private final String uri;
    private final TrackType type;
    private final String title;
    private final String description;
    private final String album;
    private final String artist;
    private final String year;

    AudioItem(String uri, TrackType type, String title, String description, String album,
            String artist, String year) {
        this.uri = uri;
        this.type = type;
        this.title = title;
        this.description = description;
        this.album = album;
        this.artist = artist;
        this.year = year;
    }

    /**
     * The one item that stands for "no item": its URI is "", so no track is the same as it.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Two items are the same track when they have the same type and URI. Two nulls are the same;
     * a null and an item are not.
     */
    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        return isSameTrack(a, b);
    }

    boolean isSameAs(AudioItem other) {
        // Example: a FILE item and a LIVE item with the same URL are different tracks, because the
        // types differ.
        return other != null && type == other.type && uri.equals(other.uri);
    }

    String getUri() {
        return uri;
    }

    String getName() {
        return uri;
    }

    String getId() {
        return getName();
    }

    TrackType getType() {
        return type;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    String getAlbum() {
        return album;
    }

    String getArtist() {
        return artist;
    }

    String getYear() {
        return year;
    }

    /**
     * A live stream's address is shown after its title, since the title names only the station.
     */
    boolean showUri() {
        // TrackType.isLive() decides which types show their address.
        return type.isLive();
    }

    boolean shouldShowUri() {
        return showUri();
    }

    /**
     * A remote file, which the cache can download.
     */
    boolean isCacheable() {
        // Only FILE counts, so LIVE and ASSET items are never cacheable, and isStreamable gives
        // the same answer.
        return type == TrackType.FILE;
    }

    boolean isStreamable() {
        return isCacheable();
    }

    /**
     * A file bundled in the playlist's asset folder.
     */
    boolean isLocalFile() {
        return type == TrackType.ASSET;
    }

    boolean isAsset() {
        return isLocalFile();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order must match the order CREATOR reads, so changing one requires changing the
        // other.
        out.writeString(uri);
        out.writeString(type.name());
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }
}
