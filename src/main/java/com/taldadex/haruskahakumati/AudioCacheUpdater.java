/*
 * Records a finished download in a cache file. It prefers the map AudioCacheService has registered
 * under that name, so the live map and its file change together; otherwise it loads the file into
 * a temporary map. It then marks the item downloaded with its path and DOWNLOADED state, saves the
 * map back and broadcasts SAVED or ERROR.
 */
package com.taldadex.haruskahakumati;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, for a download that ended
 * after another file became current. The registered map of that name is used, else the file is
 * read. The SAVED broadcast carries every extra received, AUTOPLAY and AUTOPLAY_INTENT among them.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the same notification id and notification as AudioCacheSaver.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.haruskahakumati.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.haruskahakumati.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                // A temporary map sized like the live ones. Loading it may evict items and delete
                // their files, just as AudioCacheLoader's map does.
                cache = new AudioCacheMap(AudioCacheService.cacheSize(), null);
                cache.load(this, fileName);
            }
            // downloaded and path are set before the state, so the state listener of a registered
            // map sees the finished item.
            cache.setDownloaded(key, true);
            cache.setPath(key, intent.getStringExtra("com.example.haruskahakumati.extra.PATH"));
            cache.setState(key, CacheItem.State.DOWNLOADED);
            // The map is saved even when it is the registered one, so the file matches memory at
            // once.
            cache.save(this, fileName);
        } catch (IOException | IllegalArgumentException e) {
            // An IllegalArgumentException can come from an unknown state name in the file.
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.haruskahakumati.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras of the request are copied, so the receiver gets KEY, PATH and the file name
        // back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
