/*
 * Collects a track's tags through chained setters, each of which stores its value and returns this
 * builder. build then copies the current values into a new TrackMetadata, and a tag never set
 * stays null. build does not clear the fields, so a later build repeats them unless they are set
 * again.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

final class TrackMetadataBuilder {
    private String title;
    private String album;
    private String artist;
    private String duration;
    private String year;
    private String genre;

    TrackMetadataBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    TrackMetadataBuilder setAlbum(String album) {
        this.album = album;
        return this;
    }

    TrackMetadataBuilder setArtist(String artist) {
        this.artist = artist;
        return this;
    }

    TrackMetadataBuilder setDuration(String duration) {
        this.duration = duration;
        return this;
    }

    TrackMetadataBuilder setYear(String year) {
        this.year = year;
        return this;
    }

    TrackMetadataBuilder setGenre(String genre) {
        this.genre = genre;
        return this;
    }

    /**
     * The argument order must match the TrackMetadata constructor, because all six values are
     * Strings and a swap would compile.
     */
    TrackMetadata build() {
        return new TrackMetadata(title, album, artist, duration, year, genre);
    }
}
