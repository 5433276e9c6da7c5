/*
 * Holds the seven values of one status poll, immutable once built. One shared EMPTY instance
 * stands for a failed or missing poll.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

/**
 * A live stream's status as its server reports it. empty() stands for "no status" and is compared
 * by identity.
 */
final class TrackInfo {
    /**
     * TrackInfo has no equals of its own, so a status built with these same zeros and "" is a
     * different object and does not count as empty.
     */
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    /**
     * Never null for EMPTY, which has "".
     */
    private final String songTitle;

    /** The arguments follow the order of the values in the server's 7.html page. */
    TrackInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static TrackInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    int getStatus() {
        return status;
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    int getBitrate() {
        return bitrate;
    }
}
