/*
 * A single-method callback that hands a caller the track info read from a file.
 */
package com.taldadex.haruskahakumati;

/**
 * Told on the main thread of the track info read from a file. The info may be null.
 */
public interface InfoCallback {
    void onInfo(TrackInfo info);
}
