/*
 * On create the activity binds AudioCacheService, registers for the playlist manager's broadcasts
 * and starts loading PLAYLIST_FILE. A missing playlist is replaced by one built from the app's
 * resources, which the manager expands in the background. A tapped track is loaded through an
 * AudioLoader, and the loaded path goes to AudioService to play. A long press shows progress
 * dialog 3 and then info dialog 2, filled by helper classes that write the track fields and call
 * the static helpers here. cacheService stays null until the bind completes, so until then taps do
 * nothing and long presses show bare info.
 */
package com.taldadex.haruskahakumati;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen, where the app starts. It lists the playlist's tracks, plays a track when it
 * is tapped, and shows what a cached track's file says of it when it is long-pressed.
 */
public class Audioplayer_1620992804_cc62c2c698 extends Activity {

    /**
     * Name of the playlist file the manager loads, and saves to after expanding.
     */
    static final String PLAYLIST_FILE = "playlist";
    /**
     * Name of the cache file the service switches to once bound.
     */
    static final String CACHE_FILE = "audio_cache";

    /**
     * Set by the load listener before a failed load reports null, and cleared on each tap.
     */
    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackFile;
    /**
     * false while the track fields are being rewritten, and true once trackInfoText matches them.
     */
    boolean trackInfoReady;
    /**
     * The message of dialog 2, built by formatTrackInfo from the track fields.
     */
    private String trackInfoText;
    /**
     * null until the service connects, and again after it disconnects.
     */
    private AudioCacheService cacheService;
    /**
     * The loader for the latest tap, kept so it can be unregistered when it is replaced or when
     * the screen ends.
     */
    private AudioLoader audioLoader;
    /**
     * Backs the adapter and is refilled from each playlist shown.
     */
    private final List<AudioItem> tracks = new ArrayList<>();

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Downloads are kept in the screen's own cache file, so they are still cached next time.
            cacheService.switchTo(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the service gone, taps and long presses fall back to their no-service paths.
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED means there is no saved playlist; LOADED and EXPANDED both show the
            // manager's current playlist.
            if (Audioplayer_1620992804_cc62c2c698_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(Audioplayer_1620992804_cc62c2c698_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    private final RecyclerView.Adapter<TrackHolder> adapter = new RecyclerView.Adapter<TrackHolder>() {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is the platform's one-line text layout, so itemView is the TextView set in
            // onBindViewHolder.
            return new TrackHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // The holder keeps its item so the click handlers act on the row's current track after
            // recycling.
            holder.item = tracks.get(position);
            ((TextView) holder.itemView).setText(holder.item.title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    };

    private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        /**
         * Replaced by onBindViewHolder whenever the row shows another track.
         */
        private AudioItem item;

        TrackHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            play(item);
        }

        @Override
        public boolean onLongClick(View view) {
            showTrackInfo(item);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    /**
     * null data means the load failed, and errorMessage then holds the listener's message.
     */
    static void playLoadedTrack(Audioplayer_1620992804_cc62c2c698 activity, AudioItem item, AudioData data) {
        if (data != null) {
            // AudioService replaces whatever it was playing with this file.
            activity.startService(new Intent(activity, AudioService.class).putExtra(AudioService.EXTRA_FILE, data.path));
        } else {
            Toast.makeText(activity, activity.errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    static void clearTrackInfoReady(Audioplayer_1620992804_cc62c2c698 activity) {
        activity.trackInfoReady = false;
    }

    /**
     * Fills R.string.track_info_text with title, artist, album, genre, comment and file, in that
     * order.
     */
    static void formatTrackInfo(Audioplayer_1620992804_cc62c2c698 activity) {
        activity.trackInfoText = activity.getString(R.string.track_info_text, activity.trackTitle, activity.trackArtist,
                activity.trackAlbum, activity.trackGenre, activity.trackComment, activity.trackFile);
    }

    static void removeTrackInfoDialog(Audioplayer_1620992804_cc62c2c698 activity) {
        // A managed dialog is created once and then reused. Removing it makes the next
        // showDialog(2) call onCreateDialog again with the new text.
        activity.removeDialog(2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView trackList = findViewById(R.id.tracks);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackList.setAdapter(adapter);

        IntentFilter filter = new IntentFilter(Audioplayer_1620992804_cc62c2c698_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1620992804_cc62c2c698_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1620992804_cc62c2c698_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so the manager's answer is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // BIND_AUTO_CREATE creates the service if needed, and the connection arrives later on the
        // main thread.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // The load answers with one of the broadcasts registered above.
        startService(Audioplayer_1620992804_cc62c2c698_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregistering here keeps late playlist or load broadcasts from reaching a screen that is
        // gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (audioLoader != null) {
            audioLoader.unregister();
        }
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * With no saved playlist, the app's base playlist becomes current, and the app's own tracks are
     * added to it and saved.
     */
    private void expandPlaylist() {
        Audioplayer_1620992804_cc62c2c698_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder(getPackageName(), getString(R.string.app_name)).build());
        Intent intent = new Intent(Audioplayer_1620992804_cc62c2c698_PlaylistManager.ACTION_EXPAND_PLAYLIST, null, this,
                Audioplayer_1620992804_cc62c2c698_PlaylistManager.class);
        intent.putExtra(Audioplayer_1620992804_cc62c2c698_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
        intent.putExtra(Audioplayer_1620992804_cc62c2c698_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
        intent.putExtra(Audioplayer_1620992804_cc62c2c698_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
        intent.putExtra(Audioplayer_1620992804_cc62c2c698_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
        intent.putExtra(Audioplayer_1620992804_cc62c2c698_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // The expanded playlist is to be saved under the same PLAYLIST_FILE name that onCreate
        // loads.
        intent.putExtra(Audioplayer_1620992804_cc62c2c698_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        tracks.clear();
        // titles and files are read at the same index, so titles needs at least as many entries as
        // files.
        for (int i = 0; i < playlist.files.length; i++) {
            tracks.add(new AudioItem(playlist.titles[i], playlist.files[i]));
        }
        // Redraws the whole list, since any track may have changed.
        adapter.notifyDataSetChanged();
    }

    private void play(AudioItem item) {
        // A tap before the service connects does nothing.
        if (cacheService != null) {
            // A track tapped before the last one arrived replaces it.
            if (audioLoader != null) {
                audioLoader.unregister();
            }
            // Cleared so that a toast for this tap never shows an older message.
            errorMessage = null;
            // The listener carries this item and hands the load's result to playLoadedTrack.
            audioLoader = new AudioLoader(this, cacheService, new Audioplayer_1620992804_cc62c2c698_TrackLoadListener(this, item));
            audioLoader.load(item.file);
        }
    }

    /**
     * Dialog 3 shows while a cached track's file is read on another thread. A track not cached yet
     * shows its title and file alone.
     */
    private void showTrackInfo(final AudioItem item) {
        // The progress dialog shows at once, and every path below removes it.
        showDialog(3);
        // Without a service or a cached file there is nothing to read, so only the title and file
        // are shown.
        if (cacheService == null || !cacheService.isReady(item.file)) {
            // This runs on the main thread, so runOnUiThread runs the task at once, before
            // returning.
            runOnUiThread(new Audioplayer_1620992804_cc62c2c698_UncachedTrackInfo(this, item));
            return;
        }
        // The path is fetched on the main thread, so the worker thread only reads the file.
        final String path = cacheService.getCachedPath(item.file);
        final InfoCallback callback = new Audioplayer_1620992804_cc62c2c698_TrackInfoCallback(this, item);
        // Reading metadata may block on the file, so it runs on its own thread rather than the
        // main one.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                    // A path the retriever cannot open throws IllegalArgumentException, a
                    // RuntimeException, which is caught below.
                    retriever.setDataSource(path);
                    final TrackInfo info = new TrackInfo(metadata(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            metadata(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            metadata(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
                    // Results go back to the main thread, where the dialogs are changed.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onInfo(info);
                        }
                    });
                } catch (IOException | RuntimeException e) {
                    // Any failure removes the progress dialog and shows a toast instead of the
                    // info.
                    runOnUiThread(new Audioplayer_1620992804_cc62c2c698_TrackInfoError(Audioplayer_1620992804_cc62c2c698.this));
                }
            }
        }).start();
    }

    private static String metadata(MediaMetadataRetriever retriever, int key) {
        // extractMetadata gives null for a key the file lacks, and that becomes "" so the info
        // shows a blank.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 3 is the progress dialog and id 2 the info dialog; any other id goes to the default.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        if (id == 2) {
            // trackInfoText is read only when the dialog is created, which is why the helpers
            // remove the dialog before each show.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }
}
