/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread. Each phase writes its status to a SharedPreferences file, so the static helpers can
 * answer status queries without a service instance. Each outcome is sent as a local broadcast
 * whose action is ACTION_PREFIX plus a broadcast suffix. The loaded or expanded playlist is kept
 * in a static field that outlives the service. An expand needs an earlier load to have filled that
 * field, and it can save the result afterwards. Cancel intents are caught in onStartCommand on the
 * main thread, before they join the queue.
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

public class Audio352226_PlaylistManager extends IntentService
{
    /**
     * Broadcast actions also begin with this prefix, so a receiver must match ACTION_PREFIX plus a
     * BROADCAST_ suffix; getActionPrefix exposes it for that.
     */
    private static final String ACTION_PREFIX = "com.quavero.ringtoneherovoiceml.savagee.Audio352226.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These are only suffixes; every broadcast sent here uses ACTION_PREFIX followed by one of
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status is kept in this preferences file under PREFS_KEY_STATUS, so readStatus can work
     * from any ContextWrapper after the service has stopped.
     */
    private static final String PREFS_FILE_PLAYLIST_MANAGER = "com.quavero.ringtoneherovoiceml.savagee.Audio352226.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * 86400000 ms is 24 hours; a load uses it only when the intent has no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;

    /**
     * This field is static because IntentService stops itself when its queue empties, and the
     * playlist must stay available to getCurrentPlaylist after that.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The in-memory copy of the last value written by updateStatus; broadcastError and the
     * not-loaded broadcast report it in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a cancel intent sets this flag, and nothing in this class clears it, so it stays true
     * for the rest of this service instance.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when maxAge
     * > 0, so a readable file is used whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(Audio352226_PlaylistManager.ACTION_LOAD, null, context, Audio352226_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist list)
    {
        currentPlaylist = list;
    }

    /**
     * These checks read the persisted status, not the instance field, so they work from any
     * component whether or not the service is running.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gives UNKNOWN when the key is missing. Enum.valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFS_FILE_PLAYLIST_MANAGER, MODE_PRIVATE);
        if((pref != null) && pref.contains(PREFS_KEY_STATUS))
        {
            status = PlaylistStatus.valueOf(pref.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public Audio352226_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(Audio352226_PlaylistManager.class.getSimpleName());
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel requests are handled here, before they are queued behind running work
        if(intent != null)
        {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action))
            {
                // The worker thread reads this flag after a load and before an expansion starts.
                cancelled = true;
                if(loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(expander != null)
                {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which again cancels any loader or expander that is
                // still pending or running.
                stopSelf();
            }
        }

        // The cancel intent is still handed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING, the loader is the one writing the file, so it is left
        // running; a loader used for reading is cancelled.
        if(status != PlaylistStatus.SAVING)
        {
            if((loader != null) && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                updateStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to 24 hours; createLoadIntent always passes 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
                if((null != playlistFileName) && !"".equals(playlistFileName))
                {
                    Playlist playlist = loadPlaylist(playlistFileName, maxAge);
                    // Cancellation wins over the result: even a playlist that loaded is dropped
                    // and reported as CANCELLED_LOADING.
                    if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                    else if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            Intent notifyIntent = new Intent();
                            notifyIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            notifyIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(notifyIntent);
                        }
                    }
                    else
                    {
                        // No playlist and no cancel: EXTRA_STATUS carries the status that
                        // loadPlaylist set, for example STALE, NOT_FOUND or ERROR_LOADING, so
                        // receivers can tell why.
                        Intent notifyIntent = new Intent();
                        notifyIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notifyIntent.putExtra(EXTRA_STATUS, status.name());
                        notifyIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                        broadcastManager.sendBroadcast(notifyIntent);
                    }
                }
                else
                {
                    // This branch handles a null or empty filename.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                updateStatus(PlaylistStatus.EXPANDING);
                String expandedPlaylistId = null;
                Playlist expandedPlaylist = null;
                // The local copy hides the static field, so the whole expansion works on one
                // snapshot; the write further down uses the qualified name to reach the field.
                Playlist currentPlaylist = Audio352226_PlaylistManager.currentPlaylist;
                if(currentPlaylist != null)
                {
                    expandedPlaylistId = currentPlaylist.id;
                    // Callers must supply all four array resource ids; with the default 0,
                    // Resources.getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this test, but
                    // savePlaylist rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived earlier stops the work here, before any expander is
                    // created.
                    if(cancelled)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if(currentPlaylist != null)
                    {
                        Resources res = getResources();
                        if(res != null)
                        {
                            // The expander is kept in the field so that a cancel intent or
                            // onDestroy can reach it while expand runs; its metadata is copied
                            // from the loaded playlist.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if(expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.title = currentPlaylist.title;
                                expander.author = currentPlaylist.author;
                                expander.description = currentPlaylist.description;
                                expander.version = currentPlaylist.version;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that comes during expand is only seen after it returns, and it wins
                    // over any playlist that expand built.
                    if(expander != null && expander.isCancelled())
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                    else if(expandedPlaylist != null)
                    {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // The audio service gets the expanded playlist, which is also stored here
                        // and broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if(expandedPlaylist != null)
                        {
                            Intent notifyIntent = new Intent();
                            notifyIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The stored playlist is replaced only after AudioService has been
                            // notified.
                            Audio352226_PlaylistManager.currentPlaylist = expandedPlaylist;
                            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(notifyIntent);
                        }
                        // Saving runs on the same worker thread, so the status goes from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                }
                else
                {
                    // No playlist has been loaded or set, so there is nothing to expand.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // No-op
            }
        }
    }

    /**
     * Returns early only after a successful save. A null playlist, a null or empty filename, or an
     * IOException all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if((playlist != null) && (filename != null) && !"".equals(filename))
        {
            updateStatus(PlaylistStatus.SAVING);
            // The loader is stored in the shared field; because the status is already SAVING,
            // onDestroy does not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent notifyIntent = new Intent();
                notifyIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED);
                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notifyIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notifyIntent);
                return;
            }
            catch (IOException e) { e.printStackTrace(); }
        }
        // Reached when the arguments are invalid or the save threw an IOException.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the data is
     * fresh. Example: maxAge 86400000 and a timestamp 25 hours old give age 90000000, more than
     * maxAge, so the status is STALE and null is returned. A timestamp in the future gives a
     * negative age and is also STALE.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAge)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // The time is taken before loading, so the time the load itself takes does not
                // count toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFileName);
                if(!loader.isCancelled() && !loader.isFailed())
                {
                    long age = now - loader.timestamp;
                    if((maxAge > 0) && ((age < 0) || (age > maxAge)))
                    {
                        updateStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.buildPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if(loader.isFailed())
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException fnfe)
            {
                // A missing file gets NOT_FOUND rather than ERROR_LOADING. This catch has to come
                // before the IOException one because FileNotFoundException is a subclass of it.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns already sees the
     * new value.
     */
    private void updateStatus(PlaylistStatus value)
    {
        status = value;
        SharedPreferences pref = getSharedPreferences(PREFS_FILE_PLAYLIST_MANAGER, MODE_PRIVATE);
        if(pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if(editor != null)
            {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The error broadcast always carries the current status; filename and playlist id are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(ACTION_PREFIX + BROADCAST_ERROR);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            notifyIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(notifyIntent);
    }

}
