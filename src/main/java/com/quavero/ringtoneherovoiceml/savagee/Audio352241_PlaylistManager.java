/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches each action to
 * loadPlaylist, to the inline expand path or to savePlaylist, and each path ends in a broadcast
 * helper; a cancel intent is handled earlier, in onStartCommand. Progress is kept in three places:
 * the volatile status field, a copy persisted to SharedPreferences that the static is* helpers
 * read, and the static currentPlaylist. A load or expand sets currentPlaylist, and an expand or
 * save reads it. An expand therefore needs a prior load, expand or setCurrentPlaylist call.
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

public class Audio352241_PlaylistManager extends IntentService {
    /**
     * Shared by the action and broadcast names; receivers can build their intent filters from
     * getActionPrefix.
     */
    private static final String PREFIX = "com.quavero.ringtoneherovoiceml.savagee.Audio352241.PlaylistManager.";
    /**
     * These fields are volatile because onStartCommand and onDestroy read or change them on the
     * main thread while onHandleIntent works on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent in onStartCommand and checked by the load and expand paths.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run;
     * LocalBroadcastManager delivers only within this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return PREFIX;
    }

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Maximum allowed age of the playlist file in milliseconds; 0 or less turns the age check off
     * in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String SHARED_PREFERENCES_NAME = "com.quavero.ringtoneherovoiceml.savagee.Audio352241.PlaylistManager";

    private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";

    /**
     * Static, so the playlist from one request is still there for later requests and for other
     * classes in the process; load and expand replace it, expand and save read it.
     */
    private static Playlist currentPlaylist;

    public Audio352241_PlaylistManager() {
        super(Audio352241_PlaylistManager.class.getSimpleName());
        status = PlaylistStatus.UNKNOWN;
    }

    // Callable from other code in the same process
    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        // A max age of 0 disables the staleness check, so a file of any age is accepted; without
        // this extra the handler would default to one day.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio352241_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Callable from other code in the same process
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    // Callable from other code in the same process
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the status persisted by setStatus, so it reflects the latest request of any instance;
     * returns UNKNOWN when nothing has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(SHARED_PREFERENCES_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Check if playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Check if the playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // Abort loading
        if (this.status != PlaylistStatus.SAVING
                && this.loader != null
                && ( this.loader.isRunning() || this.loader.isPending() ))
        {
            // The SAVING test above exists because savePlaylist stores its writer in this same
            // loader field; the test keeps a save from being marked cancelled.
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Abort expanding
        if (this.expander != null
                && (this.expander.isRunning() || this.expander.isPending()))
        {
            this.expander.cancel();
        }

        super.onDestroy();

    }

    // The system calls this to perform work for each Intent that is sent it. This method
    // runs on a background thread.
    @Override
    protected void onHandleIntent(Intent intent)
    {

        // The intent may be null, and then there is nothing to do.
        if (intent == null)
        {
            return;
        }

        final String action = intent.getAction();


        if (ACTION_LOAD.equals(action))
        {

            // Persisted before any work, so isLoadingOrExpanding reports true while the load runs.
            setStatus(PlaylistStatus.LOADING);

            // Read the intent arguments
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent, the file may be at most 86400000 ms (one day) old;
            // createLoadIntent passes 0 instead.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename == null || "".equals(filename)) {

                // No file to load from
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;

            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);


            // Cancellation is checked before the result, so a playlist built just before a cancel
            // arrived is discarded and not broadcast.
            if (this.cancelled ||
                    (this.loader != null && this.loader.isCancelled()) ||
                    (this.expander != null && this.expander.isCancelled())) {

                // Playlist is cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);


            } else if (playlist != null) {

                // Broadcast
                broadcastSuccessfulLoad(filename, playlist);


            } else {

                // Error loading playlist
                Intent broadcastIntent = new Intent();
                // loadPlaylist returned null without a cancel, so status already holds the reason
                // (for example STALE, NOT_FOUND or ERROR_LOADING), and it is sent in EXTRA_STATUS.
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcastIntent);

            }

        } else if (ACTION_EXPAND.equals(action)) {

            // Persisted first, so isExpanding and the other helpers report the expand while it
            // runs.
            setStatus(PlaylistStatus.EXPANDING);

            String playlistId = null;
            String savePlaylistFilename = null;
            boolean savePlaylist = false;


            Playlist playlist = null;
            // Expansion starts from the playlist left by the last load or expand, or by
            // setCurrentPlaylist; without one it fails at once with ERROR_EXPANDING.
            Playlist relatedPlaylist = currentPlaylist;

            if (relatedPlaylist == null) {

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;

            } else {

                // Read the intent arguments
                playlistId = relatedPlaylist.id;
                // A missing resource id extra yields 0, which names no resource, so callers must
                // supply all four string array ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving follows only the boolean extra and is turned off when the filename is
                // empty; a null filename still passes here, and savePlaylist later rejects it with
                // ERROR_SAVING.
                savePlaylist = ("".equals(savePlaylistFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));


                // A cancel that arrived before this point stops the expand before any resources
                // are read.
                if (this.cancelled) {

                    // Playlist is cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, relatedPlaylist.id);
                    return;

                } else if (relatedPlaylist != null) {

                    final Resources resources = getResources();

                    if (resources != null) {

                        // Stored in the field so that onStartCommand and onDestroy can cancel it
                        // while expand runs.
                        this.expander = new Playlist.PlaylistExpander(relatedPlaylist.id, relatedPlaylist.name);

                        if (this.expander != null) {

                            final String[] trackLocations = resources.getStringArray(filesResId);
                            final String[] trackTitles = resources.getStringArray(titlesResId);
                            final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copy the related playlist's properties
                            this.expander.title = relatedPlaylist.title;
                            this.expander.author = relatedPlaylist.author;
                            this.expander.description = relatedPlaylist.description;
                            this.expander.version = relatedPlaylist.version;

                            // Do the actual expanding
                            playlist = this.expander.expand(trackLocations,
                                    trackTitles,
                                    trackDescriptions,
                                    trackTypes)
                                    .build();

                        }

                    }

                }

            }


            // An expand cancelled midway is reported as CANCELLED_EXPANDING even if expand
            // returned a playlist.
            if (this.expander != null && this.expander.isCancelled()) {

                // Playlist is cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);

            } else if (playlist != null) {

                // Remember that we have expanded this playlist
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before the broadcast, and broadcastSuccessfulExpand also
                // replaces currentPlaylist, so receivers see the expanded playlist.
                AudioService.onPlaylistExpanded(playlist);

                // Broadcast
                broadcastSuccessfulExpand(playlist);

                // Finally save?
                if (savePlaylist) {
                    // The save runs within the same request, after the EXPANDED broadcast, and
                    // moves the status on to SAVING and then to SAVED or ERROR_SAVING.
                    savePlaylist(playlist, savePlaylistFilename);
                }

            } else {

                // Reached when resources were unavailable or expand produced no playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }


        } else if (ACTION_SAVE.equals(action)) {

            setStatus(PlaylistStatus.SAVING);

            // Read the intent arguments
            Playlist playlist = currentPlaylist;
            // Saves whatever playlist the last load or expand left; a null one ends in
            // ERROR_SAVING.
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);


        } else if (ACTION_CANCEL.equals(action)) {

            // No need to do anything special for cancel

        }

    }

    /**
     * Handles cancel requests as soon as they arrive, before queued work is handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread ahead of the queue, so the volatile flags reach a
                // request already running on the worker thread.
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // The cancel intent is still passed to super below, which queues it, and
                // onHandleIntent ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        // Each load gets a new loader, stored in the field so a cancel from the main thread can
        // reach it.
        this.loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (this.loader != null) {

            try {

                // Remember when loading started
                long loadStart = System.currentTimeMillis();

                this.loader.load(this, filename);

                if (!this.loader.isCancelled() && !this.loader.isFailed()) {

                    // Check the file age against the maximum age
                    final long mtime = this.loader.timestamp;
                    // Age is measured from the moment loading began. Example: loadStart 10,000,000
                    // and timestamp 6,400,000 give 3,600,000 ms, which the one-day default
                    // accepts; a timestamp after loadStart gives a negative age and counts as
                    // STALE whenever the check is on.
                    final long modifiedMillis = loadStart - mtime;

                    if (maxAgeMillisecs <= 0 ||
                            ( (modifiedMillis >= 0) && (modifiedMillis <= maxAgeMillisecs) ) ) {

                        // Actually load the Playlist
                        playlist = this.loader.buildPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified before onHandleIntent broadcasts the load and
                        // makes this playlist current.
                        AudioService.onPlaylistLoaded(playlist);

                    } else {

                        setStatus(PlaylistStatus.STALE);
                    }

                } else if (this.loader.isFailed()) {

                    // A cancelled loader sets no status here; onHandleIntent detects the cancel
                    // and records CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                }

            } catch (FileNotFoundException e) {

                // A missing file gets its own status, so NOT_LOADED receivers can tell it from
                // other read errors through EXTRA_STATUS.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);

            }

        }

        return playlist;
    }

    /**
     * Writes through a new loader that wraps the playlist and ends in SAVED with a PLAYLIST_SAVED
     * broadcast or in ERROR_SAVING with an error broadcast; a null playlist or a null or empty
     * filename fails without writing anything.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {

        if ((playlist != null)
                && (filename != null)
                && !"".equals(filename))
        {

            setStatus(PlaylistStatus.SAVING);

            // This loader replaces the field, which is why onDestroy does not cancel it while the
            // status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);

            if (this.loader == null) {
                return;
            }

            // Actually save the Playlist
            try {

                this.loader.save(this, filename);

                // Remember that we have saved this playlist
                setStatus(PlaylistStatus.SAVED);

                // Broadcast success
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcastIntent);

            } catch (IOException e) {

                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);

            }

        } else {

            // Unable to save
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and persists its name with commit, which writes synchronously, so a
     * readStatus called after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(SHARED_PREFERENCES_KEY_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastSuccessfulLoad(String filename, Playlist playlist)
    {
        if (playlist != null) {

            // Broadcast success
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before sending, so a receiver that calls getCurrentPlaylist gets this playlist;
            // the broadcast itself carries only the filename and id.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(broadcastIntent);

        }
    }

    private void broadcastSuccessfulExpand(Playlist playlist)
    {
        if (playlist != null) {

            // Broadcast success
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Same ordering as after a load: receivers of the expanded broadcast find the new
            // playlist through getCurrentPlaylist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(broadcastIntent);

        }
    }

    /**
     * One error action serves every failure, and receivers tell failures apart by EXTRA_STATUS,
     * which is taken from the status field, so setStatus must run first, as each caller does.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Broadcast the current error status
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

}
