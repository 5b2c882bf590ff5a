/*
 * Turns one AudioCacheService.download request into a single LoadListener answer. load records the
 * URL, listens for the DOWNLOADED, ALREADY_IN_CACHE and ERROR broadcasts, and asks the service to
 * download. The first broadcast about that URL unregisters the receiver and calls onLoaded with
 * the file path, or onMessage followed by onLoaded(null). A download the service refuses gets the
 * same failure pair at once.
 */
package com.taldadex.haruskahakumati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Gets one audio URL into the cache through AudioCacheService and hands its file to the listener,
 * or null after a message when it cannot.
 */
public class AudioLoader extends BroadcastReceiver {

    public interface LoadListener {
        void onLoaded(AudioData data);

        void onMessage(String message, int code);
    }

    private final Context context;
    private final AudioCacheService cacheService;
    private final LoadListener listener;
    /**
     * The URL of the last load call; broadcasts about any other URL are ignored.
     */
    private String url;

    public AudioLoader(Context context, AudioCacheService cacheService, LoadListener listener) {
        this.context = context;
        this.cacheService = cacheService;
        this.listener = listener;
    }

    public void load(String url) {
        this.url = url;
        IntentFilter filter = new IntentFilter("com.example.haruskahakumati.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.example.haruskahakumati.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.example.haruskahakumati.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the request, so no answer to it can arrive unheard.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        // false means the service would not start the download.
        if (!cacheService.download(url, false, false, null)) {
            unregister();
            listener.onMessage(context.getString(R.string.unable_to_download, url), -3);
            listener.onLoaded(null);
        }
    }

    public void unregister() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.example.haruskahakumati.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
            // ERROR names the URL in FILE, while the success broadcasts name it in FROM_URI and
            // give the local file in TO_PATH.
            if (url.equals(intent.getStringExtra("com.example.haruskahakumati.extra.FILE"))) {
                unregister();
                // onMessage comes first, so the listener holds the message before it gets null.
                listener.onMessage(intent.getStringExtra("com.example.haruskahakumati.extra.ERROR_MESSAGE"), -1);
                listener.onLoaded(null);
            }
        } else if (url.equals(intent.getStringExtra("com.example.haruskahakumati.extra.FROM_URI"))) {
            unregister();
            listener.onLoaded(new AudioData(intent.getStringExtra("com.example.haruskahakumati.extra.TO_PATH")));
        }
    }
}
