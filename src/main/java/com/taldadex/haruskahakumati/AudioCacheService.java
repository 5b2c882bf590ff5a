/*
 * Runs as an Android service that keeps a map of audio download entries for one named cache at a
 * time and hands the real work to other services (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater) by intents. Results come back over a LocalBroadcastManager
 * to four inner receivers, which update the current map and rebroadcast them as AudioCache events.
 * Maps for other names are parked in a static registry keyed by file name, which saveCache fills
 * before handing only the name to the saver. A counter of started downloads keeps the service in
 * the foreground with one shared progress notification. When that counter falls back to zero, the
 * map is saved if any state changed after the last confirmed save, and the notification is
 * removed. The savingFileName and loadingFileName markers stop the same name from being saved or
 * loaded twice while its result is still outstanding.
 */
package com.taldadex.haruskahakumati;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach the service through the ServiceBinder returned by onBind or through action intents
 * handled in onStartCommand. Because onUnbind returns true, Android calls onRebind rather than
 * onBind when new clients bind after all clients have left.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Shared by every instance of the service and created lazily by the first registerCache call
     * with a non-empty name. ConcurrentHashMap cannot hold null values, so a null map is turned
     * into a removal rather than a put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Assigned in onCreate and used by every broadcast helper, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once for each download that download() starts. Every end path (downloader DOWNLOADED,
     * CANCELLED or ERROR, and updater SAVED, CANCELLED or ERROR) lowers it only for a URL that is
     * still pending and clamps it at zero. Reaching zero triggers the save and stopForeground.
     */
    private int foregroundCount;
    /**
     * URLs whose downloads are started or reported as DOWNLOADING and have not yet ended. The set
     * is null rather than empty when nothing is pending, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Name under which the map in cache is saved and loaded. It stays empty until switchTo or
     * setCurrentFile runs, and download stamps it into each request so results can be matched to
     * the map that was current at start.
     */
    private String currentFileName = "";
    /**
     * Whenever a save ends (SAVED, CANCELLED or ERROR), a non-empty value here is loaded and then
     * cleared. loadFile and a matching plain LOADED also clear it when the names are equal.
     */
    private String queuedFileName = "";
    /**
     * Name of the save in flight, or empty when none is. The saver receiver ignores results for
     * any other name, and saveCache refuses a new save of the same name while it is set.
     */
    private String savingFileName;
    /**
     * Name of the plain load in flight, or empty when none is. loadFile refuses to start the same
     * name again while it is set, and the CANCELLED, FILE_NOT_FOUND and ERROR results only act
     * when they name it.
     */
    private String loadingFileName;
    /**
     * Stamped on every state change in the current map and after each load or merge. isDirty
     * compares it with lastSaveTime.
     */
    private long lastUpdateTime;
    /**
     * Copied from savingTime only when the saver confirms SAVED, so a cancelled or failed save
     * leaves the map dirty.
     */
    private long lastSaveTime;
    /**
     * Stamp taken when the last save was started. It is moved into lastSaveTime only if that save
     * succeeds.
     */
    private long savingTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Attached to every map that becomes current. It turns each deletion result into a DELETED
     * broadcast on success, or into an ERROR broadcast whose message names the path on failure.
     */
    private AudioCacheMap.DeleteListener evictionListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String fileName, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(fileName, filePath);
            } else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * The initial map is built when the instance is constructed. onCreate keeps it unless it is
     * AudioCacheMap.EMPTY.
     */
    private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.cacheSize(), evictionListener);
    private AudioCacheApi.StateListener listener;
    /**
     * Attached as the state listener of whichever map is current. Each change is stamped,
     * broadcast as STATUS_CHANGE with the state's enum name (so receivers can rebuild it with
     * CacheItem.State.valueOf), then passed to the optional listener.
     */
    private AudioCacheApi.StateListener cacheListener = new AudioCacheApi.StateListener() {
        @Override
        public final void onStateChanged(String audioUrl, CacheItem.State state) {
            // Stamping here is what makes isDirty report that the map has changed since the last
            // confirmed save.
            lastUpdateTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.example.haruskahakumati.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.haruskahakumati.extra.STATUS", state.name());
            intent.putExtra("com.example.haruskahakumati.extra.FILE", audioUrl);
            broadcastManager.sendBroadcast(intent);

            // The optional listener is called only after the broadcast is sent; a null listener is
            // skipped.
            if (listener != null) {
                listener.onStateChanged(audioUrl, state);
            }
        }
    };

    /**
     * Every map this service creates gets this value as its first constructor argument.
     */
    static int cacheSize() {
        return 1024;
    }

    /**
     * Each call raises the count by one and reposts under the same notification id, so several
     * downloads share one notification. The count tells the end handlers when the last download
     * has finished.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored. A null map removes the entry, and a second map registered
     * under an existing name replaces the first.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                cacheMaps.put(fileName, cache);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when no map
     * is stored under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Writes a true flag under "notfound_" plus the name in the private "AudioCacheService"
     * preferences. For example, the name "a.cache" sets "notfound_a.cache". loadInBackground reads
     * this flag and will not start a merge load for that name again. apply writes to disk
     * asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + fileName, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Skips a null or empty name, a null map, or a name whose save is still outstanding. A save of
     * a different name started while one is running replaces savingFileName, so the saver receiver
     * then only accepts results for the newer name. The map is registered before the intent is
     * sent, and the intent carries only the name.
     */
    private void saveCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent saverService = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(fileName, cache);
            saverService.putExtra("com.example.haruskahakumati.extra.FILENAME", fileName);
            savingFileName = fileName;
            // The save covers the changes made up to now; later ones stay dirty.
            savingTime = System.currentTimeMillis();
            // ContextCompat.startForegroundService calls startForegroundService on Android O and
            // later, and startService on earlier versions.
            ContextCompat.startForegroundService(this, saverService);
        }
    }

    /**
     * setCurrentFile is used in two ways. If no map is registered under fileName, a disk load is
     * started and, until it ends, a fresh empty map is current, or with loadFileToo the map already
     * in memory, so the load merges its entries. Otherwise the registered map takes over, with its
     * listeners reattached.
     */
    private void setCurrentFile(String fileName, boolean loadFileToo) {
        AudioCacheMap cacheTemp = AudioCacheService.getCache(fileName);
        if (cacheTemp == null) {
            // Example: with loadFileToo true and entries already in memory, those entries stay
            // current and are registered under the new name while the disk load runs. With
            // loadFileToo false, a fresh empty map replaces them.
            cache = loadFileToo && cache != null ? cache : new AudioCacheMap(AudioCacheService.cacheSize(), evictionListener);
            cache.stateListener = cacheListener;
            // The map is registered before the load starts, so getCache finds a map under this
            // name while the load is outstanding.
            AudioCacheService.registerCache(fileName, cache);
            loadFile(fileName);
        } else {
            cacheTemp.deleteListener = evictionListener;
            cacheTemp.stateListener = cacheListener;
            // The merge runs only when the in-memory map is a different object; the registered map
            // is never merged into itself.
            if (loadFileToo && cache != null && cacheTemp != cache) {
                cacheTemp.merge(cache);
            }
            cache = cacheTemp;
        }
        // From here on, FileDownloaderReceiver treats results carrying this name as belonging to
        // the current map.
        currentFileName = fileName;
    }

    /**
     * Saves the current map under currentFileName only when isDirty is true. It is called when the
     * last foreground download ends and from onDestroy.
     */
    private void saveIfChanged() {
        if (this.isDirty()) {
            saveCache(currentFileName, cache);
        }
    }

    /**
     * Sent by download when overwrite is false and the cached file still exists on disk, in place
     * of starting a download.
     */
    private void broadcastAlreadyInCache(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.haruskahakumati.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.haruskahakumati.extra.FROM_URI", fromUrl);
        intent.putExtra("com.example.haruskahakumati.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The map counts as dirty when any state change is stamped later than the start of the last
     * confirmed save. For example, an update at 5000 ms after a save started at 4000 ms is dirty.
     * Equal stamps count as clean.
     */
    private boolean isDirty() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * The builder is built once and reused. Later setters change this one builder, so a value set
     * for one notification carries into the next unless it is set again. It posts on the
     * "audio_cache" channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true) // so when data is updated don't make sound and alert again
                    .setOngoing(true) // prevent the user from dismissing the notification
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use. Adding a URL that is already present has no effect.
     */
    private void markPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Saves the map in cache under the given name, which may differ from currentFileName. switchTo
     * relies on this to save the old map before swapping.
     */
    private void saveFile(String fileName) {
        saveCache(fileName, cache);
    }

    /**
     * Skips null or empty names and a name whose load is already outstanding. No MERGE_AND_DELETE
     * extra is set, so the loader receiver handles the result as a plain load.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent loadServiceIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadServiceIntent.putExtra("com.example.haruskahakumati.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loadServiceIntent);

            // Clearing the queued name keeps the saver receiver from starting the same load a
            // second time.
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Forwards to the current map. Calls made while cache is null, after onDestroy, are dropped
     * silently.
     */
    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * Updates progress and state in one call on the current map, so the listener is driven by the
     * map itself. Calls are ignored while cache is null.
     */
    public final void setProgressState(String key, int progress, CacheItem.State state) {
        if (cache != null) {
            cache.setProgressAndState(key, progress, state);
        }
    }

    /**
     * State changes made here reach cacheListener, which stamps lastUpdateTime and broadcasts
     * STATUS_CHANGE.
     */
    public final void setState(String key, CacheItem.State state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    /**
     * Reports a finished download with its source URL and the path it was written to.
     */
    final void broadcastDownloaded(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.haruskahakumati.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.haruskahakumati.extra.FROM_URI", fromUrl);
        intent.putExtra("com.example.haruskahakumati.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The boolean is passed to setDownloaded as the downloaded flag for key in the current map.
     */
    public final void setFlag(String key, boolean forceSave) {
        if (cache != null) {
            cache.setDownloaded(key, forceSave);
        }
    }

    /**
     * Returns true when the URL is already pending, when a cached copy still exists on disk, or
     * when a new download was started. Returns false for a null map, a null or empty URL, or
     * storage that is not writable. Example: a URL cached at a path whose file was removed falls
     * through the cache check, is set QUEUED, gets a fresh path, and is downloaded again.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // The pending check runs before any validation; isPending returns false for a null URL, so
        // a null URL goes on to the checks below.
        if (isPending(fromUri)) {
            return true;
        }

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // isCached alone is not relied on; the file must also exist on disk before the cached
            // copy is reused.
            if (!overwrite && cache.isCached(fromUri)) {
                String filePath = cache.getPath(fromUri);
                File file = new File(filePath);
                if (file.exists()) {
                    cache.setState(fromUri, CacheItem.State.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    return true;
                }
            }

            if (StorageUtil.isWritable()) {
                // Setting QUEUED first drives cacheListener, so observers see the STATUS_CHANGE
                // before the downloader starts.
                cache.setState(fromUri, CacheItem.State.QUEUED);

                // The mkdirs result is not checked; a directory that already exists is fine.
                File dir = new File(cache.getDirectory());
                dir.mkdirs();
                String tempPath = cache.createPath(fromUri);

                // The new path is stored in the map and then read back for TO_PATH, so the
                // downloader writes to the same path the map holds.
                cache.setPath(fromUri, tempPath);

                Intent handlerIntent = new Intent(this, FileDownloader.class);

                handlerIntent.putExtra("com.example.haruskahakumati.extra.FROM_URI", fromUri);
                handlerIntent.putExtra("com.example.haruskahakumati.extra.TO_PATH", cache.getPath(fromUri));
                handlerIntent.putExtra("com.example.haruskahakumati.extra.ACCEPT_HEADER", "audio/*");
                handlerIntent.putExtra("com.example.haruskahakumati.extra.AUTOPLAY", autoplay);
                // The name that is current when the download starts travels with the request.
                // FileDownloaderReceiver compares it with currentFileName to tell whether the map
                // was switched in the meantime.
                handlerIntent.putExtra("com.example.haruskahakumati.extra.AUDIO_CACHE_FILENAME", currentFileName);
                handlerIntent.putExtra("com.example.haruskahakumati.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    handlerIntent.putExtra("com.example.haruskahakumati.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only decides whether a cached copy is reused above; the
                // downloader is always told false.
                handlerIntent.putExtra("com.example.haruskahakumati.extra.OVERWRITE", false);

                // Responses of type text/html are listed as unacceptable to the downloader.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                handlerIntent.putStringArrayListExtra("com.example.haruskahakumati.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // The foreground notification is posted only once a download really starts, so
                // the downloader's DOWNLOADED, CANCELLED or ERROR lowers every count raised.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build()
                );
                startService(handlerIntent);
                // The URL stays pending until a DOWNLOADED, CANCELLED or ERROR from the downloader
                // or the updater removes it. Repeated calls for it in the meantime return true at
                // the top.
                markPending(fromUri);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Used both for the service's own deletions and, through evictionListener, for deletions
     * reported by the map.
     */
    final void broadcastDeleted(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.haruskahakumati.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.haruskahakumati.extra.FROM_URI", fromUrl);
        intent.putExtra("com.example.haruskahakumati.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE, unlike
     * broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.haruskahakumati.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.haruskahakumati.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts a merge-and-delete load of another name's saved map. It is skipped when that name was
     * marked not found or is the current name. It does not set loadingFileName; the loader
     * receiver tells these results apart by the MERGE_AND_DELETE extra.
     */
    public final void loadInBackground(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent loadServiceIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loadServiceIntent.putExtra("com.example.haruskahakumati.extra.FILENAME", fileName);
                loadServiceIntent.putExtra("com.example.haruskahakumati.extra.MERGE_AND_DELETE", true);
                startService(loadServiceIntent);
            }
        }
    }

    /**
     * Sends an ERROR broadcast carrying both the file or key it concerns and a readable message.
     */
    final void broadcastErrorMessage(String fileName, String error) {
        Intent intent = new Intent();
        intent.setAction("com.example.haruskahakumati.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.haruskahakumati.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.example.haruskahakumati.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example traces. For the name that is already current, nothing happens. When the current map
     * has a name, that map is registered and saved under its name, and then the new name is made
     * current without merging. When no name has been set yet, entries gathered so far are carried
     * into the new name's map. When cache is null, the new name is made current without merging.
     */
    public final void switchTo(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName != null && currentFileName.length() > 0) {
                    // register the current cache under its file name, then save it
                    AudioCacheService.registerCache(currentFileName, cache);
                    // The old map is saved before setCurrentFile replaces cache, because saveFile
                    // saves whatever cache holds at the moment it is called.
                    saveFile(currentFileName);
                } else {
                    setCurrentFile(fileName, true);
                    return;
                }
            }
            setCurrentFile(fileName, false);
        }
    }

    /**
     * Returns false for a null URL or when no downloads are pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Starts a download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean startDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only entries in the QUEUED or DOWNLOADING state are cancelled. Nothing changes here; the
     * state is set and the foreground count is lowered when the downloader reports CANCELLED.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.State state = cache.getState(fromUri);
            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                Intent intent = new Intent("com.example.haruskahakumati.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.haruskahakumati.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.haruskahakumati.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.haruskahakumati.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the key is cached, even if its path is empty or the deletion later
     * fails. Returns false when the key is not cached, there is no map, or storage is not
     * writable. An existing file is deleted asynchronously by FileDeleteTask; a file that is
     * already gone updates the entry at once.
     */
    public final boolean deleteCache(String key) {
        if (cache != null && key != null && key.length() > 0 && StorageUtil.isWritable()) {
            if (cache.isCached(key)) {
                final String path = cache.getPath(key);
                // The callback may run after onDestroy has set cache to null.
                final AudioCacheMap map = cache;
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.Callback() {
                            @Override
                            public final void onDeleted(boolean success) {
                                if (success) {
                                    // After a deletion, the entry stays in the map with its
                                    // downloaded flag false and its state READY.
                                    map.setDownloaded(key, false);
                                    map.setState(key, CacheItem.State.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    // A failed deletion leaves the entry unchanged and only
                                    // reports the error with the path.
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleter.execute(path);
                    } else {
                        cache.setDownloaded(key, false);
                        cache.setState(key, CacheItem.State.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() when there is no map, so callers never receive a null item from
     * the service itself.
     */
    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    /**
     * True when the map has an entry for the key, whether or not the file was downloaded; isReady
     * below asks isCached instead.
     */
    public final boolean isLoaded(String key) {
        return cache != null && cache.hasItem(key);
    }

    public final boolean isReady(String key) {
        return cache != null && cache.isCached(key);
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getCachedPath(String key) {
        return cache != null ? cache.getPath(key) : "";
    }

    public final String getTempPath(String key) {
        return cache != null ? cache.getTempPath(key) : "";
    }

    /**
     * Sends LOADED with the name of the map that was loaded or merged.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.haruskahakumati.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.haruskahakumati.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and cancelled plain loads, naming the file concerned.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.haruskahakumati.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.haruskahakumati.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Creates the notification channel and makes sure a usable map with cacheListener attached is
     * current. It then registers the four receivers, each created once and cleared again in
     * onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The id matches the builder's
        // "audio_cache", and low importance keeps the progress updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The map is replaced when it is null or the AudioCacheMap.EMPTY sentinel.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(AudioCacheService.cacheSize(), evictionListener);
        }
        cache.stateListener = cacheListener;

        // setup receivers (downloads, save, load, update)
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.haruskahakumati.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.haruskahakumati.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.haruskahakumati.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.haruskahakumati.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.haruskahakumati.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.haruskahakumati.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.haruskahakumati.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.haruskahakumati.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Clears any stale save marker so the next saveCache is not refused.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.haruskahakumati.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.haruskahakumati.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.haruskahakumati.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.haruskahakumati.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // Clears any stale load marker so the next loadFile is not refused.
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.haruskahakumati.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.haruskahakumati.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.haruskahakumati.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * The receivers are unregistered first, so no results arrive while the service is torn down.
     * The final save therefore starts a saver whose SAVED this instance no longer hears.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // final save
        saveIfChanged();

        // Listeners are detached because the map can live on in the static registry after this
        // service is gone.
        if (cache != null) {
            cache.stateListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles action intents. START and SET_ITEM do nothing beyond keeping the service started.
     * START_NOT_STICKY means Android does not recreate the service after killing it unless new
     * start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.haruskahakumati.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.example.haruskahakumati.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.haruskahakumati.extra.FILENAME");
            // Example: with no FILENAME extra and the current name "x", the save uses "x". If both
            // are empty, saveCache ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean dirtyOnly = intent.getBooleanExtra("com.example.haruskahakumati.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, a map with no state change since the last confirmed save
            // is not saved again.
            if (!dirtyOnly || isDirty()) {
                saveFile(fileName);
            }
        } else if (action.equals("com.example.haruskahakumati.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.haruskahakumati.extra.FILENAME");
            // Same fallback as for saving: a missing FILENAME extra loads the current name, and an
            // empty result is ignored by loadFile.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadFile(fileName);
        } else if (action.equals("com.example.haruskahakumati.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.example.haruskahakumati.AudioCache.action.DOWNLOAD")) {
            // The result of download is not used here; outcomes reach clients only as broadcasts.
            download(intent.getStringExtra("com.example.haruskahakumati.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.haruskahakumati.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.haruskahakumati.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.haruskahakumati.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.example.haruskahakumati.AudioCache.action.DELETE")) {
            // A missing FROM_URI gives null, which deleteCache rejects.
            deleteCache(intent.getStringExtra("com.example.haruskahakumati.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receives the downloader's broadcasts. isCurrent holds when a download was started for the
     * map that is current now. Otherwise a result is still applied when the current map has an
     * entry for the URL. A DOWNLOADED for a map that is no longer current is also forwarded to
     * AudioCacheUpdater with that map's name.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fileName = intent.getStringExtra("com.example.haruskahakumati.extra.AUDIO_CACHE_FILENAME");
            // A result with no AUDIO_CACHE_FILENAME is never current and relies only on the
            // current map having the URL.
            boolean isCurrent = fileName != null && fileName.equals(currentFileName);

            if ("com.example.haruskahakumati.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.example.haruskahakumati.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && (isCurrent || cache.hasItem(fromUrl))) {
                    String toPath = intent.getStringExtra("com.example.haruskahakumati.extra.TO_PATH");

                    cache.setState(fromUrl, CacheItem.State.DOWNLOADING);

                    // Marking again has no effect for a URL that download() already added.
                    // Otherwise it makes the later end handlers treat the URL as pending.
                    markPending(fromUrl);

                    Intent packagedDownloadingIntent = new Intent();
                    packagedDownloadingIntent.setAction("com.example.haruskahakumati.AudioCache.broadcast.DOWNLOADING");
                    packagedDownloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    packagedDownloadingIntent.putExtra("com.example.haruskahakumati.extra.FROM_URI", fromUrl);
                    packagedDownloadingIntent.putExtra("com.example.haruskahakumati.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(packagedDownloadingIntent);
                }
            }
            if ("com.example.haruskahakumati.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.example.haruskahakumati.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    boolean wasPending = false;

                    if (isCurrent || cache.hasItem(fromUrl)) {
                        String toPath = intent.getStringExtra("com.example.haruskahakumati.extra.TO_PATH");

                        // The downloaded flag is set before the state, so observers of the
                        // DOWNLOADED state change already see the flag set.
                        cache.setDownloaded(fromUrl, true);
                        cache.setState(fromUrl, CacheItem.State.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.example.haruskahakumati.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // The autoplay intent is sent once. If its creator has cancelled it,
                            // the exception is swallowed and nothing plays.
                            PendingIntent playIntent = intent.getParcelableExtra("com.example.haruskahakumati.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }

                        // Only a current or pending download counts toward the foreground count,
                        // so foreign results do not lower it.
                        if (isCurrent || isPending(fromUrl)) {
                            wasPending = true;
                        }

                        // Emptying the set resets it to null, which keeps isPending false.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUrl, toPath);

                        // When the last counted download ends, the map is saved if dirty before
                        // the notification is removed.
                        if (wasPending) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    if (!isCurrent) {
                        // fileName is the currentFileName from when the download was started;
                        // update the cache map it names
                        String toPath = intent.getStringExtra("com.example.haruskahakumati.extra.TO_PATH");

                        // The update request needs all three values: the map's name, the key, and
                        // the written path.
                        if (fileName != null && fileName.length() > 0 && fromUrl != null && fromUrl.length() > 0 &&
                                toPath != null && toPath.length() > 0) {

                            Intent updaterIntent = new Intent("com.example.haruskahakumati.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All of the downloader's extras are copied, so AUTOPLAY and
                            // AUTOPLAY_INTENT travel with the update request.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.example.haruskahakumati.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.example.haruskahakumati.extra.KEY", fromUrl);
                            updaterIntent.putExtra("com.example.haruskahakumati.extra.PATH", toPath);
                            // If the current map also held this URL and it was pending, the
                            // pending mark and count were already cleared above. In that case the
                            // updater's SAVED finds the URL no longer pending and does not lower
                            // the count again.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.example.haruskahakumati.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.example.haruskahakumati.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && (isCurrent || cache.hasItem(fromUrl))) {
                    long progress = intent.getLongExtra("com.example.haruskahakumati.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.haruskahakumati.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.example.haruskahakumati.extra.TO_PATH");

                    // Takes the part after the last separator for the notification text. For
                    // example, "/sd/a/b.mp3" gives "b.mp3". A backslash is searched only when no
                    // forward slash exists, and a path with neither separator is shown whole.
                    String fileNameP = "";
                    if (toPath != null) {
                        int slash = toPath.lastIndexOf('/');
                        if (slash < 0) {
                            slash = toPath.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            fileNameP = toPath.substring(slash + 1);
                        } else {
                            fileNameP = toPath;
                        }
                    }

                    // show the download progress in the notification
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileNameP)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Posting under the foreground id updates the foreground notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.example.haruskahakumati.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.example.haruskahakumati.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && (isCurrent || cache.hasItem(fromUrl))) {
                    // The state is set to CANCELLED for any known URL, but only a current or
                    // pending download is removed from the pending set and lowers the count.
                    cache.setState(fromUrl, CacheItem.State.CANCELLED);

                    if (isCurrent || isPending(fromUrl)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.haruskahakumati.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.example.haruskahakumati.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && (isCurrent || cache.hasItem(fromUrl))) {
                    // A downloader message is forwarded with the URL. Without a message, the
                    // generic error with an empty FILE extra is sent.
                    cache.setState(fromUrl, CacheItem.State.ERROR);
                    String error = intent.getStringExtra("com.example.haruskahakumati.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Intent packagedErrorIntent = new Intent();
                        packagedErrorIntent.setAction("com.example.haruskahakumati.AudioCache.broadcast.ERROR");
                        packagedErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        packagedErrorIntent.putExtra("com.example.haruskahakumati.extra.FILE", fromUrl);
                        packagedErrorIntent.putExtra("com.example.haruskahakumati.extra.ERROR_MESSAGE", error);
                        broadcastManager.sendBroadcast(packagedErrorIntent);
                    } else {
                        broadcastError();
                    }

                    // As with cancellation, only a current or pending download lowers the count
                    // and can end the foreground state.
                    if (isCurrent || isPending(fromUrl)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the saver's results and acts only on the name in savingFileName; others are
     * ignored. SAVED copies savingTime into lastSaveTime, so changes stamped after the save began
     * keep the map dirty. Example: a save starts at 4000, an update comes at 4500, and SAVED
     * arrives at 5000; lastSaveTime becomes 4000 and 4500 > 4000 stays dirty. Each outcome clears
     * the marker and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.haruskahakumati.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.haruskahakumati.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {

                    // The start stamp is used, not the arrival time, so changes made during the
                    // save are not lost.
                    lastSaveTime = savingTime;

                    Intent packagedSavedIntent = new Intent();
                    packagedSavedIntent.setAction("com.example.haruskahakumati.AudioCache.broadcast.SAVED");
                    packagedSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    packagedSavedIntent.putExtra("com.example.haruskahakumati.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(packagedSavedIntent);
                    savingFileName = "";

                    // loadFile already clears the queued name when the names match; clearing it
                    // again here covers a load that loadFile refused.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }

            } else if ("com.example.haruskahakumati.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.haruskahakumati.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {

                    // A cancelled save leaves lastSaveTime unchanged, so the map stays dirty and a
                    // later saveIfChanged retries it.
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }

            } else if ("com.example.haruskahakumati.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.haruskahakumati.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {

                    // A failed save sends the generic error and leaves the map dirty.
                    broadcastError();
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the loader's results for two kinds of loads, told apart by MERGE_AND_DELETE. Plain
     * loads come from loadFile, and merge loads come from loadInBackground.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.haruskahakumati.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.haruskahakumati.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {

                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.haruskahakumati.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        boolean notificationNeeded = false;
                        // A merge of the name that is already current is skipped, as is a name
                        // with no map registered after the load.
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = evictionListener;
                                cacheMap.stateListener = cacheListener;
                                // The current entries are merged into the loaded map, which then
                                // becomes current.
                                if (cacheMap != cache && cache != null) {
                                    cacheMap.merge(cache);
                                }
                                cache = cacheMap;
                                // The merged map is registered under the current name, not under
                                // the loaded one, so its entries now belong to the current name.
                                AudioCacheService.registerCache(currentFileName, cache);
                                // The loaded name's file in the app's private files directory is
                                // deleted in the background, and the outcome is ignored.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.Callback() {

                                        @Override
                                        public final void onDeleted(boolean success) {
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                // Marking the name not found keeps loadInBackground from loading
                                // it again after its file is gone.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);

                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }

                                notificationNeeded = true;
                            }
                        }
                        if (notificationNeeded) {
                            // Stamping makes the merged map dirty, so the next save writes the
                            // merged entries under the current name.
                            lastUpdateTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load is applied only if its name is still current; a load for a
                        // name that has been switched away from is dropped.
                        if (fileName.equals(currentFileName)) {
                            // If a map is registered under the name, setCurrentFile merges the
                            // in-memory entries into it and makes it current. Otherwise the
                            // in-memory map is kept, and loadFile does nothing because
                            // loadingFileName still holds the name until just below.
                            setCurrentFile(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastUpdateTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }

            } else if ("com.example.haruskahakumati.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.haruskahakumati.extra.FILENAME");
                // Only the outstanding plain load is reported as cancelled.
                if (fileName != null && fileName.equals(loadingFileName)) {

                    broadcastCancelled(fileName);
                    loadingFileName = "";

                }
            } else if ("com.example.haruskahakumati.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.haruskahakumati.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.example.haruskahakumati.extra.MERGE_AND_DELETE", false);
                // A missing file for a merge load is only recorded, so it is never tried again. A
                // missing file for the outstanding plain load is reported as a generic error.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {

                    broadcastError();
                    loadingFileName = "";

                }
            } else if ("com.example.haruskahakumati.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.haruskahakumati.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.example.haruskahakumati.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped silently; only the outstanding plain load
                // reports one.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {

                    broadcastError();
                    loadingFileName = "";

                }
            }
        }
    }

    /**
     * Receives results of SET_DOWNLOADED requests that FileDownloaderReceiver sends for maps that
     * were no longer current. SAVED always fires autoplay and a DOWNLOADED broadcast, but the
     * pending set and foreground count change only for a URL that is still pending. CANCELLED and
     * ERROR change only the pending bookkeeping.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.haruskahakumati.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.example.haruskahakumati.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    String toPath = intent.getStringExtra("com.example.haruskahakumati.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.example.haruskahakumati.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.example.haruskahakumati.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // A URL that is no longer pending was already counted down by
                    // FileDownloaderReceiver, so only the broadcast is sent.
                    if (!isPending(fromUrl)) {
                        broadcastDownloaded(fromUrl, toPath);
                        return;
                    }

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUrl);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(fromUrl, toPath);

                    // This is the count decrement for a download whose URL the current map did not
                    // know when DOWNLOADED arrived.
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.haruskahakumati.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.example.haruskahakumati.extra.KEY");
                // A cancelled update of a pending URL still ends its download for counting
                // purposes, with no broadcast to clients.
                if (fromUrl != null && fromUrl.length() > 0 && isPending(fromUrl)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUrl);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.haruskahakumati.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.example.haruskahakumati.extra.KEY");
                // A failed update is handled like a cancelled one: the URL leaves the pending set
                // and the count is lowered, with no error broadcast.
                if (fromUrl != null && fromUrl.length() > 0 && isPending(fromUrl)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUrl);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

}
