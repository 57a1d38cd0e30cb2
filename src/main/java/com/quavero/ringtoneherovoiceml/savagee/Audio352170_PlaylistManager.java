/*
 * Runs playlist load, save and expand requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. The intent's action picks the branch in
 * onHandleIntent: loads read a file through a PlaylistLoader and check its age; expands build a
 * fuller playlist from the static current playlist plus four string-array resources through a
 * PlaylistExpander; saves write the current or just-expanded playlist back through a loader. Every
 * step goes through setStatus, which keeps the status in memory and in SharedPreferences so the
 * static is...() helpers can read it from other components. A CANCEL intent is caught in
 * onStartCommand so it can reach work already running, and a successful load or expand sets the
 * current playlist that later SAVE and EXPAND requests use.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio352170_PlaylistManager extends IntentService {
   /**
    * Prefix shared by the four action strings and exposed through getActionPrefix; the extras and
    * broadcast names below use their own fixed strings, so senders and receivers must match those
    * exactly.
    */
   private static final String ACTION_PREFIX = "com.example.ringtoneherovoiceml.savagee.Audio352170.PlaylistManager.";

   private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME =
            "com.example.ringtoneherovoiceml.savagee.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.example.ringtoneherovoiceml.savagee.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.example.ringtoneherovoiceml.savagee.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.example.ringtoneherovoiceml.savagee.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.example.ringtoneherovoiceml.savagee.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.example.ringtoneherovoiceml.savagee.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.example.ringtoneherovoiceml.savagee.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.example.ringtoneherovoiceml.savagee.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.example.ringtoneherovoiceml.savagee.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * SharedPreferences file and key under which setStatus persists the status name.
	 */
	private static final String PREFS_PLAYLIST_MANAGER =
            "com.example.ringtoneherovoiceml.savagee.Audio352170.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

	/**
	 * Actions of the local broadcasts; each broadcast also carries CATEGORY_DEFAULT, so a
	 * receiver's filter must list that category to match.
	 */
	private static final String BROADCAST_LOADED =
			"com.example.ringtoneherovoiceml.savagee.Audio352170.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED =
			"com.example.ringtoneherovoiceml.savagee.Audio352170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_SAVED =
			"com.example.ringtoneherovoiceml.savagee.Audio352170.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_EXPANDED =
			"com.example.ringtoneherovoiceml.savagee.Audio352170.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR =
			"com.example.ringtoneherovoiceml.savagee.Audio352170.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Playlist last announced by a LOADED or EXPANDED broadcast; static so it outlives each
	 * service instance, and the source for SAVE and EXPAND.
	 */
	private static Playlist currentPlaylist;
	
    private LocalBroadcastManager broadcastManager;

    /**
     * The volatile fields are written on the worker thread in onHandleIntent and read on the main
     * thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent and checked after a load and before an expand.
     */
    private volatile boolean cancelled;

    /**
     * Serves both loading and saving, since savePlaylist replaces it, so its state may belong to
     * either.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    public Audio352170_PlaylistManager() {
        super("Audio352170_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader holds the playlist being written, so it is left running; an
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while queued intents wait their turn on the
        // worker, so handling CANCEL here reaches a load or expand already in progress instead of
        // waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
	           if (loader != null) {
	               loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	           }
	           if (expander != null) {
	               expander.cancel();
	           }
	           stopSelf();
            }
        }
        // The CANCEL intent is still queued to the worker, where onHandleIntent takes no action
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default limit is 1000*60*60*24 = 86,400,000 ms, one day; createLoadIntent passes
                // 0, which accepts a file of any age.
                final long maxAgeMilliSecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // A null or empty filename skips the load and ends in ERROR_LOADING with an ERROR
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist =
                            loadPlaylist(filename, maxAgeMilliSecs);
                    // Any of the three cancel signals wins even when a playlist was built;
                    // AudioService has then already been told of the load, but the playlist does
                    // not become current and no LOADED broadcast is sent.
                    if (!cancelled
                            && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistPrepared(BROADCAST_LOADED, playlist, filename);
                        } else {
                            // The status carried here is the one loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
                            // loaded.
                            final Intent errBroadcast = new Intent();
                            errBroadcast.setAction(BROADCAST_NOT_LOADED);
                            errBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            errBroadcast.putExtra(EXTRA_STATUS, status.name());
                            errBroadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(errBroadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if none has been loaded or expanded yet,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist initialPlaylist = currentPlaylist;
                if (initialPlaylist != null) {
                    // Kept so the later cancel or error broadcasts name the playlist that was
                    // expanded.
                    final String expandedId = initialPlaylist.id;
                    Playlist playlist = null;
                    // All four ids must name existing string-array resources; a missing extra
                    // yields 0, which names no resource.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename keeps the extra's value,
                    // and savePlaylist then rejects it with ERROR_SAVING after the EXPANDED
                    // broadcast has gone out.
                    final boolean saveAfterExpanding =
                            "".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Only a cancel received before this point is seen here; one arriving during
                    // expand() is caught through expander.isCancelled() below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.id);
                        playlist = null;
                        return;
                    } else if (initialPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Header fields come from the current playlist so the expanded one
                                // keeps them; only the track lists come from the resources.
                                expander.description = initialPlaylist.description;
                                expander.version = initialPlaylist.version;
                                expander.author = initialPlaylist.author;
                                expander.title = initialPlaylist.title;
                                playlist = expander.expand(files, titles, descriptions, trackTypes)
                                		.build();
                            }
                        } 
                    }
                    // A cancelled expander discards its result even if build() returned a
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Notified with the expanded playlist, the one receivers of the
                            // broadcast get.
                            AudioService.onPlaylistExpanded(playlist);
                            // Also makes the expanded playlist the current one before receivers
                            // see the broadcast.
                            broadcastPlaylistPrepared(BROADCAST_EXPANDED, playlist, null);
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, expandedId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Returns null for a stale, missing, failed or cancelled file; the status set here tells
        // which, except on cancel, where it stays LOADING for the caller to replace.
        Playlist playlist = null;
        try {
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                // Time is taken before load() so a slow read does not count against the file's
                // age.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: timestamp 1,000 and currentTime 5,000 give 4,000 ms, fresh under
                    // the one-day default but stale with a limit of 3,000; a timestamp later than
                    // now gives a negative difference, stale unless the limit is 0 or less.
                    final long diffMilliSecs = currentTime - loader.timestamp;
                    if (maxAgeMilliSecs <= 0 || (diffMilliSecs >= 0
                            && diffMilliSecs <= maxAgeMilliSecs)) {
                        playlist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException fnfe) {
            // Caught before its parent IOException so a missing file is told apart as NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) { 
        	ioe.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        // A null playlist, null filename or empty filename all end in ERROR_SAVING with an ERROR
        // broadcast.
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field while status is SAVING lets onDestroy recognise the save and
            // leave this loader running.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException ioe) { 
                	ioe.printStackTrace();
                	setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory status read by the broadcasts and persists its name with commit(),
     * which writes synchronously, so the static helpers see the new value once this returns.
     */
    private void setStatus(PlaylistStatus statusToSet) {
        status = statusToSet;
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, statusToSet.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries whatever status was set last, so callers must call setStatus first; filename and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistPrepared(String action, Playlist playlist,
            String filename) {
        // A null playlist sends nothing and leaves the current playlist as it was.
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(action);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending; LocalBroadcastManager delivers later on the main thread, so
            // receivers calling getCurrentPlaylist get this playlist.
            setCurrentPlaylist(playlist);
            if (filename != null) {
                broadcast.putExtra(EXTRA_FILENAME, filename);
            }
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static Intent createLoadIntent(Context requestingContext, String filename) {
        Intent intentToReturn = new Intent(ACTION_LOAD, null, requestingContext,
                Audio352170_PlaylistManager.class);
        intentToReturn.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylist, so any saved file is accepted.
        intentToReturn.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intentToReturn;
    }

    static void setCurrentPlaylist(Playlist currentPlaylistToSet) {
        currentPlaylist = currentPlaylistToSet;
    }

    /**
     * Reads the name persisted by setStatus, UNKNOWN when nothing is stored; valueOf throws
     * IllegalArgumentException for a name that matches no constant.
     */
    static PlaylistStatus getSavedStatus(ContextWrapper cp) {
        PlaylistStatus statusToRetrieve = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cp.getSharedPreferences(PREFS_PLAYLIST_MANAGER,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            final String statusName = prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            statusToRetrieve = PlaylistStatus.valueOf(statusName);
        }
        return statusToRetrieve;
    }

    /**
     * These helpers read the persisted value, not the service's field, so they need only a context
     * and no running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cp) {
        final PlaylistStatus savedStatus = getSavedStatus(cp);
        return (savedStatus == PlaylistStatus.LOADING
                || savedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cp) {
        final PlaylistStatus savedStatus = getSavedStatus(cp);
        return (savedStatus == PlaylistStatus.SAVING
                || savedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cp) {
        final PlaylistStatus savedStatus = getSavedStatus(cp);
        return (savedStatus == PlaylistStatus.EXPANDING);
    }
}
