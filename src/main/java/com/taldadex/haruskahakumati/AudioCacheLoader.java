/*
 * Reads a saved cache file into a new map on the IntentService worker thread. The map is sized by
 * AudioCacheService.cacheSize and is registered only if the whole file was read. Every intent ends
 * in one local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR, with the file name
 * attached.
 */
package com.taldadex.haruskahakumati;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new map and registers it with
 * AudioCacheService under that name. MERGE_AND_DELETE is handed back as received.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.haruskahakumati.extra.FILENAME");
        // The map has no delete listener. Even so, if the file holds more items than cacheSize,
        // load still evicts the oldest items and deletes their files.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.cacheSize(), null);
        String result = "LOADED";
        try {
            cache.load(this, fileName);
            AudioCacheService.registerCache(fileName, cache);
        } catch (FileNotFoundException e) {
            // A missing file is reported apart from other failures and is not printed.
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            // An IllegalArgumentException comes from a state name that CacheItem.State does not
            // have.
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.haruskahakumati.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.haruskahakumati.extra.FILENAME", fileName);
        broadcast.putExtra("com.example.haruskahakumati.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.haruskahakumati.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
