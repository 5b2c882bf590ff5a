/*
 * Runs as a started service, not a bound one. Each start command releases the current MediaPlayer
 * and plays the file named in EXTRA_FILE from its beginning, and a file that cannot be read leaves
 * no player. playlist is static and volatile, so a write from any thread is seen by the others.
 */
package com.taldadex.haruskahakumati;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the audio file it is started with, replacing what it played before. The playlist
 * managers tell it of the playlist the player works from.
 */
public class AudioService extends Service {

    static final String EXTRA_FILE = "com.taldadex.haruskahakumati.AudioService.extra.FILE";

    static volatile Playlist playlist;
    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (player != null) {
            // Releasing first keeps at most one player, so a new track stops the old one.
            player.release();
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(intent.getStringExtra(EXTRA_FILE));
            // prepare blocks the main thread until the file is ready to play.
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
            player.release();
            player = null;
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // null means clients cannot bind.
        return null;
    }
}
