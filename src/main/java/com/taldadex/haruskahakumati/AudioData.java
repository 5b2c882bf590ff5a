/*
 * Holds the local file path that AudioLoader hands to its listener once a URL is cached.
 */
package com.taldadex.haruskahakumati;

/**
 * Audio that AudioLoader has ready to play: the path of its file.
 */
public class AudioData {

    public final String path;

    public AudioData(String path) {
        this.path = path;
    }
}
