/*
 * Runs playlist work on an IntentService worker thread: loading a playlist from a named file,
 * expanding the current playlist with tracks from string-array resources, saving it, and
 * cancelling. Each step records its progress as a PlaylistStatus, both in a field and in private
 * shared preferences. Other components can poll that status through readStatus and the isX
 * helpers, and receive outcomes as local broadcasts. The loaded or expanded playlist is kept in a
 * static field that later expand and save requests read, so those need a successful load or a
 * setCurrentPlaylist call first. Cancel requests arrive through onStartCommand on the main thread
 * and set volatile fields that the worker checks after loading and around building.
 */
package com.taldadex.haruskahakumati;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1620992804_cc62c2c698_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives the service instance that filled it; it holds the last successfully
     * loaded or expanded playlist, or whatever setCurrentPlaylist stored.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread replaces this object while onStartCommand and onDestroy
     * on the main thread read it and mark it cancelled.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Mirrors the value last written to preferences by setStatus; error and not-loaded broadcasts
     * send its name, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and not cleared anywhere in this class.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    private static final String ACTION_LOAD_PLAYLIST = "com.taldadex.haruskahakumati.Audioplayer_1620992804_cc62c2c698.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST = "com.taldadex.haruskahakumati.Audioplayer_1620992804_cc62c2c698.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.taldadex.haruskahakumati.Audioplayer_1620992804_cc62c2c698.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.taldadex.haruskahakumati.Audioplayer_1620992804_cc62c2c698.PlaylistManager.action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = "com.taldadex.haruskahakumati.Audioplayer_1620992804_cc62c2c698.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.taldadex.haruskahakumati.Audioplayer_1620992804_cc62c2c698.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.taldadex.haruskahakumati.Audioplayer_1620992804_cc62c2c698.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.taldadex.haruskahakumati.Audioplayer_1620992804_cc62c2c698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.taldadex.haruskahakumati.Audioplayer_1620992804_cc62c2c698.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_ERROR_STATUS = "com.taldadex.haruskahakumati.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.taldadex.haruskahakumati.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.taldadex.haruskahakumati.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.taldadex.haruskahakumati.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.taldadex.haruskahakumati.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.taldadex.haruskahakumati.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.taldadex.haruskahakumati.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.taldadex.haruskahakumati.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.taldadex.haruskahakumati.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFERENCES_NAME = "com.taldadex.haruskahakumati.Audioplayer_1620992804_cc62c2c698.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public Audioplayer_1620992804_cc62c2c698_PlaylistManager() {
        super("Audioplayer_1620992804_cc62c2c698_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which loadPlaylist treats as no age limit; an intent without this extra
     * gets a one-day limit in onHandleIntent instead.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1620992804_cc62c2c698_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the built playlist, or null when the file is missing, unreadable, stale, cancelled
     * or stopped. The status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING, except after a
     * cancelled or stopped file load, where it stays as the caller left it. Example: with a limit
     * of 86,400,000 ms and a file modified 90,000,000 ms ago, fileAge exceeds the limit, so the
     * status is STALE and null is returned.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        Playlist playlist = null;

        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;

            try {
                // The time is read before the file is loaded, so the age is measured from when the
                // request began, not from when reading finished.
                final long nowMillis = System.currentTimeMillis();
                this.playlistFile.load(this, fileName);

                if (!this.playlistFile.isCancelled() && !this.playlistFile.isStopped()) {
                    final long fileAge = nowMillis - this.playlistFile.lastModified;

                    // A negative age means the modification time lies in the future; that case and
                    // any age over the limit count as stale only when a positive limit was given.
                    if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }else{
                        playlist = this.playlistFile.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about a playlist that was actually built as
                        // fresh.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                // Returning inside the try means the error status below is written only when an
                // exception was caught.
                return playlist;
            } catch(final FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch(final IOException ioe) {
                ioe.printStackTrace();
            }

            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Works from any ContextWrapper without a running service, and gives UNKNOWN when nothing is
     * stored. Enum.valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(
                        prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPreferencesName() {
        return PREFERENCES_NAME;
    }

    /**
     * Lets other code supply the playlist that expand and save requests operate on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1620992804_cc62c2c698_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist, or a null or empty name, gives ERROR_SAVING and an error broadcast that
     * carries the name, which may be null. Otherwise the status moves from SAVING to SAVED with a
     * saved broadcast, or to ERROR_SAVING on an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);

        }else{
            setStatus(PlaylistStatus.SAVING);

            // While the status is SAVING, onDestroy leaves this file object uncancelled.
            this.playlistFile = new Playlist.PlaylistFile(playlist);

            try {
                this.playlistFile.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);

            } catch (final IOException ioe) {
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Both the field and the stored preference are updated, so the isX helpers and the broadcasts
     * see the same value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, fileName);

        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, and every caller of setStatus runs on the worker
                // thread.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field, so callers call setStatus before this; null name
     * or ID extras are left out.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_ERROR_STATUS, this.status.name());

        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The three checks read the persisted status, so they work without a reference to a service
     * instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * The broadcast manager must exist before onHandleIntent sends anything; onCreate runs before
     * any intent is delivered.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an in-progress or pending file load as cancelled unless a save is running, then
        // cancels a builder that is still building or waiting.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistFile != null) {
                if (this.playlistFile.isWorking() || this.playlistFile.isPending()) {
                    this.playlistFile.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
            }
        }
        if (this.playlistBuilder != null) {
            if (playlistBuilder.isBuilding() || playlistBuilder.isWaiting()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * IntentService delivers one intent at a time here on its worker thread; the action chooses
     * load, expand or save.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is one day, 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);

                }else{
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                    // Any cancel flag takes precedence over the load result, so even a built
                    // playlist is neither stored nor broadcast as loaded.
                    if (this.cancelled || this.playlistFile != null && this.playlistFile.isCancelled() || this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);

                    }else{
                        // A null result is reported with the status loadPlaylist left, for example
                        // STALE or NOT_FOUND, so receivers can tell why.
                        if (playlist == null) {
                            final Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            playlistIntent.putExtra(EXTRA_ERROR_STATUS, this.status.name());
                            playlistIntent.putExtra(EXTRA_FILENAME, fileName);

                            this.broadcastManager.sendBroadcast(playlistIntent);
                        }else{
                            final Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before broadcasting, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;

                            playlistIntent.putExtra(EXTRA_FILENAME, fileName);
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

                            this.broadcastManager.sendBroadcast(playlistIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy, so the expansion works on one playlist even if the static field
                // changes meanwhile.
                final Playlist startPlaylist = currentPlaylist;
                if (startPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {
                    // Taken up front so the error broadcasts below can name the playlist even when
                    // no expanded playlist is built.
                    String expandedPlaylistId = startPlaylist.playlistId;

                    // A missing extra gives 0, so callers must pass all four array resource IDs
                    // for getStringArray to find them.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving needs the flag and a filename that is not empty; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, startPlaylist.playlistId);

                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so a cancel request on the main thread can reach the
                            // builder while it builds.
                            this.playlistBuilder = new Playlist.PlaylistBuilder(startPlaylist.playlistId, startPlaylist.title);
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);

                            // The builder is given the start playlist's details and array
                            // references. The arrays are not copied here.
                            this.playlistBuilder.files = startPlaylist.files;
                            this.playlistBuilder.titles = startPlaylist.titles;
                            this.playlistBuilder.descriptions = startPlaylist.descriptions;
                            this.playlistBuilder.trackTypes = startPlaylist.trackTypes;
                            this.playlistBuilder.description = startPlaylist.description;
                            this.playlistBuilder.image = startPlaylist.image;
                            this.playlistBuilder.author = startPlaylist.author;
                            this.playlistBuilder.language = startPlaylist.language;
                            expandedPlaylist = this.playlistBuilder.withResources(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // A builder cancelled during the build takes precedence over whatever it
                    // returned.
                    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);

                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            final Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before broadcasting and before saving, so receivers and the
                            // optional save both use the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);

                            this.broadcastManager.sendBroadcast(playlistIntent);
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }

                        }else{
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, expandedPlaylistId);
                        }
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever the static field holds; a null playlist ends as ERROR_SAVING
                // inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.playlistFile != null) {
                    playlistFile.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (this.playlistBuilder != null) {
                    this.playlistBuilder.cancel();
                }
                // After stopSelf, onDestroy marks any remaining load or build as cancelled.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
