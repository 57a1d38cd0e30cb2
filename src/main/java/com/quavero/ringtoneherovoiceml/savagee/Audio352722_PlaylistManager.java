/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * named file through a Playlist.PlaylistLoader. EXPAND builds a larger playlist from the loaded
 * one plus four resource string arrays. SAVE writes the loaded playlist to a file. Each step
 * records its progress in the volatile status field and mirrors it into private SharedPreferences
 * under the key STATUS, so the static readStatus helpers can answer without a service instance.
 * Results go out as local broadcasts, and the current playlist lives in a static field that
 * outlives the service; CANCEL takes effect in onStartCommand as it arrives.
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

public class Audio352722_PlaylistManager extends IntentService {

    /**
     * Written by the worker thread and read in onDestroy on the main thread, hence volatile;
     * setStatus keeps it in step with the stored copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /**
     * Set to true by a CANCEL intent on the main thread while the worker may be busy, and never
     * set back, so it holds for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Keep the most recent loader and expander so onStartCommand and onDestroy can cancel them
     * from the main thread while the worker is still using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it survives across service instances; LOAD and EXPAND replace it, and SAVE writes
     * whatever it holds.
     */
    private static Playlist loadedPlaylist = null;

    private static final String ACTION_PREFIX = "com.quavero.ringtoneherovoiceml.savagee.Audio352722.PlaylistManager.";
    private static final String PREFS_NAME = "com.quavero.ringtoneherovoiceml.savagee.Audio352722.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.";

    private static final String ACTION_LOAD    = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND  = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE    = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL  = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_NOT_LOADED    = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_LOADED        = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_EXPANDED      = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED         = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR         = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Receivers read the filename, playlist id and status name from broadcasts under these keys.
     */
    private static final String EXTRA_STATUS                    = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME                  = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS         = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID              = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID             = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID       = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID        = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING      = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID               = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // package-private
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent for this service; a max age of 0 turns off the staleness check in
        // loadPlaylist, whereas an intent without the extra gets the one-day default in
        // onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio352722_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null unless the file was read; the reason is left in status (STALE, NOT_FOUND or
     * ERROR_LOADING), and stays LOADING if the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before load runs, so a CANCEL arriving on the main thread can flip
        // its state mid-read.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Sampled before the read, so the age is measured against the moment loading
                // began.
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // Example: max age 86,400,000, start 100,000,000 and timestamp 10,000,000 give
                    // an age of 90,000,000, which is over the limit, so the status is STALE and
                    // null is returned. A timestamp later than the start gives a negative age,
                    // which also counts as stale, and a max age of 0 or less accepts any age.
                    long fileAge = (startTime - loader.timestamp);
                    if ((maxAgeMillisecs > 0) && ((fileAge < 0) || (fileAge > maxAgeMillisecs)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service hears of the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted copy, so it works from any context whether or not the service is
     * running, and gives UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((settings != null) && (settings.contains("STATUS")))
        {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets package code install a playlist for a later SAVE or EXPAND without a LOAD.
     */
    static void setLoadedPlaylist(Playlist newLoadedPlaylist) {
        loadedPlaylist = newLoadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist (nothing loaded), or a null or empty filename, skips straight to
        // ERROR_SAVING below.
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist so the loader can write it; onDestroy leaves this loader running
            // while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                    // Returning here means the error path below runs only on bad input or an
                    // IOException.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first, then commit() writes synchronously, so a readStatus call made after
     * this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name travels with every error so receivers can tell which stage failed;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    // package-private
    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the stored status, not the field, so after the service stops they
        // report the last status it stored.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public Audio352722_PlaylistManager() {
        super("Audio352722_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, so every sendBroadcast call below has a broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop unfinished work, unless a save is in progress
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
        {
            // Assigning the state directly is how a loader is cancelled here; during SAVING the
            // loader is the writer and is left to finish.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            // The expander is cancelled whatever the status.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename is checked, so a bad filename still moves
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, and applies only
                // when the extra is absent.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * (60 * (60 * 1000))));
                if ((filename != null) && (!"".equals(filename)))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel flag on the service, the loader or a leftover expander from an
                    // earlier EXPAND turns the result into CANCELLED_LOADING and overrides
                    // whatever status loadPlaylist left.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent bcast = new Intent();
                                bcast.setAction(BROADCAST_LOADED);
                                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is set before the broadcast is sent, so a
                                // receiver calling getLoadedPlaylist finds the new playlist.
                                loadedPlaylist = playlist;
                                bcast.putExtra(EXTRA_FILENAME, filename);
                                bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(bcast);
                            }
                        }
                        else
                        {
                            // Without a cancel, a null playlist means STALE, NOT_FOUND or
                            // ERROR_LOADING, and the status extra tells receivers which one.
                            Intent bcast = new Intent();
                            bcast.setAction(BROADCAST_NOT_LOADED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            bcast.putExtra(EXTRA_STATUS, status.name());
                            bcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(bcast);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Copied once into a local, so later writes to the static field cannot swap the
                // template mid-expansion.
                Playlist currentPlaylist = loadedPlaylist;
                if (currentPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept for the error broadcasts sent after expansion.
                String templatePlaylistId = currentPlaylist.id;

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving also needs a non-empty filename; a null filename passes this test and is
                // then refused by savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(expandedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A CANCEL already received by this instance stops the work before any resources
                // are read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if ((currentPlaylist != null))
                {
                    Resources res = getResources();
                    if ((res != null))
                    {
                        // The expander takes the template's id and name and copies its title,
                        // author, description and version before expand adds entries from the four
                        // arrays.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null)
                        {
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.title = currentPlaylist.title;
                            expander.author = currentPlaylist.author;
                            expander.description = currentPlaylist.description;
                            expander.version = currentPlaylist.version;

                            expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked before the result, so an expander cancelled mid-run
                // reports CANCELLED_EXPANDING even if it produced a playlist.
                if ((expander != null) && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, templatePlaylistId);
                }
                else if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service is told first, then the static playlist is replaced, so a
                    // following SAVE writes the expanded version.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null)
                    {
                        Intent bcast = new Intent();
                        bcast.setAction(BROADCAST_EXPANDED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        bcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(bcast);
                    }
                    if (saveAfterExpanding)
                    {
                        // Runs on the same worker thread, so the EXPANDED broadcast always goes
                        // out before SAVED or the save error.
                        savePlaylist(expandedPlaylist, expandedFilename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, templatePlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // SAVE writes whatever the static field holds, whether LOAD, EXPAND or
                // setLoadedPlaylist put it there.
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // nothing to do here; see onStartCommand(), below
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, before it is queued, so it can reach a
        // job already running on the worker. stopSelf() then leads to onDestroy, which cancels the
        // same objects again. The CANCEL intent itself still passes to the superclass and reaches
        // onHandleIntent.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
