/*
 * Declares the callback AudioCacheMap calls with a URL and its new state whenever one is set.
 */
package com.taldadex.haruskahakumati;

/**
 * The audio cache as its clients see it. AudioCacheService implements it.
 */
public interface AudioCacheApi {

    interface StateListener {
        void onStateChanged(String audioUrl, CacheItem.State state);
    }
}
