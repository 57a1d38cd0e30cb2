/*
 * Runs playlist loading, expansion and saving as queued background work, one intent at a time, and
 * reports each outcome as a local broadcast. Each step writes its progress to a status value that
 * is held in a field and also committed to shared preferences, so other components can query it
 * through the static helpers. A load or an expansion stores its result in the static current
 * playlist, which later expand and save requests read, so a load must succeed before expand or
 * save has anything to work on. A cancel request is caught in onStartCommand on the calling
 * thread, marks the loader and expander as cancelled and stops the service.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.quavero.ringtoneherovoiceml.savagee.Playlist.PlaylistExpander;
import com.quavero.ringtoneherovoiceml.savagee.Playlist.PlaylistLoader;
import com.quavero.ringtoneherovoiceml.savagee.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio352729_PlaylistManager extends IntentService {
	/**
	 * Serves both as the name of the shared-preferences file holding the status and as the prefix
	 * of every broadcast and action string.
	 */
	private static final String PLAYLIST_MANAGER = "com.quavero.ringtoneherovoiceml.savagee.Audio352729.PlaylistManager";

	// Extras use a prefix without the "Audio352729" segment
	private static final String PLAYLISTMANAGER_EXTRA = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.";
	
	public static final String PLAYLISTMANAGER_EXTRA_FILES_RES_ID = PLAYLISTMANAGER_EXTRA + "FILES_RES_ID";
	public static final String PLAYLISTMANAGER_EXTRA_TITLES_RES_ID = PLAYLISTMANAGER_EXTRA + "TITLES_RES_ID";
	public static final String PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID = PLAYLISTMANAGER_EXTRA + "DESCRIPTIONS_RES_ID";
	public static final String PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID = PLAYLISTMANAGER_EXTRA + "TRACK_TYPES_RES_ID";
	public static final String PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING = PLAYLISTMANAGER_EXTRA + "SAVE_AFTER_EXPANDING";
	public static final String PLAYLISTMANAGER_EXTRA_FILENAME = PLAYLISTMANAGER_EXTRA + "FILENAME";
	public static final String PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS = PLAYLISTMANAGER_EXTRA + "MAX_AGE_MILLISECS";
	public static final String PLAYLISTMANAGER_EXTRA_PLAYLIST_ID = PLAYLISTMANAGER_EXTRA + "PLAYLIST_ID";
	public static final String PLAYLISTMANAGER_EXTRA_STATUS = PLAYLISTMANAGER_EXTRA + "STATUS";

	/**
	 * Key under which setStatus stores the status constant's name and readStatus reads it back.
	 */
	public static final String PLAYLISTMANAGER_XP_STATUS = "STATUS";

	public static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_SAVED";
	public static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_LOADED";
	static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLISTMANAGER_BROADCAST_ERROR = PLAYLIST_MANAGER + ".broadcast.ERROR";
	static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_NOT_LOADED";

	// Available actions to be processed
	private static final String PLAYLISTMANAGER_ACTION = PLAYLIST_MANAGER + ".action.";
	static final String PLAYLISTMANAGER_ACTION_LOAD = PLAYLISTMANAGER_ACTION + "LOAD";
	static final String PLAYLISTMANAGER_ACTION_SAVE = PLAYLISTMANAGER_ACTION + "SAVE";
	private static final String PLAYLISTMANAGER_ACTION_EXPAND = PLAYLISTMANAGER_ACTION + "EXPAND";
	private static final String PLAYLISTMANAGER_ACTION_CANCEL = PLAYLISTMANAGER_ACTION + "CANCEL";

	/**
	 * Static, so it outlives one service instance; set after a successful load or expansion and
	 * read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent; checked after a load finishes and before an expansion starts.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, because that test needs a
	 * positive limit, so a saved file is built however old it is.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio352729_PlaylistManager.PLAYLISTMANAGER_ACTION_LOAD, null, context, Audio352729_PlaylistManager.class);
		intent.putExtra(Audio352729_PlaylistManager.PLAYLISTMANAGER_EXTRA_FILENAME, filename);
		intent.putExtra(Audio352729_PlaylistManager.PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; stored values come from setStatus via
	 * name(), so valueOf maps them back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLISTMANAGER_XP_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLISTMANAGER_XP_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;		
	}

	public static String getPrefix() {
		return PLAYLIST_MANAGER + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio352729_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null on failure, cancellation, staleness or a missing file, leaving the reason in
	 * status for the caller to broadcast.
	 */
	private Playlist loadPlaylist(String filename, long ifStaleOlderThanMillisecs) {
		Playlist playlist = null;
		this.loader = new PlaylistLoader();

		if (this.loader != null) {
			long now;
			try {
				now = System.currentTimeMillis();
				this.loader.load(this, filename);
				// Loading ends here with null when the loader failed or was cancelled; the status
				// says which.
				if (this.loader.isFailed() || this.loader.isCancelled()) {
					this.setStatus(this.loader.isFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.CANCELLED_LOADING);
					return playlist;
				}
				// now is taken before load runs, so the age is measured from the start of loading;
				// for example, a limit of 86400000 and a timestamp two days old give 172800000,
				// which is over the limit, so the result is STALE and no playlist is built.
				long loadingTimeInMillisecs = now - this.loader.timestamp;
				// A negative age, meaning a timestamp later than now, is also treated as stale.
				if (ifStaleOlderThanMillisecs > 0L && (loadingTimeInMillisecs < 0L || loadingTimeInMillisecs > ifStaleOlderThanMillisecs)) {
					this.setStatus(PlaylistStatus.STALE);
				} else {
					playlist = this.loader.buildPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					// The audio service gets the playlist before onHandleIntent makes it current
					// and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one, since FileNotFoundException is
				// a subclass and Java rejects the unreachable handler otherwise.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING; on success the
	 * SAVED broadcast carries the filename.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new PlaylistLoader(playlistToSave);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus st = readStatus(ctx);
		return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus st = readStatus(ctx);
		return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
	}

	/**
	 * commit writes synchronously, so a readStatus call in another component sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLISTMANAGER_XP_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is read from the field, so callers set the failure status first; receivers
	 * tell the kinds of error apart by it.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLISTMANAGER_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLISTMANAGER_EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	public Audio352729_PlaylistManager() {
		super("Audio352729_PlaylistManager");
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService calls onCreate before any intent is handled, so every broadcast path has a
		// manager ready.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader still pending or running is marked cancelled, except while saving.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = LoadState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PLAYLISTMANAGER_ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms, one day; newLoadIntent passes 0
				// instead.
				long ifStaleOlderThanMillisecs = intent.getLongExtra(PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					Playlist playlist = this.loadPlaylist(filename, ifStaleOlderThanMillisecs);
					// Any cancellation seen after the load drops the result, even a playlist that
					// was built.
					if ((this.cancelled) || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
						// Reaching here with null means STALE, NOT_FOUND or ERROR_LOADING, since a
						// loader cancellation was caught above; the NOT_LOADED broadcast carries
						// that status.
						if (playlist != null) {
							if (playlist != null) {
								Intent intentToBroadcast = new Intent();
								intentToBroadcast.setAction(Audio352729_PlaylistManager.PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED);
								intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Made current before the broadcast, so a receiver calling
								// getCurrentPlaylist gets this playlist.
								setCurrentPlaylist(playlist);
								intentToBroadcast.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
								intentToBroadcast.putExtra(Audio352729_PlaylistManager.PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcastManager.sendBroadcast(intentToBroadcast);
							}
						} else {
							Intent intentToBroadcast = new Intent();
							intentToBroadcast.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
							intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							intentToBroadcast.putExtra(PLAYLISTMANAGER_EXTRA_STATUS, status.name());
							intentToBroadcast.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
							this.broadcastManager.sendBroadcast(intentToBroadcast);
						}
					}
				}
			} else if (PLAYLISTMANAGER_ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the playlist left by an earlier load or expansion; with
				// none, the request ends with ERROR_EXPANDING.
				final Playlist loadedPlaylist = currentPlaylist;
				String loadedPlaylistId = null;
				if (loadedPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				} else {
					loadedPlaylistId = loadedPlaylist.id;
					final int filesResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
					// Saving needs the extra set to true and a filename that is not empty; a null
					// filename passes this test, and savePlaylist then fails it with ERROR_SAVING.
					final boolean save = "".equals(filename) == false && intent.getBooleanExtra(PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING, false) == true;
					Playlist playlist = null;
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							this.expander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (this.expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Header fields are copied so the expanded playlist keeps the
								// loaded playlist's title, author, description and version.
								this.expander.title = loadedPlaylist.title;
								this.expander.author = loadedPlaylist.author;
								this.expander.description = loadedPlaylist.description;
								this.expander.version = loadedPlaylist.version;

								// The four resource arrays are passed in a fixed order as files,
								// titles, descriptions and track types.
								playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during expand is checked before the result, so a
					// cancelled expansion is never made current.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, loadedPlaylistId);
					} else if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// The service is given the expanded playlist, which becomes current in
						// the next lines.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent intentToBroadcast = new Intent();
							intentToBroadcast.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED);
							intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							intentToBroadcast.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(intentToBroadcast);
						}
						// The save runs after the EXPANDED broadcast, so status moves EXPANDED,
						// SAVING, SAVED, and receivers get the expansion before the SAVED
						// broadcast.
						if (save == true) {
							this.savePlaylist(playlist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, loadedPlaylistId);
					}
				}
			} else if (PLAYLISTMANAGER_ACTION_SAVE.equals(action)) {
				// Saves whichever playlist is current at this moment; savePlaylist sets SAVING
				// again itself.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME));
			} else if (PLAYLISTMANAGER_ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService hands intents one at a time to a single worker thread, so a queued cancel
		// would wait behind the work it should stop; handling it here on the main thread reaches
		// the running loader or expander at once. The intent is still passed on afterwards, and
		// onHandleIntent ignores it.
		if (intent != null && PLAYLISTMANAGER_ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (null != this.loader) {
			    this.loader.state = LoadState.CANCELLED;
			}
			if (null != this.expander) {
			    this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
