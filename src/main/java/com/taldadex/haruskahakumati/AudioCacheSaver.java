/*
 * Saves one registered cache map to disk as a foreground IntentService. Intents queue on one
 * worker thread. Each looks up the map AudioCacheService has registered under FILENAME and calls
 * its save, which holds the map's lock while writing. The result goes out as SAVED or ERROR by
 * local broadcast with the file name, and AudioCacheUpdater reuses the notification built here.
 */
package com.taldadex.haruskahakumati;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app-private file of that name. It is started as
 * a foreground service, so it shows a notification on the audio_cache channel while it runs.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification of the cache services that AudioCacheService starts in the
     * foreground. Its id differs from the download notification's, so stopping one leaves the other.
     */
    static Notification notification(Context context) {
        // Builds a notification on the audio_cache channel with only a small icon; no title or
        // text is set.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called once per service instance before any intent is handled, so the whole queue runs
        // in the foreground.
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.haruskahakumati.extra.FILENAME");
        // null when no map is registered under that name.
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // ERROR is the default, so both a missing map and a failed write end there; only a
        // completed save sets SAVED.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.example.haruskahakumati.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.haruskahakumati.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
