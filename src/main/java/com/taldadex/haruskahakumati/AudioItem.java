/*
 * Pairs a track's display title with the URL that tapping the track loads through AudioLoader.
 */
package com.taldadex.haruskahakumati;

/**
 * One track of the playlist as the player screen lists it.
 */
public class AudioItem {

    public final String title;
    public final String file;

    public AudioItem(String title, String file) {
        this.title = title;
        this.file = file;
    }
}
