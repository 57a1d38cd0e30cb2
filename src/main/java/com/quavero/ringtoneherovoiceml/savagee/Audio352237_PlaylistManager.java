/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step goes through setStatus, which keeps the
 * status in a field and in shared preferences, so the static readStatus and is* helpers can check
 * progress from any ContextWrapper. A load stores its result in the static currentPlaylist. EXPAND
 * and SAVE then work from that playlist, so it must first be set by a load or by
 * setCurrentPlaylist. Cancel intents are handled in onStartCommand, which marks the live loader or
 * expander cancelled while onHandleIntent may still be busy.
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

public class Audio352237_PlaylistManager extends IntentService {

    /**
     * Shared prefix for the action and broadcast names; receivers must match these exact strings.
     */
    static final String PREFIX = "com.quavero.ringtoneherovoiceml.savagee.Audio352237.PlaylistManager.";

    static final String ACTION_LOAD = PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use their own prefix, separate from PREFIX, so they must be referenced through
     * these constants rather than rebuilt from it.
     */
    static final String EXTRA_FILENAME = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String PREFS_NAME = "com.quavero.ringtoneherovoiceml.savagee.Audio352237.PlaylistManager";
    static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Used only when a load intent carries no max-age extra; buildLoadIntent always supplies 0,
     * which turns the age check off.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so a loaded playlist outlives this service instance for as long as the process
     * lives, and later EXPAND or SAVE intents can use it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager = null;

    /**
     * Replaced by each load and save and read from onStartCommand and onDestroy on the main
     * thread, hence volatile.
     */
    private volatile PlaylistLoader loader = null;
    private volatile PlaylistExpander expander = null;

    /**
     * Set on the main thread by a cancel intent and read on the worker thread. Once true, it stays
     * true for this instance, so any later LOAD or EXPAND it handles reports cancelled.
     */
    private volatile boolean cancelRequested = false;

    public Audio352237_PlaylistManager() {
        super("Audio352237_PlaylistManager");
    }

    static Intent buildLoadIntent(Context context, String strFileName) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio352237_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, strFileName);
        // A max age of 0 makes loadPlaylist skip the staleness check, so any existing file is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;

    }

    /**
     * Returns UNKNOWN when no status has been stored. Stored values are always enum names written
     * by setStatus, so valueOf can map them back.
     */
    static PlaylistStatus readStatus (ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;

    }

    static boolean isExpanding (ContextWrapper context) {

        return (readStatus(context) == PlaylistStatus.EXPANDING);

    }

    static boolean isLoadingOrExpanding (ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

    }

    static boolean isSavingOrExpanding (ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

    }

    public static String getPrefix () {

        return PREFIX;

    }

    @Override
    public void onCreate() {

        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

    }

    /**
     * When a save is in progress the loader is left alone, so only a pending or running load is
     * marked cancelled. Any active expansion is always cancelled.
     */
    @Override
    public void onDestroy() {
        
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String strFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to the default age limit, so only intents built
                // without buildLoadIntent get the staleness check.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty name skips loading and reports ERROR_LOADING.
                if (strFileName != null && !"".equals(strFileName)) {
                    Playlist playlist = loadPlaylist(strFileName, maxAgeMillisecs);
                    // Checked after loading returns, since a cancel arriving on the main thread
                    // can stop the loader midway.
                    if (cancelRequested || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(strFileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, strFileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // No playlist without a cancel: the status extra carries what
                            // loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, strFileName);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(strFileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    String strCurrentPlaylistId = playlist.id;
                    // All four resource ids must be supplied. A missing one defaults to 0, and
                    // getStringArray throws Resources.NotFoundException for that id.
                    int nFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int nTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int nDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int nTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String strFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing file name passes this test, because null is not equal to the empty
                    // string; savePlaylist then rejects it with ERROR_SAVING.
                    boolean bSaveAfterExpanding = (!"".equals(strFileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] astrFiles = resources.getStringArray(nFilesResId);
                                String[] astrTitles = resources.getStringArray(nTitlesResId);
                                String[] astrDescriptions = resources.getStringArray(nDescriptionsResId);
                                String[] astrTrackTypes = resources.getStringArray(nTrackTypesResId);
                                expander.description = playlist.description;
                                expander.version = playlist.version;
                                expander.author = playlist.author;
                                expander.title = playlist.title;
                                expandedPlaylist = expander.expand(astrFiles, astrTitles, astrDescriptions, astrTrackTypes).build();
                            }
                        }
                    }
                    // Checked after building, as a cancel can stop the expander while it runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, strCurrentPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the expanded playlist before listeners
                            // receive the broadcast.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the loaded one, so a later SAVE
                                // writes the expanded version.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving happens on the same worker pass, so the status moves on from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (bSaveAfterExpanding)
                                savePlaylist(expandedPlaylist, strFileName);
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, strCurrentPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String strFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; a null playlist or an empty name ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, strFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here - cancelRequested already set in onStartCommand()
            }
        }

    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, so a cancel reaches a
     * load or expansion still running in onHandleIntent instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null)
                    loader.state = LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stops the service; onDestroy then cancels anything still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
        
    }

    /**
     * Returns the built playlist only when the load succeeds and the file is young enough; in
     * every other case it returns null, with the reason left in status.
     */
    private Playlist loadPlaylist(String strFileName, long maxAgeMillisecs) {

        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is captured before loading, so age is measured from the start of the
                // load. For example, with start 10000 and timestamp 4000, the age is 6000, which
                // is stale under a 5000 limit.
                long nNow = System.currentTimeMillis();
                loader.load(this, strFileName);
                if (!(loader.isCancelled() || loader.isFailed())) {
                    long nFileAgeMillisecs = nNow - loader.timestamp;
                    // A negative age, meaning a timestamp after the start time, also counts as
                    // stale. A limit of 0 or less disables the check entirely.
                    if (maxAgeMillisecs > 0 &&
                            (nFileAgeMillisecs < 0 || nFileAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;

    }

    private void savePlaylist(Playlist playlist, String strFileName) {

        // All three conditions must hold, or the save is reported as ERROR_SAVING with no write
        // attempted.
        if (playlist != null &&	strFileName != null && !"".equals(strFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by a saving loader, which onDestroy skips while the
            // status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, strFileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, strFileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(strFileName, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(strFileName, null);
        }

    }

    /**
     * commit writes synchronously, so a readStatus call made right after this returns already sees
     * the new value.
     */
    private void setStatus (PlaylistStatus status) {

        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }

    }

    /**
     * The status extra is taken from the field, so every caller sets the status first; the file
     * name and id extras are added only when non-null.
     */
    private void broadcastError(String strFileName, String strPlaylistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (strFileName != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, strFileName);
        if (strPlaylistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, strPlaylistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);

    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;

    }

    /**
     * Replaces the playlist that EXPAND and SAVE will work from, without any loading or broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;

    }

}
