/*
 * A mutable record of one URL's cache entry; AudioCacheMap's setters change it under the map's
 * lock.
 */
package com.taldadex.haruskahakumati;

/**
 * One cached audio URL: where its file lies, how far its download got and whether it is cached.
 */
public class CacheItem {

    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String url;
    public String path = "";
    /**
     * A new item starts READY with an empty path, progress 0 and not downloaded.
     */
    public State state = State.READY;
    public int progress;
    /**
     * True once the file at path is completely downloaded.
     */
    public boolean downloaded;

    CacheItem(String url) {
        this.url = url;
    }

    /**
     * The item handed out when there is no map to ask.
     */
    public static CacheItem empty() {
        // Returns a new item on each call, so changing one item does not change the next.
        return new CacheItem("");
    }
}
