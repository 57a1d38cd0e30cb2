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

/**
 * A background task <em>service</em> that loads, expands or saves a playlist on a dedicated worker thread (not the main
 * UI thread).
 */
public class Audio351692_PlaylistManager extends IntentService
{

  /**
   * Shared by every instance and every client through the static accessors; it holds the last
   * playlist loaded, expanded or set, and survives the service being destroyed.
   */
  private static Playlist currentPlaylist;

  /**
   * The name given to IntentService labels its worker thread.
   */
  public Audio351692_PlaylistManager()
  {
    super("Audio351692_PlaylistManager");
  }

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread, and both touch these fields.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Once set it stays set for the life of this service instance, so any work still queued after a
   * cancel is reported as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * UNKNOWN until the first setStatus. Every error broadcast copies this value into its status
   * extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set in onCreate, before any intent is handled, so every broadcast path can use it.
   */
  private LocalBroadcastManager broadcastManager;

  // ====================================================================================//
  // CONSTANTS //
  // ====================================================================================//
  /*
   * Service intent action types (used by clients to initiate an action)
   */
  private static final String ACTION_LOAD = getNamePrefix() + "action.LOAD",
      ACTION_EXPAND = getNamePrefix() + "action.EXPAND", ACTION_SAVE = getNamePrefix() + "action.SAVE",
      ACTION_CANCEL = getNamePrefix() + "action.CANCEL";

  /*
   * Extra attributes (use to pass files to load and save, etc)
   */
  private static final String EXTRA_FILENAME = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.FILENAME",
      EXTRA_FILES_RES_ID = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.FILES_RES_ID",
      EXTRA_TITLES_RES_ID = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.TITLES_RES_ID",
      EXTRA_DESCRIPTIONS_RES_ID = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      EXTRA_TRACK_TYPES_RES_ID = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      EXTRA_PLAYLIST_ID = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.PLAYLIST_ID",
      EXTRA_STATUS = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.STATUS",
      EXTRA_MAX_AGE_MILLISECS = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.MAX_AGE_MILLISECS",
      EXTRA_SAVE_AFTER_EXPANDING = "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /*
   * Broadcast intent action types (used to inform clients that an action is now complete)
   */
  private static final String BROADCAST_INTENT_PLAYLIST_LOADED = getNamePrefix() + "broadcast.PLAYLIST_LOADED",
      BROADCAST_INTENT_PLAYLIST_NOT_LOADED = getNamePrefix() + "broadcast.PLAYLIST_NOT_LOADED",
      BROADCAST_INTENT_PLAYLIST_EXPANDED = getNamePrefix() + "broadcast.PLAYLIST_EXPANDED",
      BROADCAST_INTENT_PLAYLIST_SAVED = getNamePrefix() + "broadcast.PLAYLIST_SAVED",
      BROADCAST_INTENT_ERROR = getNamePrefix() + "broadcast.ERROR";

  /**
   * @return The prefix of this service's action and broadcast names
   */
  public static String getNamePrefix()
  {
    // Every action and broadcast name is built from this prefix, so a change renames all of them
    // for senders and receivers alike.
    return "com.quavero.ringtoneherovoiceml.savagee.Audio351692.PlaylistManager.";
  }

  /**
   * Builds an intent that loads the given playlist file, whatever its age.
   */
  static Intent getLoadIntent(final Context context, final String filename)
  {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Audio351692_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A maximum age of 0 turns off the staleness check in loadPlaylist, so any saved playlist is
    // accepted.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  // ====================================================================================//
  // LIFECYCLE //
  // ====================================================================================//
  @Override
  public void onCreate()
  {
    super.onCreate();

    // Local Broadcast Manager (routes broadcast intent messages around within the app)
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId)
  {
    // The system may pass a null intent when it restarts the service, so it is just handed on.
    if (intent != null)
    {
      final String a = intent.getAction();
      // Cancel is handled here, on the main thread, because onHandleIntent would only see it after
      // the running job ends.
      if (ACTION_CANCEL.equals(a))
      {
        // onHandleIntent reads this flag after a load and before an expand.
        cancelled = true;

        // Abort the current loader and / or expander operation
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null)
          expander.cancel();

        // stopSelf leads to onDestroy, which also aborts any loader or expander still running.
        stopSelf();
      }
    }
    // Every intent, cancel included, is still queued for onHandleIntent. The cancel branch there
    // does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is saving is left alone during a save, so a file being written is not cut off
    // mid-way.
    if (!(status == PlaylistStatus.SAVING))
    {
      // Abort the current loader operation
      if (loader != null && (loader.isPending() || loader.isRunning()))
      {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }

    // Abort the current expander operation - always
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();

    // The platform teardown runs last, after the loader and expander have been told to stop.
    super.onDestroy();
  }

  /**
   * Performs the following actions based on the requested {@link Intent#getAction() action} type:<br />
   * <table border="1">
   * <tr>
   * <td><b>Action</b></td>
   * <td><b>Task</b></td>
   * </tr>
   * <tr>
   * <td>ACTION_LOAD</td>
   * <td>Load a playlist from a file</td>
   * </tr>
   * <tr>
   * <td>ACTION_EXPAND</td>
   * <td>Expand the current playlist from string array resources, optionally saving it afterwards</td>
   * </tr>
   * <tr>
   * <td>ACTION_SAVE</td>
   * <td>Save the current playlist to a file</td>
   * </tr>
   * <tr>
   * <td>ACTION_CANCEL</td>
   * <td>Handled in {@link #onStartCommand(Intent, int, int)}: stops the running operation.</td>
   * </tr>
   * </table>
   * Results are broadcast back to the clients.
   *
   * @param intent Selects the operation (<em>Action</em>) as well as the data it requires to run: Filename, titles,
   *          filenames, descriptions and other options for whatever operation is required now.
   */
  @Override
  protected void onHandleIntent(final Intent intent)
  {
    // IntentService hands intents over one at a time on its worker thread, in the order they
    // arrived. A null intent is skipped.
    if (intent != null)
    {
      final String a = intent.getAction();

      // Each action sets its starting status first, so clients reading the stored status see the
      // work begin.
      if (ACTION_LOAD.equals(a))
      {
        // Change the status to what we are doing now
        setStatus(PlaylistStatus.LOADING);

        // Filename to load, and the maximum age of the loaded playlist
        final String f = intent.getStringExtra(EXTRA_FILENAME);
        // With no max-age extra the default is 24 * 3600 * 1000 = 86,400,000 ms, one day.
        final long m = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000); // 1 day default

        // An empty or missing filename fails at once with ERROR_LOADING, before any loader is
        // made. The broadcast then carries no filename extra.
        if (f == null || "".equals(f))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(f, null);
        }
        else
        {
          // loadPlaylist sets the final status itself: FRESH, STALE, NOT_FOUND or ERROR_LOADING.
          final Playlist p = loadPlaylist(f, m);
          // Report as cancelled if cancelled, or if the loader or expander was relinquished
          if (cancelled || ((loader != null && loader.isCancelled()))
              || ((this.expander != null && this.expander.isCancelled())))
          {
            // A cancel outranks a playlist that did come back, so a late result is not announced
            // and currentPlaylist keeps its old value.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(f, null);
          }
          else if (p != null)
          {
            // Send a Broadcast Intent containing the new Playlist that is available for the UI requesting activity
            // Only send back if valid
            if (p != null)
            {
              final Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_INTENT_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);

              // Set only on success, so a failed or stale load keeps the previous current
              // playlist.
              currentPlaylist = p;

              broadcast.putExtra(EXTRA_FILENAME, f);
              // Only the file and id travel in the broadcast. Clients read the playlist itself
              // through getCurrentPlaylist.
              broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);

              broadcastManager.sendBroadcast(broadcast);
            }
            return;
          }
          else
          // (p == null)
          {
            // Send a Broadcast Intent to the clients reporting the failure
            final Intent broadcast = new Intent();
            // The receiver of this broadcast decides what to do next, for example building the
            // playlist again.
            broadcast.setAction(BROADCAST_INTENT_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status carries the reason for the failure, such as STALE, NOT_FOUND or
            // ERROR_LOADING, as set inside loadPlaylist.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, f);
            broadcastManager.sendBroadcast(broadcast);

            return;
          }
        }
      }
      else if (ACTION_EXPAND.equals(a))
      {
        // Change the status to what we are doing now
        setStatus(PlaylistStatus.EXPANDING);

        // Expand the currentPlaylist with the requested groups of filenames, titles, etc
        final Playlist master = currentPlaylist;
        Playlist p = master;
        // Stays null when there is no current playlist. The error broadcast then names no
        // playlist.
        String mstrPlaylistId = null;
        if (p != null)
        {
          // Kept apart from p so the error broadcasts still name the playlist after p is replaced
          // by the expanded result or set to null.
          mstrPlaylistId = p.id;
          // The filenames, titles, and items at the same indices:
          final int mstrFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), mstrTitlesResId = intent.getIntExtra(
              EXTRA_TITLES_RES_ID, 0), mstrDescripsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0), mstrTrackTypesResId = intent
              .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          // Save-after-expanding
          final String f = intent.getStringExtra(EXTRA_FILENAME);
          // A missing filename (null) passes this test and is later turned down in savePlaylist
          // with ERROR_SAVING.
          final boolean saveAfterExpand = !"".equals(f) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // Expand the playlist in the background
          if (cancelled) // Now cancelled, not just relinquished
          {
            // A cancel that arrived before the expand began stops it here, before any resources
            // are read.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, p.id);
            p = null;
            return;
          }
          // Expand the playlist from the string array resources
          else if (p != null)
          {
            // A null Resources leaves pExpanded null, and the request is then reported as
            // ERROR_EXPANDING.
            final Resources r = getResources();
            Playlist pExpanded = null;
            if (r != null)
            {
              // The expander is kept in the field while expand runs, so a cancel or onDestroy on
              // the main thread can stop it.
              expander = new Playlist.PlaylistExpander(p.id, p.name);
              if (expander != null)
              {
                // Expand the entire playlist using the expander resources (titles, filenames, descriptions)
                final String[] f1 = r.getStringArray(mstrFilesResId);
                // The four arrays are read by index together. Each extra must name a real array,
                // because a missing extra gives id 0 and getStringArray throws
                // Resources.NotFoundException for it.
                final String[] t = r.getStringArray(mstrTitlesResId);
                final String[] d = r.getStringArray(mstrDescripsResId);
                final String[] tt = r.getStringArray(mstrTrackTypesResId);

                // The header fields come from the current playlist. Only the tracks come from the
                // arrays.
                expander.title = p.title;
                expander.author = p.author;
                expander.description = p.description;
                expander.version = p.version;
                // This takes some time
                pExpanded = expander.expand(f1, t, d, tt).build();
              }
            }
            p = pExpanded;
          }

          // Relinquished expanding results are reported as cancelled
          if (this.expander != null && this.expander.isCancelled())
          {
            // A cancel that lands during expand is reported even if a playlist was built, and
            // nothing is saved.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            // Send a Broadcast Intent to the clients
            broadcastError(null, mstrPlaylistId);
            return;
          }
          else if (p != null)
          {
            // The audio service hears of the result before clients get the broadcast.
            setStatus(PlaylistStatus.EXPANDED);
            // Notify the audio service with the expanded playlist
            AudioService.onPlaylistExpanded(p);

            // Send a Broadcast Intent containing the newly expanded Playlist
            if (p != null)
            {
              final Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_INTENT_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);

              // The expanded playlist replaces the current one before clients are told, so a
              // client reading getCurrentPlaylist on the broadcast gets the new one.
              currentPlaylist = p;

              broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
              broadcastManager.sendBroadcast(broadcast);
            }
          }
          else
          // (p == null)
          {
            // The playlist id taken before the expand is still sent, so clients can tell which
            // request failed.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, mstrPlaylistId);
            return;
          }

          // Finally, should we save the expanded playlist to a new filename?
          if (saveAfterExpand)
          {
            // Saving reuses the shared helper, so the status moves on from EXPANDED to SAVING and
            // then SAVED or ERROR_SAVING.
            savePlaylist(p, f); // (it creates the loader too)
          }
        }
        else
        // (p == null) - nothing to expand
        {
          // With no current playlist there is nothing to expand, so the error names neither a file
          // nor a playlist.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

      }
      else if (ACTION_SAVE.equals(a))
      {
        // Change the status to what we are doing now
        setStatus(PlaylistStatus.SAVING);

        // Saves whatever playlist is current now; if none was loaded or expanded, savePlaylist
        // reports ERROR_SAVING.
        final Playlist p = currentPlaylist;
        // A missing or empty filename makes savePlaylist fail with ERROR_SAVING.
        final String f = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(p, f); // Helper method that also creates the loader:
      }
      else if (ACTION_CANCEL.equals(a))
      {
        /*
         * Not here - handled in onStartCommand()
         */
      }
    }
  }

  /**
   * Save this playlist to the filename passed - helper method shared by the save and expand actions.
   * 
   * @param p Playlist to save
   * @param f Filename to save to
   */
  private void savePlaylist(final Playlist playlist, final String filename)
  {
    // Save the playlist
    if (playlist == null || filename == null || "".equals(filename))
    {
      // The error names the file when there is one. It never names a playlist.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      // Set again because the expand path reaches this with status EXPANDED. isBusySaving then
      // reports the save while it runs.
      setStatus(PlaylistStatus.SAVING);
      // Kept in the field so a cancel or onDestroy arriving during the save can reach it.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
      {
        // Nothing to save with
        return;
      }
      try
      {
        // An IOException skips the SAVED status and broadcast. ERROR_SAVING is reported instead.
        loader.save(this, filename);

        // Results are broadcast back to the clients
        setStatus(PlaylistStatus.SAVED);

        // Send a Broadcast Intent telling the clients where the playlist was saved
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_INTENT_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
      }
      catch (final IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Loads a playlist from the given file.
   * 
   * @param filename Filename to load
   * @param maxAgeMillis Maximum age in milliseconds of the loaded playlist; an older one is reported as
   *          {@link PlaylistStatus#STALE stale}. Not checked if &lt;= 0.
   * @return The playlist, or null if it was stale, not found, could not be read, or the loader was relinquished or
   *         cancelled
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
  {
    Playlist playlist = null;
    // Each load makes a new loader. It is kept in the field so cancel and onDestroy can reach it
    // while load runs.
    loader = new Playlist.PlaylistLoader();
    if (loader == null)
      return null;
    try
    {
      // The time is taken before loading, so the age is measured from when the request began
      // rather than after the file read.
      final long now = System.currentTimeMillis();
      // The outcome is read from the loader's state and timestamp once load returns.
      loader.load(this, filename);

      if (loader.isFailed())
      {
        // Relinquished: no playlist is returned
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      else if (loader.isCancelled())
      {
        // Cancelled: no playlist is returned
      }
      // If loaded playlist is older than the maximum age, report it as stale
      else
      {
        // Example: a limit of 86,400,000 ms and a file saved 90,000,000 ms before now gives a stale
        // result.
        final long age = now - loader.timestamp;
        // A negative age (clock changed) also counts as stale
        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        else
        {
          // The playlist is built only after the age check passes, so a stale file is never turned
          // into a playlist.
          playlist = loader.buildPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // The audio service is told only about fresh playlists, never stale or failed ones.
          AudioService.onPlaylistLoaded(playlist);
        }
      }
    }
    catch (final FileNotFoundException e)
    {
      // Caught before IOException, its supertype, so a missing file gets its own status.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (final IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    // Null unless the load was fresh. The status already says why.
    return playlist;
  }

  // ====================================================================================//
  // ACCESSORS //
  // ====================================================================================//

  private void setStatus(final PlaylistStatus newStatus)
  {
    // The field serves this instance's broadcasts. The preference copy lets any component read the
    // status through getStatus, even after this service is gone.
    status = newStatus;

    // Also store this to preferences for any future check of "running now" status
    final SharedPreferences p = getSharedPreferences(
        "com.quavero.ringtoneherovoiceml.savagee.Audio351692.PlaylistManager", Context.MODE_PRIVATE);
    if (p != null)
    {
      final SharedPreferences.Editor e = p.edit();
      if (e != null)
      {
        e.putString(STATUS, newStatus.name());
        // Blocking commit, so the status is on disk at once
        e.commit();
      }
    }

  }

  /**
   * Returns UNKNOWN until a status has been stored. valueOf throws if the stored name is not a
   * PlaylistStatus constant.
   */
  static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Read the status last stored to preferences
    final SharedPreferences p = contextWrapper.getSharedPreferences(
        "com.quavero.ringtoneherovoiceml.savagee.Audio351692.PlaylistManager", Context.MODE_PRIVATE);
    if (p != null && p.contains(STATUS))
      status = PlaylistStatus.valueOf(p.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  /**
   * The filename and playlist id extras are added only when non-null, so receivers must allow for
   * either being absent. The status extra is always present.
   */
  private void broadcastError(String filename, String playlistId)
  {
    // Send a Broadcast Intent containing the current status, and relevant params
    final Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_INTENT_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * @return The last Playlist loaded and/or expanded by this service, or set by a client
   */
  static Playlist getCurrentPlaylist()
  {
    // May be null before anything is loaded, expanded or set.
    return currentPlaylist;
  }

  /**
   * Used by clients to check the stored status.
   * 
   * @param contextWrapper Used to read the preferences
   * 
   * @return Whether a playlist is being expanded
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Reads the stored status, so the answer holds across service instances.
   */
  static boolean isBusyLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus s = getStatus(contextWrapper);
    // An expand counts as busy for both loading and saving, as it may end with a save.
    return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
  }

  static boolean isBusySaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus s = getStatus(contextWrapper);
    // Same as the loading check: EXPANDING is included because an expand may save afterwards.
    return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
  }

  /*
   * Preferences key for the status of the work in progress, read by clients.
   */
  private static final String STATUS = "STATUS";

  /**
   * A client sets this before asking for a save or an expand, since both actions read their
   * playlist from here.
   */
  static void setCurrentPlaylist(Playlist p)
  {
    currentPlaylist = p;
  }

}
