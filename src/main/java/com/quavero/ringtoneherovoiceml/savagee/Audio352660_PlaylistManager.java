/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each outcome is reported through local broadcasts and through a status name kept in shared
 * preferences. A load reads a file through Playlist.PlaylistLoader, can reject it as stale, and
 * stores the result in the static currentPlaylist. An expand builds a new playlist from
 * currentPlaylist plus four string-array resources, replaces currentPlaylist with it and can chain
 * into a save. Each error broadcast follows a setStatus call, so it carries the latest status.
 * Cancel intents are caught in onStartCommand on the main thread, which flags the cancelled field,
 * the loader and the expander for the worker to check.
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

// Handles loading, saving and expanding playlists.

public class Audio352660_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus keeps it in step with the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static String ACTION_PREFIX = "com.quavero.ringtoneherovoiceml.savagee.Audio352660.PlaylistManager.";
    /**
     * Assigned in onCreate, so every broadcast sent from onHandleIntent goes to in-process
     * receivers only.
     */
    private LocalBroadcastManager broadcastManager;

    // Intent actions handled.
    private static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Intent broadcasts.
    static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Intent data.
    static String EXTRA_SAVE_AFTER_EXPANDING = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static String EXTRA_STATUS = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.STATUS";
    static String EXTRA_FILENAME = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.FILENAME";
    static String EXTRA_PLAYLIST_ID = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.PLAYLIST_ID";
    static String EXTRA_MAX_AGE_MILLISECS = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static String EXTRA_FILES_RES_ID = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.FILES_RES_ID";
    static String EXTRA_TITLES_RES_ID = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.TITLES_RES_ID";
    static String EXTRA_DESCRIPTIONS_RES_ID = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static String EXTRA_TRACK_TYPES_RES_ID = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Replaced by the worker for each load, save or expand, and cancelled from the main thread in
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent; the worker checks it after loading and before expanding.
     */
    private volatile boolean cancelled;

    // Playlist most recently loaded or expanded.
    private static Playlist currentPlaylist;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
     * used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio352660_PlaylistManager.ACTION_LOAD, null, context, Audio352660_PlaylistManager.class);
        intent.putExtra(Audio352660_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio352660_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio352660_PlaylistManager() {
        super("Audio352660_PlaylistManager");
    }

    /**
     * Returns null on cancel, loader error, stale file, missing file or I/O failure; status is set
     * to say which.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load runs, so the age is measured from when the load started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    result = null;
                    setStatus(loader.isFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.CANCELLED_LOADING);
                } else {
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age
                    // exceeds maxAge and the result is STALE; a timestamp in the future gives a
                    // negative age and is also STALE.
                    long age = now - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    } else {
                        // Status is FRESH before AudioService is told, and onHandleIntent
                        // broadcasts the loaded playlist only after this returns.
                        result = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                result = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                result = null;
            }
        }
        return result;
    }

    /**
     * Rejects a null playlist, a null filename or an empty filename with ERROR_SAVING and an error
     * broadcast; otherwise writes through a loader that wraps the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if (playlist == null || filename == null || "".equals(filename)) error = true;

        if (!error) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field so a cancel can reach it; onDestroy leaves it alone while
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    // Sent only after save returns without an IOException, with status already
                    // SAVED.
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    error = true;
                    e.printStackTrace();
                }
            }
        }

        // Covers both bad arguments and a failed write; the filename may be null here, in which
        // case broadcastError omits it.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Convenience method to set and save status in shared preferences so
    // that other components may monitor status.
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously, so a component calling readStatus straight after sees the
        // new value.
        SharedPreferences settings = getSharedPreferences("com.quavero.ringtoneherovoiceml.savagee.Audio352660.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    // Convenience method to read status stored in shared preferences.
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.quavero.ringtoneherovoiceml.savagee.Audio352660.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // The stored string must be a PlaylistStatus name, as setStatus writes it, for valueOf
            // to succeed; with no stored key the result stays UNKNOWN.
            result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Reads the status field, so callers set the status first; null filename or id extras are left
     * out of the intent.
     */
    private void broadcastError(String filename, String currentPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (currentPlaylistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Return true if the stored status is EXPANDING.
    static boolean isExpanding(ContextWrapper context) {
        // Reads shared preferences rather than a service instance, so any component can ask
        // without binding to the service.
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) result = true;
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) result = true;
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) result = true;
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, because every broadcast path uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading unless saving.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // The state is set directly; a loader that is saving is left running so an in-progress
            // write is not cut short.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Cancel expanding.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // Called by the system to handle queued intents.
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time, so load, expand and save never
        // overlap each other.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored as LOADING for the whole load, so isLoadingOrExpanding reports true until
                // an outcome status replaces it.
                setStatus(PlaylistStatus.LOADING);
                // getStringExtra returns null if name not set.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours, applied only when the intent carries no max-age extra.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel flagged during the load outranks any result, so even a loaded
                    // playlist is reported as CANCELLED_LOADING and not stored.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast, so a receiver calling
                            // getCurrentPlaylist gets this playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from whatever the last load or expand stored; with
                // nothing stored it fails at once.
                Playlist source = currentPlaylist;
                Playlist target = null;
                String sourcePlaylistId = null;
                if (source == null) {
                    target = null;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    sourcePlaylistId = source.id;
                    boolean error = false;
                    // Callers must supply the four string-array resource ids; the expander
                    // receives the arrays in this order.
                    int tracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A save is chained only when the filename is not empty; a null filename still
                    // reads the flag, and savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel before expansion starts is reported here alone.
                    if (cancelled) {
                        // Returns early, so no expander is built and no later reporting runs.
                        error = true;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else {
                        // If there is any issue with the source resources, check it off here.
                        if (source == null) error = true;

                        Resources resources = null;
                        if (!error) {
                            resources = getResources();
                            if (resources == null) error = true;
                        }

                        if (!error) {
                            // Takes the source's id and name; title, author, description and
                            // version are copied onto it below.
                            expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (expander == null) error = true;
                        }

                        if (!error) {
                            String[] tracks = resources.getStringArray(tracksResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.title = source.title;
                            expander.author = source.author;
                            expander.description = source.description;
                            expander.version = source.version;
                            // Builds the target only if every earlier step set no error; otherwise
                            // target stays null and is reported as ERROR_EXPANDING.
                            target = expander.expand(tracks, titles, descriptions, trackTypes).build();
                        }
                    }

                    // If cancel has been requested, report it.
                    if (expander != null && expander.isCancelled()) {
                        // A playlist built before a cancel arrived is discarded rather than
                        // reported.
                        target = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else {
                        if (target == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the broadcast, with status already
                            // EXPANDED.
                            AudioService.onPlaylistExpanded(target);
                            if (target != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing currentPlaylist means a later SAVE intent writes the
                                // expanded playlist, not the loaded one.
                                currentPlaylist = target;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, target.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The expanded broadcast goes out before the save, so receivers may
                            // see EXPANDED, then SAVING and SAVED.
                            if (saveAfterExpanding) {
                                savePlaylist(target, filename);
                            }
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this point; savePlaylist handles a null
                // playlist or missing filename.
                setStatus(PlaylistStatus.SAVING);
                // getStringExtra returns null if name not set.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            // No need to handle other actions that could be passed by mistake.

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
        // effect while the worker is busy instead of waiting its turn.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy, which cancels again unless a save is
                // under way.
                stopSelf();
            }
        }
        // Every intent, cancel included, is still queued for onHandleIntent, which ignores the
        // cancel action.
        return super.onStartCommand(intent, flags, startId);
    }

}
