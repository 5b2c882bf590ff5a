/*
 * Drives the player's launcher activity through Robolectric. Each test either writes a playlist
 * file or leaves none, starts the activity with a bound AudioCacheService, then clicks or
 * long-presses the first row of the tracks list. It then checks the toasts, dialogs, files and
 * services that follow. start() must run first, because it fills the cache field that later steps
 * use to start downloads and find cached paths. Started services run only when runStarted() or
 * idle() is called, so each step that waits on a download or on playback calls one of them before
 * asserting.
 */
package com.taldadex.haruskahakumati;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlayerScreenTest extends DeviceTest {

    /**
     * Set by start(). It is the same instance whose binder the activity receives, so startDownload
     * and getCachedPath act on the cache the screen sees.
     */
    private AudioCacheService cache;

    /**
     * Starts the launcher activity as Android does, with AudioCacheService to bind to, and runs
     * the services it starts.
     */
    private ActivityController<Audioplayer_1620992804_cc62c2c698> start() throws Exception {
        cache = cacheService();
        // The binder is registered before the activity is built because setup() runs the lifecycle
        // in which the screen binds. Registering it afterwards would leave that connection without
        // this service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        ActivityController<Audioplayer_1620992804_cc62c2c698> controller =
                Robolectric.buildActivity(Audioplayer_1620992804_cc62c2c698.class).setup();
        // Runs the services that setup() started, so whatever they send back has reached the
        // screen before a test inspects it.
        runStarted();
        return controller;
    }

    private RecyclerView tracks(Audioplayer_1620992804_cc62c2c698 activity) {
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        // A RecyclerView has no child rows until it is measured and laid out. The 1000 by 1000 box
        // gives room for the rows the tests read with getChildAt.
        tracks.measure(0, 0);
        tracks.layout(0, 0, 1000, 1000);
        return tracks;
    }

    /**
     * The playlist file a later start loads, with one track at url.
     */
    private void savePlaylist(String url) throws Exception {
        // Saved under PLAYLIST_FILE, the file the first test shows being written when none exists,
        // so the start uses this single track instead of the resource list.
        new Playlist.PlaylistFile(PlaylistManagerTest.playlist("list", url)).save(app, Audioplayer_1620992804_cc62c2c698.PLAYLIST_FILE);
    }

    /**
     * Long-presses the first track and waits until the file is read: Robolectric's removeDialog
     * forgets dialog 3 without dismissing it, so this waits for what follows it.
     */
    private void longPressAndWait(Audioplayer_1620992804_cc62c2c698 activity) throws Exception {
        tracks(activity).getChildAt(0).performLongClick();
        // The first dialog after the long press must be the progress dialog.
        Dialog gettingInfo = ShadowDialog.getLatestDialog();
        assertTrue(gettingInfo instanceof ProgressDialog);
        // Polls up to 250 times, 20 ms apart (about 5 seconds), until a newer dialog or any toast
        // appears. idle() on each round lets posted work run.
        for (int i = 0; i < 250 && ShadowDialog.getLatestDialog() == gettingInfo && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void theFirstStartListsTheAppsTracksAndSavesThem() throws Exception {
        RecyclerView tracks = tracks(start().get());

        List<String> titles = new ArrayList<>();
        // Reads the rows in order. The comparison needs every resource title to fit into the 1000
        // pixel box laid out by tracks().
        for (int i = 0; i < tracks.getChildCount(); i++) {
            titles.add(((TextView) tracks.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.track_titles)), titles);
        // With no playlist file beforehand, the first start writes one under PLAYLIST_FILE.
        assertTrue(app.getFileStreamPath(Audioplayer_1620992804_cc62c2c698.PLAYLIST_FILE).exists());
    }

    @Test
    public void aTappedTrackIsDownloadedThenPlayed() throws Exception {
        String url = serve() + "/song.mp3";
        savePlaylist(url);
        Audioplayer_1620992804_cc62c2c698 activity = start().get();

        tracks(activity).getChildAt(0).performClick();
        String path = cache.getCachedPath(url);
        // The media info for the cached path must be registered before runStarted() prepares the
        // shadow player, or ShadowMediaPlayer has nothing to play for that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<Service> services = runStarted();

        AudioService audio = null;
        // Keeps the last AudioService among the services that ran and skips the others.
        for (Service service : services) {
            audio = service instanceof AudioService ? (AudioService) service : audio;
        }
        assertTrue(audio.player.isPlaying());
        assertEquals(DataSource.toDataSource(path), shadowOf(audio.player).getDataSource());
        // The cached file must hold exactly the bytes that were served.
        assertArrayEquals(AUDIO, Files.readAllBytes(Paths.get(path)));
        assertTrue(app.getFileStreamPath(Audioplayer_1620992804_cc62c2c698.CACHE_FILE).exists());
    }

    @Test
    public void aFailedOrRefusedDownloadShowsWhy() throws Exception {
        String url = serve() + "/missing.mp3";
        savePlaylist(url);
        Audioplayer_1620992804_cc62c2c698 activity = start().get();

        tracks(activity).getChildAt(0).performClick();
        // Runs the download, so the server's 404 reaches the screen as a toast carrying the status
        // line.
        runStarted();
        assertEquals("HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With external storage reported removed, the unable_to_download toast naming the url
        // appears without runStarted(), so the refusal happens on the click itself.
        tracks(activity).getChildAt(0).performClick();
        assertEquals(app.getString(R.string.unable_to_download, url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLongPressedCachedTrackShowsWhatItsFileSays() throws Exception {
        String url = serve() + "/song.mp3";
        savePlaylist(url);
        Audioplayer_1620992804_cc62c2c698 activity = start().get();
        // Caches the track through the service directly, without a click that would also play it.
        // The artist metadata is then attached to the cached path.
        cache.startDownload(url);
        runStarted();
        ShadowMediaMetadataRetriever.addMetadata(cache.getCachedPath(url), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");

        longPressAndWait(activity);

        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertTrue(shadowOf(info).getMessage().toString().contains("Artist: The Artist"));
    }

    @Test
    public void trackInfoOfAnUncachedTrackOrAnUnreadableFile() throws Exception {
        String url = serve() + "/song.mp3";
        savePlaylist(url);
        Audioplayer_1620992804_cc62c2c698 activity = start().get();

        tracks(activity).getChildAt(0).performLongClick();
        // An uncached track shows its info dialog at once, and the dialog names the remote url as
        // its file.
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("File: " + url));

        cache.startDownload(url);
        runStarted();
        // Makes the retriever throw for the cached file, so the screen reports
        // unable_to_get_track_info as a toast instead of showing a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cache.getCachedPath(url)), new IllegalArgumentException());
        longPressAndWait(activity);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theScreenUnbindsAndStopsListeningWhenDestroyed() throws Exception {
        ActivityController<Audioplayer_1620992804_cc62c2c698> controller = start();

        controller.destroy();
        // The default category is added so the broadcast would match the screen's receiver if that
        // receiver were still registered. After destroy it must start nothing, and no service
        // connection may stay bound.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Audioplayer_1620992804_cc62c2c698_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED)
                .addCategory(Intent.CATEGORY_DEFAULT));
        idle();

        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertNull(nextStarted());
    }
}
