/*
 * An immutable holder of three strings; the constructor accepts any of them as null.
 */
package com.taldadex.haruskahakumati;

/**
 * What a track's file says of it.
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
