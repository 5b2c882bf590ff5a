/*
 * Exercises AudioCacheService on Robolectric. Each test drives the service by direct calls or by
 * onStartCommand intents built by action, then runStarted or run executes the services it started,
 * and the checks read local broadcasts collected by received, cache items, files on disk and
 * notifications. Downloads fetch from the local server of DeviceTest.serve. registerCache is
 * static and keyed by file name, so tests that persist a map clear that entry before reading the
 * file back.
 */
package com.taldadex.haruskahakumati;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AudioCacheServiceTest extends DeviceTest {

    /**
     * Intent names are built from these strings: action("DOWNLOAD", "FROM_URI", url) gives the
     * action com.example.haruskahakumati.AudioCache.action.DOWNLOAD with url under the extra
     * com.example.haruskahakumati.extra.FROM_URI.
     */
    static final String PREFIX = "com.example.haruskahakumati.";
    static final String EXTRA = PREFIX + "extra.";
    static final String BROADCAST = PREFIX + "AudioCache.broadcast.";

    private Intent action(String name, String extra, String value) {
        return new Intent(PREFIX + "AudioCache.action." + name).putExtra(EXTRA + extra, value);
    }

    /**
     * runStarted runs the downloader and whatever it starts, so the download has finished, or
     * failed, when this returns and callers can assert on its result.
     */
    private void download(AudioCacheService service, String url) throws Exception {
        assertTrue(service.startDownload(url));
        runStarted();
    }

    /**
     * A service that made fileName current and ran the load it started.
     */
    private AudioCacheService switchedTo(String fileName) throws Exception {
        AudioCacheService service = cacheService();
        service.switchTo(fileName);
        runStarted();
        return service;
    }

    private void save(AudioCacheService service, String fileName) throws Exception {
        // The save is carried out by a started service, AudioCacheSaver in the download test,
        // which runStarted executes so the file is written on return.
        service.onStartCommand(action("SAVE_CACHE", "FILENAME", fileName), 0, 1);
        runStarted();
    }

    /**
     * As after a restart of the app: the maps registered in memory are gone.
     */
    private void forgetRegisteredMaps(String... fileNames) {
        for (String fileName : fileNames) {
            AudioCacheService.registerCache(fileName, null);
        }
    }

    /**
     * Follows one download through its status broadcasts, the cached bytes, the progress
     * notification and the services started when it ends.
     */
    @Test
    public void downloadCachesTheFileShowsProgressAndAutoplays() throws Exception {
        String url = serve() + "/song.mp3";
        // Making "downloads" current is what the saver intent at the end must name.
        AudioCacheService service = switchedTo("downloads");
        // Registered before the download starts, so no broadcast is missed; the lists fill as idle
        // delivers local broadcasts.
        List<Intent> states = received(BROADCAST + "STATUS_CHANGE");
        List<Intent> downloaded = received(BROADCAST + "DOWNLOADED");
        final List<Notification> shown = new ArrayList<>();
        final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Registered after the service's receiver, so it sees what the progress posted.
        IntentFilter progress = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Taken inside the receiver, so the notification is recorded as it stood at that
                // progress post, not as it is after the download.
                shown.add(shadowOf(notificationManager).getNotification(R.id.audio_download_notification));
            }
        }, progress);
        // Handed over as the autoplay intent; the test later expects AudioService to be the next
        // service started.
        PendingIntent autoplay = PendingIntent.getService(app, 0, new Intent(app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);

        service.onStartCommand(action("DOWNLOAD", "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        // Runs only the first queued start, the download, leaving the AudioService and saver
        // starts queued for the checks at the end.
        run(nextStarted());

        List<String> seen = new ArrayList<>();
        for (Intent state : states) {
            seen.add(state.getStringExtra(EXTRA + "STATUS"));
        }
        // Exactly these three, in this order; any extra status broadcast breaks the equality.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), seen);
        File file = new File(service.getCachedPath(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.isReady(url));
        assertEquals(url, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
        Notification notification = shown.get(0);
        // The text is the cache file's name, not the URL, and the first progress post already
        // shows all 36 bytes of AUDIO as both maximum and progress.
        assertEquals(file.getName(), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(AUDIO.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(AUDIO.length, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(AudioService.class.getName(), nextStarted().getComponent().getClassName());
        Intent saver = nextStarted();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertEquals("downloads", saver.getStringExtra(EXTRA + "FILENAME"));
    }

    /**
     * startDownload declines work two ways: a cached URL returns true but only broadcasts
     * ALREADY_IN_CACHE, while unmounted storage returns false; neither starts a service or leaves
     * a notification.
     */
    @Test
    public void aCachedUrlOrUnwritableStorageStartsNoDownloadAndLeavesNoNotification() throws Exception {
        String url = serve() + "/song.mp3";
        AudioCacheService service = cacheService();
        download(service, url);
        // Registered after the first download, so index 0 is the broadcast from the repeat call.
        List<Intent> already = received(BROADCAST + "ALREADY_IN_CACHE");

        assertTrue(service.startDownload(url));
        // Only the local broadcast needs delivering; no service was started.
        idle();
        assertEquals(service.getCachedPath(url), already.get(0).getStringExtra(EXTRA + "TO_PATH"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // The query string makes a URL not yet cached, so the false comes from the storage state
        // rather than a cache hit.
        assertFalse(service.startDownload(url + "?again"));

        // The first download's starts were all consumed by runStarted, so anything queued now came
        // from the two calls above.
        assertNull(nextStarted());
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notificationManager).getNotification(R.id.audio_download_notification));
    }

    /**
     * Three kinds of failure: an HTTP 404, a 200 answered as text/html, and a port with nothing
     * listening.
     */
    @Test
    public void aFailedDownloadEndsInErrorNamingItsUrlWithNoFileLeft() throws Exception {
        String base = serve();
        int closedPort;
        // Binding port 0 takes a free port; closing the socket at once leaves it with no listener,
        // so a connection there is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String[] urls = {base + "/missing.mp3", base + "/page.html", "http://127.0.0.1:" + closedPort + "/song.mp3"};
        AudioCacheService service = cacheService();
        List<Intent> errors = received(BROADCAST + "ERROR");

        // errors.get(i) relies on exactly one ERROR broadcast per failed download, in the order of
        // the urls.
        for (int i = 0; i < urls.length; i++) {
            download(service, urls[i]);
            assertEquals(CacheItem.State.ERROR, service.getItem(urls[i]).state);
            assertFalse(new File(service.getCachedPath(urls[i])).exists());
            assertEquals(urls[i], errors.get(i).getStringExtra(EXTRA + "FILE"));
            assertNotNull(errors.get(i).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        }
        // Only the 404 message is checked word for word; the other two need only some message.
        assertEquals("HTTP 404 Not Found", errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * A cancel that arrives before the downloader handles the download: the cancel intent reaches
     * the downloader first, then the queued download is handled and must end CANCELLED with no
     * file.
     */
    @Test
    public void cancelStopsAQueuedDownload() throws Exception {
        String url = serve() + "/song.mp3";
        AudioCacheService service = cacheService();
        service.startDownload(url);
        // Taken before cancelDownload, so the next start recorded is the cancel request sent to
        // the downloader.
        Intent download = nextStarted();
        service.cancelDownload(url);
        // Built by hand so both intents reach the same downloader instance, in the order chosen
        // here.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();

        downloader.onStartCommand(nextStarted(), 0, 2);
        downloader.onHandleIntent(download);
        idle();

        assertEquals(CacheItem.State.CANCELLED, service.getItem(url).state);
        assertFalse(new File(service.getCachedPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * Covers DELETE by intent and deleteCache by call; after the first, the item stays in the map
     * as READY while isReady gives false.
     */
    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        String url = serve() + "/song.mp3";
        AudioCacheService service = cacheService();
        download(service, url);
        String path = service.getCachedPath(url);
        List<Intent> deleted = received(BROADCAST + "DELETED");

        service.onStartCommand(action("DELETE", "FROM_URI", url), 0, 1);
        idle();

        assertFalse(new File(path).exists());
        assertEquals(CacheItem.State.READY, service.getItem(url).state);
        assertFalse(service.isReady(url));
        assertEquals(path, deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));

        // The service may be destroyed before the delete reports back.
        download(service, url);
        service.deleteCache(url);
        // onDestroy runs before idle delivers anything, yet the file is still removed and DELETED
        // still reports the same path.
        service.onDestroy();
        idle();
        assertFalse(new File(path).exists());
        assertEquals(path, deleted.get(1).getStringExtra(EXTRA + "TO_PATH"));
    }

    /**
     * Saves one item from one service, loads it with switchTo into a fresh service that already
     * holds an unsaved item, then copies the file under a new name and reloads it with LOAD_CACHE.
     */
    @Test
    public void savedItemsComeBackAfterSwitchToOrLoadCache() throws Exception {
        // Never downloaded: the item is set straight to DOWNLOADED with progress 42, so no server
        // is needed.
        String url = "http://127.0.0.1/song.mp3";
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        first.get().switchTo("saved");
        runStarted();
        first.get().setProgressState(url, 42, CacheItem.State.DOWNLOADED);
        save(first.get(), "saved");
        first.destroy();
        forgetRegisteredMaps("saved");

        // What the map held before the first switch is merged into the loaded file.
        AudioCacheService switched = cacheService();
        switched.setState("http://127.0.0.1/other.mp3", CacheItem.State.READY);
        switched.switchTo("saved");
        runStarted();
        // Both the state and the progress count come back from the file.
        assertEquals(CacheItem.State.DOWNLOADED, switched.getItem(url).state);
        assertEquals(42, switched.getItem(url).progress);
        assertTrue(switched.isLoaded("http://127.0.0.1/other.mp3"));

        // Switched to "copy" while no such file exists, so the map starts without the url.
        AudioCacheService reloaded = switchedTo("copy");
        assertFalse(reloaded.isLoaded(url));
        // Files.copy without REPLACE_EXISTING throws if the target exists, so the test also needs
        // switchTo not to have written a "copy" file.
        Files.copy(app.getFileStreamPath("saved").toPath(), app.getFileStreamPath("copy").toPath());
        reloaded.onStartCommand(action("LOAD_CACHE", "FILENAME", ""), 0, 1);
        runStarted();
        // LOAD_CACHE has now read the copied file into this service's map.
        assertTrue(reloaded.isLoaded(url));
    }

    /**
     * After a save, a SAVE_CACHE with ONLY_IF_CHANGED must start no saver, since nothing changed
     * in between.
     */
    @Test
    public void onlyIfChangedSavesNothingWhenNothingChanged() throws Exception {
        AudioCacheService service = switchedTo("clean");
        save(service, "clean");

        service.onStartCommand(action("SAVE_CACHE", "FILENAME", "clean").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);

        assertNull(nextStarted());
    }

    /**
     * Items saved under another name are merged into the current map: old and new items are both
     * present, the old file is deleted, and a second request for the same name starts nothing.
     */
    @Test
    public void loadInBackgroundMergesAnOldFileOnce() throws Exception {
        ServiceController<AudioCacheService> old = Robolectric.buildService(AudioCacheService.class).create();
        old.get().switchTo("old");
        runStarted();
        old.get().setState("http://127.0.0.1/old.mp3", CacheItem.State.READY);
        save(old.get(), "old");
        old.destroy();
        forgetRegisteredMaps("old");
        AudioCacheService service = switchedTo("current");
        service.setState("http://127.0.0.1/new.mp3", CacheItem.State.READY);

        service.loadInBackground("old");
        runStarted();

        assertTrue(service.isLoaded("http://127.0.0.1/old.mp3"));
        assertTrue(service.isLoaded("http://127.0.0.1/new.mp3"));
        assertFalse(app.getFileStreamPath("old").exists());
        service.loadInBackground("old");
        assertNull(nextStarted());
    }

    /**
     * The download starts while "first" is current and ends after the switch to "second"; its
     * result must go to the "first" file, not the now-current map.
     */
    @Test
    public void aDownloadEndingAfterSwitchToIsWrittenIntoItsOwnFile() throws Exception {
        String url = serve() + "/song.mp3";
        AudioCacheService service = cacheService();
        service.switchTo("first");
        List<Intent> downloaded = received(BROADCAST + "DOWNLOADED");

        service.startDownload(url);
        // No runStarted between the calls, so the download and the switch's load both run in the
        // one runStarted below, after the switch.
        service.switchTo("second");
        runStarted();

        assertEquals(url, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.isLoaded(url));
        // A map loaded on its own from the "first" file shows what was written to disk, not what
        // the service holds.
        AudioCacheMap first = new AudioCacheMap(10, null);
        first.load(app, "first");
        assertTrue(first.isCached(url));
        assertTrue(new File(first.getPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * After one real download, cacheService() more entries make the map one entry past
     * cacheSize(); the download is the oldest, so it is evicted and its file deleted.
     */
    @Test
    public void pastCacheSizeTheLeastRecentlyUsedFileIsDeleted() throws Exception {
        String url = serve() + "/song.mp3";
        AudioCacheService service = cacheService();
        download(service, url);
        String path = service.getCachedPath(url);
        List<Intent> deleted = received(BROADCAST + "DELETED");

        for (int i = 0; i < AudioCacheService.cacheSize(); i++) {
            service.setState("http://127.0.0.1/" + i, CacheItem.State.READY);
        }
        // Delivers the DELETED broadcast from the eviction.
        idle();

        assertFalse(new File(path).exists());
        assertFalse(service.isLoaded(url));
        assertEquals(url, deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
    }

    /**
     * Checks the direct accessors: onBind returns a ServiceBinder that hands back this same
     * instance, and items are created and updated with no download.
     */
    @Test
    public void queriesAndSettersWorkOnTheCurrentMapOfTheBoundService() throws Exception {
        String url = "http://127.0.0.1/song.mp3";
        AudioCacheService service = cacheService();
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class));
        assertSame(service, binder.getService());

        service.setProgressState(url, 10, CacheItem.State.DOWNLOADING);
        service.setProgress(url, 20);
        assertTrue(service.isLoaded(url));
        assertEquals(20, service.getItem(url).progress);
        assertEquals(CacheItem.State.DOWNLOADING, service.getItem(url).state);
        assertFalse(service.isReady(url));
        assertEquals("", service.getTempPath(url));

        service.setFlag(url, true);
        // With the flag set and DOWNLOADED, isReady turns true where DOWNLOADING gave false.
        service.setState(url, CacheItem.State.DOWNLOADED);
        assertTrue(service.isReady(url));
        assertEquals(CacheItem.State.DOWNLOADED, service.getItem(url).state);
        // setUpDevice mounted external storage, under which the cache directory must lie.
        assertTrue(service.getCacheDirectory().startsWith(Environment.getExternalStorageDirectory().getPath()));
    }
}
