/*
 * Holds the tags of one track, each null when the track lacks it. Instances are made by
 * TrackMetadataBuilder, and empty() returns one shared instance. Only artist, album and year have
 * getters.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

/**
 * The tags read from a track. A tag the track lacks is null. Made by TrackMetadataBuilder.
 */
final class TrackMetadata {
    /**
     * This is built from a fresh builder with no setter called, so every tag is null. It is made
     * once, when the class loads.
     */
    private static final TrackMetadata EMPTY = new TrackMetadataBuilder().build();

    private final String title;
    private final String album;
    private final String artist;
    private final String duration;
    private final String year;
    private final String genre;

    /**
     * The parameter order must match the order in which TrackMetadataBuilder.build passes its
     * fields: title, album, artist, duration, year, genre.
     */
    TrackMetadata(String title, String album, String artist, String duration, String year, String genre) {
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.duration = duration;
        this.year = year;
        this.genre = genre;
    }

    static TrackMetadata empty() {
        return EMPTY;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }
}
