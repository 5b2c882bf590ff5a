/*
 * Runs playlist loading, expanding and saving as an IntentService, handling one queued request at
 * a time off the main thread and reporting each outcome as a local broadcast. A LOAD request reads
 * a playlist file, rejects it when a positive max age is given and the file is older, and stores
 * the result in the static current playlist. EXPAND builds a new playlist from that current one
 * plus four string-array resources and can chain a save, and SAVE writes the current playlist to a
 * file. Each step records its PlaylistStatus both in a field and in private SharedPreferences, so
 * static helpers can report progress without a service instance. A CANCEL request acts in
 * onStartCommand on the main thread by flagging the running loader or builder, and the worker
 * checks those flags after its long steps.
 */
package com.taldadex.haruskahakumati;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1620992801_ca9a1b76c1_PlaylistManager extends IntentService
{

	// PlaylistManager Actions / Broadcast intent values
	private final static String ACTION_PREFIX = "com.taldadex.haruskahakumati.Audioplayer_1620992801_ca9a1b76c1.PlaylistManager.";

	/*
	 * The following Actions are meant for Broadcasts: PLAYLIST_LOADED
	 * PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR
	 */
	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private final static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private final static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Parameters
	final static String EXTRA_FILENAME = "com.taldadex.haruskahakumati.PlaylistManager.extra.FILENAME"; // String
	final static String EXTRA_MAX_AGE_MILLISECS = "com.taldadex.haruskahakumati.PlaylistManager.extra.MAX_AGE_MILLISECS"; // long
	final static String EXTRA_PLAYLIST_ID = "com.taldadex.haruskahakumati.PlaylistManager.extra.PLAYLIST_ID"; // String
	private final static String EXTRA_FILES_RES_ID = "com.taldadex.haruskahakumati.PlaylistManager.extra.FILES_RES_ID"; // resource int
	private final static String EXTRA_TITLES_RES_ID = "com.taldadex.haruskahakumati.PlaylistManager.extra.TITLES_RES_ID"; // resource int
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.taldadex.haruskahakumati.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // resource int
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.taldadex.haruskahakumati.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // resource int
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.taldadex.haruskahakumati.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // boolean
	private final static String EXTRA_STATUS = "com.taldadex.haruskahakumati.PlaylistManager.extra.STATUS"; // PlaylistStatus, string value of enum

	private final static String PLAYLIST_STATUS_PREFS_NAME = "com.taldadex.haruskahakumati.Audioplayer_1620992801_ca9a1b76c1.PlaylistManager";
	private final static String PLAYLIST_STATUS_PREF = "STATUS";

	/**
	 * Builds a LOAD request with a max age of 0, which turns off the staleness test in
	 * loadPlaylist, so the file loads whatever its age; the one-day default in onHandleIntent
	 * applies only when this extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1620992801_ca9a1b76c1_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Shared by every instance and by callers in the process: EXPAND and SAVE act on whatever
	 * playlist is here, and a successful LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set it is never cleared, so for the rest of this instance's life, LOAD and EXPAND
	 * requests end as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Kept after its EXPAND request ends, so its cancelled state is still checked by later LOAD
	 * requests.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set in onCreate; sends reach only receivers registered in this process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Returns UNKNOWN when the key is absent; a stored string that names no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus (ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context
				.getSharedPreferences(PLAYLIST_STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PLAYLIST_STATUS_PREF))
			{
				String statusString = prefs
						.getString(PLAYLIST_STATUS_PREF, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}

		return status;
	}

	/**
	 * These helpers take a fresh snapshot from preferences on each call; e.g. an EXPAND with a
	 * chained save passes EXPANDING, EXPANDED, SAVING, SAVED, so isSavingOrExpanding is true in
	 * EXPANDING and SAVING but false in the short EXPANDED gap.
	 */
	static boolean isLoadingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding (ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Audioplayer_1620992801_ca9a1b76c1_PlaylistManager()
	{
		super("Audioplayer_1620992801_ca9a1b76c1_PlaylistManager");
	}

	public static String getActionPrefix ()
	{
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Lets other code install the playlist that a later EXPAND or SAVE request will use.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate ()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while a load
	 * or build is still running on the worker; the CANCEL intent is still passed to super and then
	 * ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		String action = intent.getAction();
		if (ACTION_CANCEL.equals(action))
		{
			cancelled = true;
			if (loader != null)
			{
				// Marks the loader's state directly; onHandleIntent checks loader.isCancelled once
				// loading returns.
				loader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Stops loader and/or expander if they're running.
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy ()
	{
		// The loader is not marked during SAVING, so a save in progress, which also uses the
		// loader field, is not set to CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isWorking() || loader.isPending()))
		{
			loader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isBuilding() || expander.isWaiting()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent == null) return;
		String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			// Set first so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
			// A null or empty filename fails at once with ERROR_LOADING, before any loader is
			// created.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
			// Checked after the load returns; a cancelled builder left by an earlier EXPAND also
			// counts, since the expander field outlives its request.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
			if (playlist == null)
			{
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcast.addCategory (Intent.CATEGORY_DEFAULT);
				broadcast.putExtra (EXTRA_STATUS, status.name());
				broadcast.putExtra (EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast (broadcast);
			}
			else
			{
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_LOADED);
				broadcast.addCategory (Intent.CATEGORY_DEFAULT);
				// The shared playlist is replaced before the broadcast is sent, so a receiver
				// calling getCurrentPlaylist sees the new one.
				currentPlaylist = playlist;
				broadcast.putExtra (EXTRA_FILENAME, filename);
				broadcast.putExtra (EXTRA_PLAYLIST_ID, playlist.playlistId);
				broadcastManager.sendBroadcast (broadcast);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion needs a playlist loaded or set beforehand; without one the request ends in
			// ERROR_EXPANDING.
			Playlist original = currentPlaylist;
			if (original == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Captured up front so each error broadcast below can name the playlist.
			String id = original.playlistId;
			// Each id defaults to 0 when absent and is passed to getStringArray, so callers must
			// supply all four.
			int filesId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename =
					intent.getStringExtra (EXTRA_FILENAME);
			// A save is chained only when the flag is set and the filename is not empty; e.g.
			// filename "" gives false whatever the flag.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist playlist = null;

			if (cancelled)
			{
				// The Playlist work was Cancelled: don't waste any cycles
				// expanding it, just cancel.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, original.playlistId);
			}
			else
			{
				if (original != null)
				{
					Resources res = getResources();

					if (res != null)
					{
						expander = new Playlist.PlaylistBuilder(original.playlistId, original.title);
						if (expander == null)
						{
							playlist = null;
						}
						else
						{
							String[] files = res.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] descriptions =
									res.getStringArray(descriptionsId);
							String[] trackTypes = res.getStringArray(trackTypesId);

							// The builder takes only id and title, so the other metadata and the
							// tracks are copied from the loaded playlist.
							expander.files = original.files;
							expander.titles = original.titles;
							expander.descriptions = original.descriptions;
							expander.trackTypes = original.trackTypes;
							expander.description = original.description;
							expander.image = original.image;
							expander.author = original.author;
							expander.language = original.language;

							// The four resource arrays go to the builder with the copied track
							// lists, and build returns the playlist that replaces the loaded one
							// on success.
							playlist = expander.withResources (files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}

			// Tested before the null result, so a build cut short by CANCEL reports
			// CANCELLED_EXPANDING, not ERROR_EXPANDING.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService hears of the new playlist before the broadcast goes out and before
				// any chained save.
				AudioService.onPlaylistExpanded(playlist);

				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
				broadcast.addCategory (Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				broadcast.putExtra (EXTRA_PLAYLIST_ID, playlist.playlistId);
				broadcastManager.sendBroadcast (broadcast);

				// The save runs in this same call, so status moves from EXPANDED to SAVING and
				// then SAVED or ERROR_SAVING, and a PLAYLIST_SAVED or ERROR broadcast follows the
				// EXPANDED one.
				if (saveAfterExpanding) {
					savePlaylist (playlist, filename);
				}

			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Always saves the shared playlist; a null playlist or missing filename gives
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand(), so do nothing...
		}
	}

	/**
	 * Broadcasts error message indicating the ID of the playlist we were
	 * working on.
	 * 
	 * @param filename Filename of playlist (null if not known)
	 * @param playlistId ID of playlist (null if not known)
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory (Intent.CATEGORY_DEFAULT);
		// Read after the caller's setStatus, so it names the failure, e.g. CANCELLED_LOADING or
		// ERROR_SAVING.
		broadcast.putExtra (EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra (EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra (EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast (broadcast);
	}

	/**
	 * Keeps the field, used in broadcasts and onDestroy, and the preference, used by the static
	 * readers, in step.
	 */
	private void setStatus (PlaylistStatus status)
	{
		this.status = status;
		saveStatus (PLAYLIST_STATUS_PREF, status);
	}

	private void saveStatus (String prefTag, PlaylistStatus status)
	{
		SharedPreferences prefs = this
				.getSharedPreferences(PLAYLIST_STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(prefTag, status.name());
				// commit writes synchronously, so the new status is stored before setStatus
				// returns.
				ed.commit();
			}
		}
	}

	/**
	 * Loads playlist in file with given name.
	 * 
	 * @param filename The playlist filename from where to load
	 * @param maxAge If > 0 and the playlist file is older than this (in
	 *        milliseconds), the playlist is considered stale and is not
	 *        loaded.
	 * @return The loaded Playlist. Will be null if the file was stale,
	 *         not found, cancelled or could not be loaded.
	 */
	private Playlist loadPlaylist (String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		try
		{
			// Taken before loading, so a slow load does not add to the file's measured age.
			long now = System.currentTimeMillis();
			loader.load (this, filename);
			// A cancelled or stopped load returns null without changing the status.
			if (loader.isCancelled() || loader.isStopped())
			{
				return playlist;
			}
			// Example: with maxAge one day (86,400,000 ms) and a file modified two days before
			// now, age is 172,800,000, above maxAge, so the result is STALE; a negative age, from
			// a modification time after now, is stale too, and maxAge 0 skips the test.
			long age = now - loader.lastModified;
			if (maxAge > 0 && (age < 0 || age > maxAge))
			{
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.build (this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told here, before onHandleIntent stores the playlist and broadcasts
			// PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded (playlist);
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException must be caught ahead of its superclass IOException to yield
			// NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Saves playlist in a local file and broadcasts the result.
	 * 
	 * @param playlist The playlist to save
	 * @param filename The filename to save to
	 */
	private void savePlaylist (Playlist playlist, String filename)
	{
		// A missing playlist or filename fails before any file work, with ERROR_SAVING and an
		// error broadcast.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field now holds the saver, which is why onDestroy leaves it alone while
		// status is SAVING.
		loader = new Playlist.PlaylistFile (playlist);
		try
		{
			loader.save (this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory (Intent.CATEGORY_DEFAULT);
		// Only the filename is sent; the saved broadcast carries no playlist id.
		broadcast.putExtra (EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast (broadcast);
	}

}
