/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads the named file with a
 * Playlist.PlaylistLoader and rejects it as stale when it is older than the allowed age; a good
 * result is stored in the static loadedPlaylist, which expand and save later work from. Expand
 * merges that playlist with four string-array resources through a PlaylistExpander and can save
 * the result straight away. Every step records a PlaylistStatus both in a volatile field and in
 * shared preferences, so other components can poll it through the static status helpers. Cancel
 * requests are caught in onStartCommand, before they are queued, and flag the running loader or
 * expander.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio352141_PlaylistManager extends IntentService {
	/**
	 * onHandleIntent matches actions with equals, so senders must use these exact constants.
	 */
	static final String ACTION_PREFIX = "com.quavero.ringtoneherovoiceml.savagee.Audio352141.PlaylistManager.";
	static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Results go out through LocalBroadcastManager, so only receivers in this process get them.
	 */
	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	static final String EXTRA_PREFIX = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * setStatus writes the status name under this file and key, and readStatus reads it back.
	 */
	static final String SHARED_PREFERENCES_NAME = "com.quavero.ringtoneherovoiceml.savagee.Audio352141.PlaylistManager";
	static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";
	/**
	 * Static, so it outlives each service instance; it is written by broadcastLoaded,
	 * broadcastExpanded and setLoadedPlaylist, and read by expand and save.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so every later load or expand handled by this instance is reported as
	 * cancelled.
	 */
	private volatile boolean cancelRequested;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio352141_PlaylistManager() {
		super("Audio352141_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method depends on this being set, so it must happen before any intent is
		// handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save wraps its playlist in a fresh loader, so while SAVING the loader is left alone
		// and the save is not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty name fails at once with ERROR_LOADING; no loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or an error), so a
				// null result still says why.
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// A cancel can arrive on the main thread while the load runs; in that case even a
				// loaded playlist is dropped and loadedPlaylist keeps its old value.
				if (cancelRequested || (loader != null &&  loader.isCancelled()) || (expander != null &&  expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					broadcastLoaded(playlist, filename);
				}
				else {
					// The status extra lets receivers tell a STALE file from one that is NOT_FOUND
					// or failed.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}
			if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist that was loaded, expanded or set earlier; with none
				// it ends in ERROR_EXPANDING.
				Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String sourcePlaylistId = sourcePlaylist.id;
				// An absent id stays 0, which getStringArray cannot resolve, so senders must
				// supply all four arrays.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty name turns saving off; a null name does not, so with the flag set,
				// savePlaylist reports ERROR_SAVING right after the EXPANDED broadcast.
				boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				final Playlist mergedPlaylist;
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					// The cancel is reported once, here; nothing below runs.
					mergedPlaylist = null;
					return;
				}
				else {
					mergedPlaylist = mergePlaylist(sourcePlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
				}
				// The expander can be cancelled from the main thread while mergePlaylist runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				}
				// Order matters: broadcastExpanded replaces loadedPlaylist with the merged
				// playlist, and the save then runs last, so the status goes EXPANDED, SAVING,
				// SAVED.
				if (mergedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(mergedPlaylist);
					broadcastExpanded(mergedPlaylist);
					if (saveAfterExpanding) {
						savePlaylist(mergedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
				return;
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves whatever loadedPlaylist holds now; savePlaylist checks it for null and
				// sets SAVING again.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			else if (ACTION_CANCEL.equals(action)) {
				// A queued cancel has no work left here, because its flags were already set when
				// it arrived.
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancelling is handled here, because queued intents only reach onHandleIntent one at a time
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is set before super queues the intent, so the worker sees it while it
				// is still handling an earlier request.
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// super queues every intent, cancel included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the load succeeds and passes the age check. Example: with a max
	 * age of 86400000 and a file timestamp two days old, the age is 172800000, which exceeds the
	 * max, so the status is STALE and the result is null. A timestamp in the future gives a
	 * negative age and is also stale, and a max age of 0 skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in the field so onStartCommand or onDestroy can cancel it while it loads.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// add to the playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// The loader reports a cancel or a failure through its state, not through an
				// exception.
				if (loader.isCancelled() || loader.isFailed()) {
					playlist = null;
					setStatus(loader.isFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.CANCELLED_LOADING);
				}
				else {
					final long playlistAgeMillisecs = now - loader.timestamp;
					if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else {
						playlist = loader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException ex) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns null when the playlist is null; otherwise it copies the playlist's metadata onto a
	 * new expander and builds from the four resource arrays.
	 */
	private Playlist mergePlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist mergedPlaylist = null;
		if (playlist != null) {
			Resources resources = getResources();
			if (resources != null) {
				// Stored in the field so a cancel from the main thread can reach it.
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				if (expander != null) {
					final String[] filenameArray = resources.getStringArray(filesResId);
					final String[] titleArray = resources.getStringArray(titlesResId);
					final String[] descriptionArray = resources.getStringArray(descriptionsResId);
					final String[] trackTypeArray = resources.getStringArray(trackTypesResId);
					expander.description = playlist.description;
					expander.version = playlist.version;
					expander.author = playlist.author;
					expander.title = playlist.title;
					mergedPlaylist = expander.expand(filenameArray, titleArray, descriptionArray, trackTypeArray).build();
				}
			}
		}
		return mergedPlaylist;
	}

	/**
	 * The playlist and filename are checked before SAVED is set; any failure ends in ERROR_SAVING
	 * plus an error broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so readStatus called elsewhere sees the new value as soon
		// as this returns.
		SharedPreferences preferences = this.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(SHARED_PREFERENCES_KEY_STATUS, newStatus.name());
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing was stored yet; otherwise valueOf maps back the name that
	 * setStatus wrote.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(SHARED_PREFERENCES_KEY_STATUS)) {
				String storedStatus = preferences.getString(SHARED_PREFERENCES_KEY_STATUS, readStatus.name());
				readStatus = PlaylistStatus.valueOf(storedStatus);
			}
		}
		return readStatus;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Lets other code supply the playlist that later expand and save requests use.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * These helpers read the stored status, not the field, so any ContextWrapper can use them
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus readStatus = readStatus(contextWrapper);
		return (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus readStatus = readStatus(contextWrapper);
		return (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING);
	}

	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// loadedPlaylist is set before sending, so receivers calling getLoadedPlaylist see the
			// new playlist.
			loadedPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent brodcastIntent = new Intent();
		brodcastIntent.setAction(BROADCAST_ERROR);
		brodcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers the cause, for example CANCELLED_LOADING or
		// ERROR_SAVING; the filename and id are added only when not null.
		brodcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			brodcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			brodcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(brodcastIntent);
	}

	/**
	 * Builds an explicit load intent for this class.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio352141_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
