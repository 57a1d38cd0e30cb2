/*
 * Shows a playlist of audio tracks, plays them through a bound player service, and lets the user
 * set a track as ringtone, notification or alarm sound, share it, view its details and change
 * shuffle and repeat modes. The playlist comes from one of two places. It is either built at once
 * from resource arrays, or, when the track list can expand, it comes through a separate playlist
 * manager service that loads, expands and saves it and answers with local broadcasts. onStart
 * binds the player service and registers three local receivers, and onStop unbinds and unregisters
 * them, so broadcasts reach this screen only between those two calls. Shuffle and repeat choices
 * live in private shared preferences, and this screen's playlist, the service's playlist and the
 * list adapter's playlist are reconciled each time the service connects or the manager delivers a
 * new list.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the player buttons and as the row click and row context menu
 * listener for the playlist adapter. Every user action on the screen therefore arrives in onClick,
 * onItemClick, onCreateItemContextMenu or onContextItemSelected.
 */
public class Audio352660 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
               PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Ids for the two managed dialogs. showDialog with one of these calls onCreateDialog when the
     * dialog is first needed and onPrepareDialog on every show. Fifty is the request code for the
     * system write-settings screen, and it has to differ from the codes 1, 2 and 3 that
     * requestSetRingtone passes to requestPermissions.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION_AUDIO = 50;

    /**
     * Bundle key for lastHtml, the URL last compared by isNewHtml, so that comparison survives
     * recreation of the activity.
     */
    private static final String EXTRA_LAST_BAD7_HTML = "LastBad7Html";

    /**
     * Keys for state written in onSaveInstanceState and read back in onCreate. The auto-play and
     * from-notification keys are read from the launching intent's extras instead of the saved
     * bundle.
     */
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    private static final String EXTRA_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen, because it is static. isParentReachable asks it
     * whether a parent activity can be reached, using the material style name.
     */
    private static AndromoActivity.ParentChecker parentChecker = // tracker for parent activities
                                      new AndromoActivity.ParentChecker();

    /**
     * Background color for the music controls bar. It is set only when onToolbarSwatchReady
     * receives a value other than -1.
     */
    private int toolbarColor;
    /**
     * -1 means not resolved yet. onCreate then fills it from AppLabel.getResId.
     */
    int appNameResId = -1;

    /**
     * Both are built in onCreate. saveListState reads the first fully visible row from the layout
     * manager and refreshList scrolls back to it, so the list position survives leaving the
     * screen.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist this screen shows. It is replaced whenever the playlist manager broadcasts a
     * loaded or expanded list. On service connection it may be swapped for the service's own
     * instance when both describe the same list, so that both sides then share one current index
     * and one player state.
     */
    private Playlist playlist;

    /**
     * serviceBinding is set as soon as bindService is requested, and serviceBound only once the
     * connection callback arrives. onStart skips binding while either is set, and onStop unbinds
     * whenever serviceBinding is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;

    /**
     * Filled in by cacheConnection. While audioCacheService is null, the download and delete menu
     * actions fall back to starting the cache service with an intent, and cachedFileExists reports
     * false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheConnectionHandle cacheHandle;

    /**
     * Feature switches. The first four decide which entries onCreateItemContextMenu adds and
     * whether onContextItemSelected acts on them. shareMenuEnabled decides whether the toolbar
     * share item is kept or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Remembers a set-sound request while the user answers a permission prompt or visits the
     * write-settings screen. The type is 1 for ringtone, 2 for notification and 3 for alarm. A
     * value of -1 means nothing is pending. Both fields go back to -1 once the request is carried
     * out or abandoned.
     */
    private int pendingType = -1, pendingIndex = -1;

    /**
     * Cancelled and dropped in onStop, so a pass over the cache does not keep running behind a
     * hidden screen.
     */
    private CacheSyncTask syncTask;

    // track info dialog for saved dialog state
    int trackInfoScrollY;
    /**
     * Text for each section of the track info dialog. fillTrackInfo sets these, and
     * onPrepareDialog shows every non-empty one. They are written to the saved state and read back
     * in onCreate, so a dialog rebuilt after rotation shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingTrack is the item whose details are being fetched, and loadTask is the fetch in
     * progress. Both are cleared when the result is shown, when the progress dialog is cancelled
     * or the asset cannot be opened, and in onDestroy.
     */
    AudioItem pendingTrack;
    TrackInfoTask loadTask;
    /**
     * Last URL compared by isNewHtml. It is volatile, so a value written on one thread is visible
     * to a later read on another thread.
     */
    volatile String lastHtml;

    /**
     * Whether the track list must go through the playlist manager service. It selects the loading
     * path in onCreate, triggers a reload in onRestart and a save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Request to play track 0 once both a playlist and the service are available. onCreate sets it
     * to false. refreshList and the service connection clear it after use.
     */
    private boolean autoPlayFirst;

    // transient state
    private boolean retaining;
    /**
     * refreshItem is the toolbar refresh entry, whose action view is expanded as a progress
     * indicator. startProgressWhenReady records a request for that indicator made before the menu
     * existed. needRefresh decides whether the refresh entry is kept in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefresh;

    // dialog to display track info from "About Track" context menu item
    boolean showingTrackInfo;

    // player UI
    private SeekBar seekBar;
    /**
     * Player views are looked up lazily by the text setters, updatePlayPauseButtons and
     * refreshPlayerUi. onStop clears seekBar and titleView, so the next use finds them again in
     * the current layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text handed to setTitleText, kept even when no title view exists. Comparisons with the
     * no_track string decide whether a stopped player clears the title and whether refreshPlayerUi
     * may overwrite it.
     */
    private String statusText;

    /**
     * Read from the podcast preferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast object reused by showToast for every message; it is created on first use.
     */
    private Toast toast = null;

    /**
     * ARGB colors with alpha 0xdf. applyTheme overwrites both. The shuffle and repeat indicators
     * use the active color for an enabled mode and the inactive color otherwise.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * fields, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Row index from the launching intent, to start playing once possible. A value of -1 means
     * none, and it is reset to -1 after its first use, whether that use played the track or not.
     */
    private int autoPlayTrack = -1;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * In-process broadcast bus used to talk with the player, ringtone and playlist manager
     * services. The receivers below are registered on it in onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is non-null only between onStart and onStop. The null checks in onStart keep a
     * receiver from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    //
    // timer for blinking timestamp
    //
    private final Handler handler = new Handler();

    /**
     * Phase of the blink. It flips on each tick, so the current-time text alternates between
     * visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Tick action for the blink timer. The timer is started when playback pauses, so the elapsed
     * time flashes. stopBlink stops it and makes the text visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                // The tick does nothing until setCurrentTimeText has found the time view.
                if (null != currentTimeView)
                {
                    currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Polls the service once for its position and shows it in the seek bar and the time text. It
     * then reposts itself one second later while the service reports playing, so the chain ends by
     * itself once playback stops.
     */
    private Runnable progressRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // After onStop clears seekBar, a pending run ends here without reposting.
                if (audioService == null ||
                    seekBar == null)
                {
                    return;
                }

                int position = audioService.getPosition();
                // A position of -1 means the service has none, and the time text then reads 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    // A one-second delay, so the time text changes about once per displayed
                    // second.
                    seekBar.postDelayed(this, 1000);
                }
            }
        };

    /**
     * On connect, the connection keeps the service reference and refreshes the player views. It
     * then reconciles the service's playlist with this screen's, starts any pending auto-play and
     * redraws the mode indicators.
     */
    private final ServiceConnection playerConnection =
        new ServiceConnection()
        {
            public void onServiceConnected(ComponentName className, IBinder binder)
            {
                // The binder must be a ServiceBinder. The service is read from its serviceRef, and
                // the steps below check the result for null.
                ServiceBinder serviceBinder = (ServiceBinder)binder;
                audioService = (AudioService)serviceBinder.serviceRef.get();
                serviceBound = true;

                refreshPlayerUi();

                // A paused service on this playlist brings back the blinking time display after
                // reconnecting.
                if (null != audioService && isServicePlayingPlaylist() &&
                    AudioService.PlayerState.Paused ==
                        audioService.getState())
                {
                    if (null != blinkTimer)
                    {
                        blinkTimer.start();
                    }
                }

                if (null != playlist && null != audioService)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // There are three cases. The service may hold a non-empty list that isSameAs
                    // ours, so ours is replaced by the service's instance and the adapter follows
                    // it. It may hold a non-empty different list, which is left untouched. It may
                    // hold none or an empty one, so ours is handed over.
                    if (null != servicePlaylist &&
                        0 != servicePlaylist.size())
                    {
                        if (playlist.isSameAs(servicePlaylist))
                        {
                            playlist = servicePlaylist;

                            // The start index goes back to 0 and auto play is switched off
                            // whenever the playlist is shared with the service here. The same pair
                            // of calls comes before each explicit play request elsewhere.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // the adapter uses the service playlist so it can tell which item
                            // in the list is the currently playing item
                            PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                            if (null != adapter)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else // no service playlist
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }

                    // A track index from the launch intent takes precedence over playing the first
                    // track. Both requests are cleared here. Unlike refreshList, this path does
                    // not first check whether the service is stopped or paused.
                    if (autoPlayTrack >= 0)
                    {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    }
                    else if (autoPlayFirst)
                    {
                        playTrackAt(0);
                        autoPlayFirst = false;
                    }
                }

                // Indicators are drawn from the saved preferences, which take precedence over the
                // modes stored on either playlist.
                updateShuffleIndicator(getPlaylistMode());
                updateRepeatIndicator(getRepeatMode());
            }

            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null.
            public void onServiceDisconnected(ComponentName className)
            {
                serviceBound = false;
            }
        };

    /**
     * On connect, the cache service is told which file to use as its current store, then told to
     * load and merge the records from this screen's own cache file.
     */
    private final ServiceConnection cacheConnection =
        new ServiceConnection()
        {
            public void onServiceConnected(ComponentName className, IBinder binder)
            {
                ServiceBinder serviceBinder = (ServiceBinder)binder;
                audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
                cacheBound = true;

                audioCacheService.setCurrentFile("audio_cache.dat");

                audioCacheService.loadAndMerge("Audio352660_cache.dat");
            }

            public void onServiceDisconnected(ComponentName className)
            {
                cacheBound = false;
                cacheHandle = null;
            }
        };

    /**
     * Builds the share text for an item. It takes the title, then the non-empty parts among album,
     * artist and year in brackets, then the URL for remote items. With no title, the URL alone is
     * used. The result always passes through the listening_to format string, so even a null item
     * yields that string formatted with an empty value.
     */
    @SuppressWarnings("deprecation")
    private String getListeningText(AudioItem playing)
    {
        String listening = "";
        if (playing != null)
        {
            String title = playing.title;
            if (title != null && title.length() > 0)
            {
                String album = playing.album;
                String artist = playing.artist;
                String year = playing.year;
                boolean hasAlbum = (null != album && album.length() > 0);
                boolean hasArtist = (null != artist && artist.length() > 0);
                boolean hasYear = (null != year && year.length() > 0);
                // Example: title Song, empty album, artist Band and year 1999 give Song (Band,
                // 1999). With only a year, it gives Song (1999). With none of the three, the title
                // stays bare.
                if (hasAlbum || hasArtist || hasYear)
                {
                    StringBuilder sb = new StringBuilder(title);
                    sb.append(" (");
                    if (hasAlbum)
                    {
                        sb.append(album);
                        if (hasArtist)
                        {
                            sb.append(", ").append(artist);
                        }
                        if (hasYear)
                        {
                            sb.append(", ").append(year);
                        }
                    }
                    else if (hasArtist)
                    {
                        sb.append(artist);
                        if (hasYear)
                        {
                            sb.append(", ").append(year);
                        }
                    }
                    else if (hasYear)
                    {
                        sb.append(year);
                    }
                    sb.append(")");

                    title = sb.toString();
                }

                // For a remote item the URL is appended after a space, for example Song (Band)
                // followed by a space and its URL.
                if (playing.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += playing.url;
                }

                listening = title;
            }
            else if (playing.url != null && playing.url.length() > 0)
            {
                listening = playing.url;
            }
        }

        return getString(R.string.listening_to, listening);
    }

    /**
     * First step of setting a sound. The request is parked in pendingType and pendingIndex, then
     * write permission for external storage is checked. Without it, the user either sees an
     * explanation first or gets the system prompt directly. The type is used as the request code,
     * so onRequestPermissionsResult knows which sound to set. With permission, the sound is set at
     * once and the pending request cleared.
     */
    private void requestSetRingtone(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog's OK button reads pendingType at click time, and that field
            // still holds this request's type. Cancel, any other button, or dismissing the dialog
            // drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface,
                            int button)
                        {
                            switch (button)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio352660.this,
                                        new String[] { Manifest.permission.
                                            WRITE_EXTERNAL_STORAGE },
                                        pendingType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            }
        }
        else
        {
            // Maps the menu type to the platform sound type: 1 is ringtone, 2 notification and 3
            // alarm. Any other value sets nothing but still clears the pending request.
            switch (type)
            {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Runs a chain of checks, each showing a long toast and stopping on failure. External storage
     * must be mounted, a playlist must be present, the index must be valid and have an item, and
     * the item must not be a live stream. Ringtones alone also need a phone radio. When all pass,
     * the set-ringtone service is started with the item, the playlist folder and the sound type,
     * and this method returns without waiting for it.
     */
    private void setRingtone(int index, int ringtoneType)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (null == playlist)
        {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        // An invalid index leaves audioItem null, so it ends in the same could-not-get-item toast
        // as a missing item.
        if (playlist.isValidIndex(index))
        {
            audioItem = playlist.getItem(index);
        }

        if (null == audioItem)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.source.isLive())
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                    getTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds remain allowed on devices without telephony.
        if (!hasCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra(
            "com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.AUDIO_ITEM",
            audioItem);
        intent.putExtra(
            "com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.AUDIO_FOLDER",
            playlist.folder);
        intent.putExtra(
            "com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.RINGTONE_TYPE",
            ringtoneType);
        startService(intent);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis as its age
     * limit. The outcome arrives on PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which then triggers expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent(
            "com.quavero.ringtoneherovoiceml.savagee.Audio352660.PlaylistManager.action.LOAD", // action
            null, // uri
            this, // context
            Audio352660_PlaylistManager.class); // service class

        intent.putExtra(
            "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.FILENAME",
            "Audio352660_playlist.json");

        intent.putExtra(
            "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);

        startService(intent);
    }

    /**
     * Fills the dialog fields for an item. With stream metadata, the title gets the current song
     * after a blank line, and a status block lists online state, current and unique listeners,
     * peak listeners, maximum listeners and bitrate, one per line. Artist, album and year are set
     * empty in both branches, so those dialog sections are hidden.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamMetadata metadata)
    {
        String shoutcast;
        // The empty case is recognised by null or by reference comparison with what
        // StreamMetadata.empty() returns.
        if (null != metadata && metadata != StreamMetadata.empty())
        {
            String newline = System.getProperty("line.separator");
            // Example: item title Radio and song title Tune give Radio, a blank line, then Tune.
            // An empty song title keeps only Radio.
            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                audioItem.title + newline + newline + metadata.getSongTitle() :
                audioItem.title;

            // A nonzero metadata status selects the online string, and zero selects the offline
            // string.
            shoutcast = getString(metadata.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + newline +
                getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners) + newline +
                getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners) + newline +
                getString(R.string.metadata_max_listeners,
                    metadata.maxListeners) + newline +
                getString(R.string.metadata_bitrate,
                    metadata.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Hands a new playlist to the service while keeping what it plays in the right place. The
     * shown callers assign the new list to the playlist field before calling, so playlist and
     * newPlaylist are the same object here. If the service holds a list that neither equals nor
     * isSameAs the new one, the method returns and the service is left alone. Otherwise the new
     * list gets the service's player state, and a matching current index when needed, before the
     * service receives it with start index 0.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    //
                    // we need to see if what is playing is in the new playlist
                    // to see if the current index needs to change
                    //
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's own current index is kept when it still points at the
                    // item the service is playing. Otherwise the playing item is looked up in the
                    // new list, first as an item and then by URL. With no playing item the index
                    // becomes -1, and only a valid index is applied.
                    if (-1 == index ||
                        !AudioItem.areSameTrack(
                            servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            index = newPlaylist.indexOf(serviceItem);
                            if (-1 == index)
                            {
                                index = newPlaylist.indexOfUrl(serviceItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's player state onto the new list, whether or not the current
                // index was changed.
                newPlaylist.playerState = audioService.getState();
            }

            // This is also reached when the service holds no playlist, and the new list is then
            // handed over with no index or state copied.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's results. Loaded and expanded results both adopt the manager's
     * current playlist, stamp it with the saved repeat and shuffle modes, sync it into the service
     * and redraw the list. Only a load also saves the list, refreshes the player views and
     * restarts the blink. Only an expansion stops the refresh indicator. A not-loaded result
     * starts an expansion instead, and an expansion error stops the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.quavero.ringtoneherovoiceml.savagee.Audio352660.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is decided before the field is replaced. It is true when the service exists
                // and holds either no playlist or one that isSameAs the old list, and then the new
                // list is handed to it again below.
                boolean isServicePlaylist = true;
                if (audioService == null ||
                    (null != audioService.getPlaylist() &&
                     !audioService.getPlaylist().isSameAs(playlist)))
                {
                    isServicePlaylist = false;
                }

                // The loaded list's own modes are overwritten with the ones saved in preferences.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Audio352660_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Persists the adopted list through the manager's save action.
                    savePlaylist();

                    if (isServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    if (null != audioService && isServicePlayingPlaylist() &&
                        AudioService.PlayerState.Paused ==
                            audioService.getState())
                    {
                        if (null != blinkTimer)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.quavero.ringtoneherovoiceml.savagee.Audio352660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be used, so the list is rebuilt from the resource arrays
                // through the manager.
                expandPlaylist();
            }
            else if ("com.quavero.ringtoneherovoiceml.savagee.Audio352660.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isServicePlaylist = true;
                if (audioService == null ||
                    (null != audioService.getPlaylist() &&
                     !audioService.getPlaylist().isSameAs(playlist)))
                {
                    isServicePlaylist = false;
                }

                // Save the repeat and shuffle mode since the expander
                // does not set these.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Audio352660_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs whether or not the manager had a playlist to give.
                stopRefreshAnimation();
            }
            else if ("com.quavero.ringtoneherovoiceml.savagee.Audio352660.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds an enum constant name, and valueOf throws for any other
                // text. Only an expansion error changes anything here, because it ends the refresh
                // indicator that expandPlaylist started.
                String statusText = intent.getStringExtra(
                    "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.STATUS");
                if (null != statusText)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the set-ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Mirrors the player service's broadcasts into the player views. It ignores all of them while
     * the service holds a playlist other than this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // if nothing from our playlist is playing we will not update the player view
            if (!isServicePlayingPlaylist())
            {
                return;
            }

            // A state change updates the buttons, seek bar, title and blinking, then redraws the
            // list rows. Passing true to updatePlayPauseButtons shows pause and hides play, and
            // false does the reverse.
            if ("com.quavero.ringtoneherovoiceml.savagee.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra(
                    "com.quavero.ringtoneherovoiceml.savagee.extra.STATE");

                intent.getIntExtra(
                    "com.quavero.ringtoneherovoiceml.savagee.extra.PLAYER_TYPE",
                    0);

                // The state extra carries a PlayerState constant name, which valueOf turns back
                // into the enum.
                AudioService.PlayerState state = // the current state
                   AudioService.PlayerState.valueOf(stateString);

                switch (state)
                {
                    // Preparing starts a track: the title comes from the service, the pause button
                    // shows, and the position resets to zero.
                    case Preparing:
                    {
                        if (null != audioService)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlink();
                        if (null != seekBar)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // refreshPlayerUi also sets the seek bar range and restarts position polling
                    // for the track now playing.
                    case Playing:
                    {
                        // makes the play/pause button update
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);

                        stopBlink();
                        break;
                    }

                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            // if the activity was stopped prior to this we
                            // may have lost it
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (null != seekBar)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopBlink();

                        // The title is cleared unless it already reads no_track, so a stopped
                        // player leaves either an empty title or no_track.
                        if (null != statusText && !statusText.equals(
                            getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }

                        break;
                    }

                    // Pausing shows the play button and starts the blinking time.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (null != blinkTimer)
                        {
                            blinkTimer.start();
                        }

                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.quavero.ringtoneherovoiceml.savagee.broadcast.POSITION_CHANGED".equals(action))
            {
                // Each position broadcast moves the seek bar and the time text directly,
                // separately from the polling done by progressRunnable.
                if (null != seekBar)
                {
                    int position = intent.getIntExtra(
                        "com.quavero.ringtoneherovoiceml.savagee.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.quavero.ringtoneherovoiceml.savagee.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                action))
            {
                String text = intent.getStringExtra(
                    "com.quavero.ringtoneherovoiceml.savagee.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. Otherwise, while the service is stopped
                // and the current title is anything but no_track, the new text is replaced by an
                // empty string. Example: stopped, title Song, incoming Other gives an empty title.
                if (null == text ||
                    text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                // if we are in stopped state and no track we clear the text
                else if (null != audioService &&
                    (AudioService.PlayerState.Stopped ==
                        audioService.getState() &&
                     null != statusText &&
                     !statusText.equals(getString(R.string.no_track))))
                {
                    text = "";
                }

                setTitleText(text);
            }
            else if ("com.quavero.ringtoneherovoiceml.savagee.broadcast.ERROR".equals(action))
            {
                // A service error message replaces the track title. A missing message leaves the
                // title unchanged.
                String error = intent.getStringExtra(
                    "com.quavero.ringtoneherovoiceml.savagee.extra.ERROR_MESSAGE");
                if (null != error)
                {
                    setTitleText(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Tints the shuffle button with activeColor while shuffling, keeping whatever icon the button
     * already shows. Any other mode resets the icon and uses inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator =
            (ImageButton)findViewById(R.id.indicator_shuffle);

        if (null != shuffleIndicator)
        {
            switch (mode)
            {
                case SHUFFLE:
                {
                    shuffleIndicator.setColorFilter(
                        activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL:
                default:
                {
                    shuffleIndicator.setImageDrawable(
                       getResources().getDrawable(
                           R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(
                        inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's list and to the service's list, redraws the
     * indicator and saves the mode name under PLAYLIST_MODE. A toast appears only for a non-empty
     * message, and the options-menu paths pass null, so they stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (null != playlist)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Switching to SHUFFLE reorders this list now. SEQUENTIAL only changes the stored
                // mode here.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (null != audioService)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service list is shuffled separately only when its content differs from this
        // screen's. When both have the same content, for example the same instance after the
        // service connection adopted it, the second shuffle is skipped.
        if (null != servicePlaylist)
        {
            servicePlaylist.shuffleMode = mode;
            if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // don't shuffle if shuffled "same as"
                if ((null == playlist ? true : !servicePlaylist.hasSameContent(playlist)))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit stores the change before returning, so the getters read the new mode on
                // their next call.
                editor.commit();
            }
        }

        if (toastMessage != null &&
            toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Chooses the repeat icon and tint. ONE_TRACK gets the single-track icon and the other modes
     * the plain repeat icon. Either repeating mode uses activeColor and OFF uses inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator =
            (ImageView)findViewById(R.id.indicator_repeat);

        if (null != repeatIndicator)
        {
            switch (mode)
            {
                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                        ThemeAttributes.resolveColor(
                            this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(
                        activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(
                        activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF:
                default:
                {
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                        inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the service first and then on this screen's list, redraws the indicator and
     * saves the mode name under REPEAT_MODE. As with shuffle, a toast appears only when a message
     * is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (null != audioService)
        {
            audioService.setRepeatMode(mode);
        }

        if (null != playlist)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null &&
            toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Builds an OK and Cancel dialog whose two buttons share one click listener, which tells them
     * apart by the button constant. Dismissing the dialog without a button goes to the cancel
     * listener instead.
     */
    private void showConfirmDialog(String title,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this).setMessage(title).setPositiveButton(
            android.R.string.ok, onClickListener).setNegativeButton(
                android.R.string.cancel, onClickListener).setOnCancelListener(
                    onCancelListener).create().show();
    }

    /**
     * Shows pause and hides play only when isPlaying is true and the service holds this screen's
     * list. Otherwise play is shown. Example: with the service playing some other list, play stays
     * visible here even when true is passed.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPlay = isPlaying &&
            isServicePlayingPlaylist();

        if (null == playButton)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (null != playButton)
        {
            if (showPlay)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == pauseButton)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (null != pauseButton)
        {
            if (showPlay)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is known and a non-empty name maps to an existing file at
     * the path the cache service gives for it.
     */
    private boolean cachedFileExists(String fileName)
    {
        return null != audioCacheService &&
               null != fileName &&
               fileName.length() > 0 &&
               new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URL that differs from lastHtml. A null URL counts as not new, and
     * lastHtml is not changed here.
     */
    private boolean isNewHtml(String html)
    {
        return (null != html && !html.equals(lastHtml));
    }

    /**
     * Receives the fetched details for an item and clears the fetch bookkeeping at once. Then, on
     * the handler's thread, it removes the progress dialog, fills the fields, resets the scroll to
     * the top and shows the track info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata)
    {
        loadTask = null;
        pendingTrack = null;

        if (null != handler)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    // removeDialog discards the cached progress dialog, so the next fetch creates
                    // and prepares a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;

                    // The flag lets onPrepareDialog fill the dialog. It is also saved, so the
                    // dialog returns after recreation.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Parks the request and asks the user to open the system screen that grants this app write
     * access to settings. On return, onActivityResult continues the pending request. Cancel or
     * dismissal drops it.
     */
    private void requestWriteSettings(final int type, final int index)
    {
        pendingType = type;
        pendingIndex = index;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface,
                    int button)
                {
                    switch (button)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open on this app's own
                            // entry.
                            intent.setData(
                                Uri.parse("package:com.quavero.ringtoneherovoiceml.savagee"));
                            startActivityForResult(intent,
                                REQUEST_WRITE_SETTINGS_PERMISSION_AUDIO);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            });
    }

    /**
     * Ignores null or empty text. Otherwise it reuses the single toast, creating it on first use,
     * and shows the new text.
     */
    private void showToast(String messageText)
    {
        if (null != messageText && messageText.length() > 0)
        {
            if (null == toast)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (null != toast)
            {
                toast.setText(messageText);
                toast.show();
            }
        }
    }

    /**
     * Picks the two colors and tints the player controls. With -1, the active color comes from the
     * toolbar theme's primary text color, and if no toolbar theme resolves, activeColor keeps its
     * previous value. The inactive color starts equal to activeColor and becomes the theme's
     * secondary text color, given activeColor as an argument, whenever a toolbar theme resolves.
     */
    private void applyTheme(int primaryColor)
    {
        if (primaryColor == -1)
        {
            int themeId = ThemeAttributes.resolveResourceId(
                this, R.attr.toolbar_theme);
            if (0 != themeId)
            {
                primaryColor = ThemeAttributes.getPrimaryTextColor(
                    ThemeAttributes.obtainTheme(this, themeId));
                activeColor = primaryColor;
            }
        }
        else
        {
            activeColor = primaryColor;
        }

        inactiveColor = activeColor;
        int themeId = ThemeAttributes.resolveResourceId(
            this, R.attr.toolbar_theme);
        if (0 != themeId)
        {
            inactiveColor =
                ThemeAttributes.getSecondaryTextColor(
                    ThemeAttributes.obtainTheme(this, themeId), activeColor);
        }

        // Play, pause, title, times, previous and next use the active color. The shuffle and
        // repeat buttons start with the inactive color, and their update methods tint them again
        // when a mode is active.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(activeColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(activeColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (null != prev)
        {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (null != next)
        {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (null != shuffle)
        {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (null != repeat)
        {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Preferences file for the saved repeat and shuffle modes. It is separate from getPreferences,
     * which Android names after this activity class and which saveListState and refreshList use
     * for the scroll row.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(
            "com.quavero.ringtoneherovoiceml.savagee.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins, and OFF is the default when none is stored. Because valueOf
     * either returns a constant or throws, the fallback to the playlist, then the service, then
     * OFF runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String modeName = prefs.getString("REPEAT_MODE", defaultValue);
            result = Playlist.RepeatMode.valueOf(modeName);
        }

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same pattern as getRepeatMode, keyed by PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String modeName = prefs.getString("PLAYLIST_MODE", defaultValue);
            result = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Saves the first completely visible row as listIndex, using 0 when no row is fully visible,
     * plus the list's player state name and current index. Nothing is saved before the layout
     * manager exists.
     */
    private void saveListState()
    {
        int index = 0;
        if (null != layoutManager)
        {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (-1 == index)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);

            if (null != prefs)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor)
                {
                    editor.putInt("listIndex", index);
                    if (null != playlist)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist isSameAs this screen's, whether or not anything is actually
     * playing. Many UI updates use it to decide whether service state belongs to this list.
     */
    private boolean isServicePlayingPlaylist()
    {
        return null != audioService &&
               null != playlist &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23, writing settings needs no runtime grant, so this returns true. From API 23 on
     * it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE. A missing telephony manager also
     * counts as having a radio.
     */
    private boolean hasCellular()
    {
        boolean hasCellular = true;

        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            if (TelephonyManager.PHONE_TYPE_NONE ==
                telephonyManager.getPhoneType())
            {
                hasCellular = false;
            }
        }

        return hasCellular;
    }

    /**
     * Shows progress by expanding the refresh item's action view. If the menu has not been created
     * yet, the request is remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation()
    {
        if (null != refreshItem)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also cancels any remembered request, so a menu created later shows no progress.
     */
    private void stopRefreshAnimation()
    {
        if (null != refreshItem)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. Nothing happens when the
     * layout has no seek bar. When the service holds another list or none, the controls are
     * disabled, everything resets to zero and no_track, and the list is redrawn.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar)
        {
            if (null != audioService && isServicePlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view was found yet,
                    // no text was set, or the title reads no_track. A cleared or error title set
                    // by the receiver is therefore kept.
                    if (null == titleView ||
                        null == statusText ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }

                    // Example: a duration of 185000 ms is formatted by TimeFormatter for the total
                    // label. A duration of -1 shows 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Starts the one-second polling chain in progressRunnable.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        public void onProgressChanged(SeekBar seekBar, int progress, 
                            boolean fromTouch)
                        {
                            // Only drags by the user cause a seek, and only when the service holds
                            // this list. The time label follows the thumb in either case.
                            if (fromTouch && null != audioService)
                            {
                                if (isServicePlayingPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stores this screen's list in the manager's static current slot, then starts the manager's
     * save action. The intent itself carries only the JSON file name.
     */
    private void savePlaylist()
    {
        // save the playlist
        Intent saveIntent = new Intent(
            "com.quavero.ringtoneherovoiceml.savagee.Audio352660.PlaylistManager.action.SAVE", // action
            null, // uri
            this, // context
            Audio352660_PlaylistManager.class); // service class

        saveIntent.putExtra(
                "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.FILENAME",
                "Audio352660_playlist.json");

        Audio352660_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    private static String buildEventName()
    {
        // Yields audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Label for a platform sound type, used in the error toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException(
                    "Invalid type: " + type);
        }
    }

    /**
     * Finds the current-time view on first use, and later calls reuse it.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (null == currentTimeView)
        {
            currentTimeView =
                (TextView) findViewById(R.id.time_current);
        }

        if (null != currentTimeView)
        {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if (null == totalTimeView)
        {
            totalTimeView =
                (TextView) findViewById(R.id.time_total);
        }

        if (null != totalTimeView)
        {
            totalTimeView.setText(timeText);
        }
    }

    private void setTitleText(String titleText)
    {
        // statusText records the text even when no view is found, so later no_track comparisons
        // still see it.
        statusText = titleText;

        if (null == titleView)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (null != titleView)
        {
            titleView.setText(titleText);
        }
    }

    /**
     * Acts only once the time view is known. Making the view visible again matters because the
     * timer may stop during its hidden phase.
     */
    private void stopBlink()
    {
        if (null != blinkTimer && null != currentTimeView)
        {
            blinkTimer.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays the tapped row. A negative index is ignored.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }

        playTrackAt(index);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. The group id names the action: 6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. The item id carries the row index, which
     * onContextItemSelected decodes. The track info entry is added only when the row has an item,
     * and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (null != playlist && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);
            if (null != audioItem)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasCellular())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of possible parent activities, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the static checker shared by all instances.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the fetch in progress, lastHtml, the dialog flag, all dialog text, the refresh
        // flags and the status text, and onCreate restores them. The scroll offset is stored only
        // while the dialog is shown and its scroll view exists.
        super.onSaveInstanceState(outState);
        
        if (null != pendingTrack)
        {
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingTrack);
        }
        outState.putString(EXTRA_LAST_BAD7_HTML, lastHtml);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && null != trackInfoView)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(EXTRA_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(EXTRA_NEED_REFRESH, needRefresh);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int bodyTextColor)
    {
        // A toolbar color of -1 leaves the controls' background alone. The theme is applied again
        // with the body text color in every case.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (null != musicControls)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyTheme(bodyTextColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the screen in order: music controls, button listeners, the list, any saved
        // state, the auto-play request, then the playlist. The playlist comes from one of three
        // paths: waiting on a manager already loading or expanding, asking the manager to load, or
        // building it at once from resource arrays. Volume keys, the content ad, the rotation and
        // the theme follow.
        super.onCreate(savedInstanceState);

        this.broadcastManager =
            LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio352660_activity_title);

        // The controls are inflated from a stub. NO_ID leaves the inflated root with the id from
        // its own layout instead of replacing it. If inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (null != stub)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedContent = stub.inflate();
            if (null == inflatedContent)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (null == this.playButton)
        {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (null != this.playButton)
        {
            this.playButton.setOnClickListener(this);
        }
        
        if (null == this.pauseButton)
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (null != this.pauseButton)
        {
            this.pauseButton.setOnClickListener(this);
        }
        
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (null != prev)
        {
            prev.setOnClickListener(this);
        }
        
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (null != next)
        {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (null != shuffle)
        {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (null != repeat)
        {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // since content does not change size, we set this true for better performance
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppLabel.getResId(this);
        }

        // Set when a track info dialog or a pending fetch is restored, and it lowers the playlist
        // load's age limit to zero.
        boolean fetchedMetadata = false;
        if (null != savedInstanceState)
        {
            if (savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO))
            {
                showingTrackInfo = true;
                fetchedMetadata = true;
            }

            lastHtml = savedInstanceState.
                getString(EXTRA_LAST_BAD7_HTML);

            pendingTrack = (AudioItem)savedInstanceState.
                getParcelable(EXTRA_GETTING_TRACK_INFO);
            if (null != pendingTrack)
            {
                fetchedMetadata = true;
            }

            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);

            statusText =
                savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (null != statusText)
            {
                // Shows the saved title before the service connects.
                setTitleText(statusText);
            }

            startProgressWhenReady =
                savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_READY, false);
            needRefresh = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH, false);
            playlistExpandable = savedInstanceState.
                getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, false);
        }

        Intent intent = getIntent();
        if (null != intent)
        {
            // A track index in the launching intent asks for that track to start once the list and
            // service are ready.
            autoPlayTrack = intent.getIntExtra(
                EXTRA_AUTO_PLAY_TRACK, // name
                -1); // default

            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayFirst = false;

        // While the manager is busy, its loaded or expanded broadcast will refresh the list. The
        // expandable and refresh flags are computed only on a fresh start, because a recreated
        // screen restored them from the bundle. The spinner restarts if an expansion is running.
        if (Audio352660_PlaylistManager.isLoadingOrExpanding(this))
        {
            // the loaded handler or expanded handler depending the on state
            // will handle the list refresh

            if (null == savedInstanceState)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio352660_track_types,
                    R.array.Audio352660_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio352660_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio352660_track_types,
                R.array.Audio352660_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;

                // 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int before widening to
                // long.
                long maxAgeMillis = 24 * 60 * 60 * 1000; // milliseconds in one day
                if (showingTrackInfo || fetchedMetadata)
                {
                    maxAgeMillis = 0;
                }

                startPlaylistLoad(maxAgeMillis);
            }
            else
            {
                // For a list that needs no manager, the playlist is built here from the file,
                // title, description and type arrays, with the saved modes and the class name as
                // its id. expandPlaylist uses the same key and id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio352660/playlist_823202_714185_352660";
                Playlist.PlaylistExpander builder = expander.withResources(this,
                        R.array.Audio352660_track_files,
                        R.array.Audio352660_track_titles,
                        R.array.Audio352660_track_descriptions,
                        R.array.Audio352660_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;

                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                builder.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                builder.repeatMode = repeatMode;
                builder.id = getClass().getName();

                playlist = builder.build();

                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout =
            (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
            getDefaultDisplay();
        if (null != display)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyTheme to take its colors from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Marks the row current. Then, if the adapter yields an item and the service is known, it
     * hands over the list and sends a play intent with the row index. Nothing is sent while
     * audioService is null, and pending auto-play then runs from the service connection.
     */
    private void playTrackAt(int index)
    {
        if (null != playlist)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (null != adapter)
        {
            item = (AudioItem)adapter.getItem(index);
        }

        if (null != item)
        {
            if (null != audioService)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
                intent.putExtra(
                    "com.quavero.ringtoneherovoiceml.savagee.extra.TRACK_INDEX", index);
                startService(intent);

                // Forces the next setTitleText to look the title view up again.
                this.titleView = null;

                // With no connection up yet, the same play intent is used to bind, and the
                // connection callback refreshes the views. Otherwise they are refreshed now.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else // the service is already bound, we need to refresh the UI
                {
                    refreshPlayerUi();
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Creates each managed dialog when it is first shown or after removeDialog. Closing the
        // track info dialog with OK or by cancelling clears showingTrackInfo.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                    R.layout.audio_track_info,
                    null);
                return new AlertDialog.Builder(this).setTitle(
                    R.string.track_info_dialog_title).setView(
                        trackInfoView).setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog,
                                    int which)
                                {
                                    showingTrackInfo = false;
                                }
                            }).setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }).create();
            }

            // Cancelling the progress dialog cancels the running fetch, forgets the pending item
            // and removes the dialog, so the next request rebuilds it.
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog =
                    new ProgressDialog(this);
                progressDialog.setMessage(
                    getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (null != loadTask)
                            {
                                loadTask.cancel(true);
                                loadTask = null;
                                pendingTrack = null;

                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });

                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs before every show. The track info case copies the saved text into the view. The
        // getting-info case starts the fetch for pendingTrack, so showDialog with that id is what
        // launches the fetch.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The title falls back to the no-title string. Each of artist, album, year, stream
                // status and description follows one rule: non-empty text shows its heading,
                // divider and text, and empty or null text hides all three.
                if (showingTrackInfo && null != trackInfoView)
                {
                    TextView titleText = (TextView)trackInfoView.
                        findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        titleText.setText(
                            (trackInfoTitle != null &&
                             trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.
                        findViewById(R.id.artist_text);
                    if (null != trackInfoArtist && trackInfoArtist.length() > 0)
                    {
                        if (null != artistHeading)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (null != artistLine)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (null != artistHeading)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (null != artistLine)
                        {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.
                        findViewById(R.id.album_text);
                    if (null != trackInfoAlbum && trackInfoAlbum.length() > 0)
                    {
                        if (null != albumHeading)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (null != albumLine)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (null != albumHeading)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (null != albumLine)
                        {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.
                        findViewById(R.id.year_text);
                    if (null != trackInfoYear && trackInfoYear.length() > 0)
                    {
                        if (null != yearHeading)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (null != yearLine)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (null != yearHeading)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (null != yearLine)
                        {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.
                        findViewById(R.id.shoutcast_text);
                    if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0)
                    {
                        if (null != shoutcastHeading)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (null != shoutcastLine)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (null != shoutcastHeading)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (null != shoutcastLine)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.
                        findViewById(R.id.description_text);
                    if (null != trackInfoDescription && trackInfoDescription.length() > 0)
                    {
                        if (null != descriptionHeading)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (null != descriptionLine)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                            // Posted so the saved offset is applied after the dialog lays out. The
                            // scroll is restored only when a description is shown.
                            if (null != scrollView)
                            {
                                scrollView.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        }
                    }
                    else
                    {
                        if (null != descriptionHeading)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (null != descriptionLine)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                // Chooses how to fetch details. A live stream whose URL is new gets a metadata
                // download. A live stream whose URL matches lastHtml is shown at once with empty
                // metadata. A bundled asset is read through its file descriptor. Any other item
                // goes to the general metadata fetcher.
                final AudioItem audioItem = pendingTrack;
                if (null != audioItem)
                {
                    if (audioItem.source.isLive())
                    {
                        if (isNewHtml(audioItem.url))
                        {
                            pendingTrack = audioItem;

                            MetadataLoadTask.DownloadListener callback = new Audio352660_MetadataListener(this, audioItem);

                            MetadataLoadTask task = new MetadataLoadTask(callback);
                            loadTask = task;
                            task.execute(new String[] { audioItem.url });
                        }
                        else
                        {
                            showTrackInfo(
                                audioItem,
                                StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingTrack = audioItem;

                        TrackInfoListener callback = new Audio352660_TrackInfoListener(this, audioItem);

                        if (audioItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            loadTask = task;
                            try
                            {
                                String fileName = audioItem.url;
                                // A playlist still loading after a restart has this same folder.
                                String folder = playlist != null ? playlist.folder : "Audio352660/playlist_823202_714185_352660";
                                if (null != folder &&
                                    !"".equals(folder))
                                {
                                    fileName = folder + "/" + fileName;
                                }
                                // Example: folder F and URL a.mp3 open the asset F/a.mp3. An empty
                                // folder leaves a.mp3.
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[] { fd });
                            }
                            catch (IOException ioe)
                            {
                                // If the asset cannot be opened, the fetch is dropped. On the
                                // handler, the progress dialog goes away and a toast shows the
                                // item's URL.
                                ioe.printStackTrace();

                                loadTask = null;
                                pendingTrack = null;

                                if (null != handler)
                                {
                                    handler.post(new Runnable()
                                        {
                                            public void run()
                                            {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                showToast(audioItem.url);
                                            }
                                        });
                                }
                            }
                        }
                        else // file, url or playlist
                        {
                            MetadataFetcher task = new MetadataFetcher(callback);
                            loadTask = task;
                            task.execute(new String[] { audioItem.url });
                        }
                    }
                }
                else // pending track is null
                {
                    // With nothing to fetch, the progress dialog is removed straight away.
                    if (null != handler)
                    {
                        handler.post(new Runnable()
                            {
                                public void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                    }
                }

                break;
            }

            default:
            {
                break;
            }
        }
    }

    @Override
    public void onStart()
    {
        // Binds the player service unless a bind is up or under way, registers the three local
        // receivers when absent, and redraws the player. The start intent asks for player type 0.
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent(
                "com.quavero.ringtoneherovoiceml.savagee.audio.action.START",
                null, // uri
                this,
                AudioService.class);

            intent.putExtra(
                "com.quavero.ringtoneherovoiceml.savagee.extra.PLAYER_TYPE", 0);

            bindService(intent,
                playerConnection,
                Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.quavero.ringtoneherovoiceml.savagee.broadcast.STATE_CHANGED");
            filter.addAction("com.quavero.ringtoneherovoiceml.savagee.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quavero.ringtoneherovoiceml.savagee.broadcast.POSITION_CHANGED");
            filter.addAction("com.quavero.ringtoneherovoiceml.savagee.broadcast.TRACK_CHANGED");
            filter.addAction("com.quavero.ringtoneherovoiceml.savagee.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                this.broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter(
                    "com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                "com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                this.broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.quavero.ringtoneherovoiceml.savagee.Audio352660.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.quavero.ringtoneherovoiceml.savagee.Audio352660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.quavero.ringtoneherovoiceml.savagee.Audio352660.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.quavero.ringtoneherovoiceml.savagee.Audio352660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "com.quavero.ringtoneherovoiceml.savagee.Audio352660.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                this.broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    @Override
    protected void onRestart()
    {
        // Only for manager-backed lists. It reads the manager's saved status: EXPANDED triggers a
        // new expansion, SAVED triggers a load with a one-day limit, and any other status changes
        // nothing.
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.checkPendingAd();

            PlaylistStatus status =
                Audio352660_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(24 * 60 * 60 * 1000); // milliseconds in one day
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // Saves the scroll row whenever the screen leaves the foreground.
        super.onPause();

        saveListState();

        retaining = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Flags a configuration change in progress, and onPause clears it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Creates the adapter or points it at the current playlist, and restores the saved scroll row.
     * Pending auto play is started only if the service is stopped, or paused on another
     * playlist. Either way the auto play request is used up.
     */
    private void refreshList()
    {
        if (null == recyclerView)
        {
            return;
        }

        // The adapter is built once, with this screen as both listeners. Later calls only point it
        // at the current list.
        if (null == recyclerView.getAdapter())
        {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, // context
                                    this, // onItemClickListener
                                    this, // onItemContextMenuListener
                                    playlist, // playlist
                                    R.layout.audio_list_row_audio352660));
        }
        else
        {
            // if the playlist has been replaced (like after a reload)
            // we need to set the adapter's playlist to use the new one
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (null != adapter)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved by saveListState, or to the top if none was saved.
        SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
        if (null != prefs)
        {
            int index = prefs.getInt("listIndex", 0);

            if (null != layoutManager)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        //
        // if the service is stopped, or paused on another playlist, we
        // play the passed auto play track index or the first track
        //
        if (null != playlist && null != audioService)
        {
            // Example: with a launch index of 3 and a service that is stopped, or paused on
            // another list, row 3 plays. A service that is playing, or paused on this list, is
            // left alone. The request is dropped either way.
            if (autoPlayTrack >= 0)
            {
                boolean sameAs = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameAs))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst)
            {
                boolean sameAs = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameAs))
                {
                    playTrackAt(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    @Override
    protected void onStop()
    {
        // Saves a manager-backed list unless the manager is already saving or expanding. It then
        // cancels the cache sync, unbinds, removes the receivers, drops view references and stops
        // the refresh indicator.
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio352660_PlaylistManager.isSavingOrExpanding(this))
            {
               savePlaylist();
            }
        }

        if (null != syncTask)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds whenever a bind was asked for, even one still in progress; both flags are reset
        // so the next onStart binds again.
        if (serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (null != audioReceiver)
        {
            this.broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (null != ringtoneReceiver)
        {
            this.broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (null != playlistReceiver)
        {
            this.broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handles the toolbar menu. Entries not handled here go to the superclass, and its answer
        // becomes the result.
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.share:
            {
                String listening = "";

                // With a track loaded in the service, the share text uses its now-playing text,
                // skipping no_track, plus the URL for remote items. This branch does not check
                // that the service holds this list. Otherwise the current row of this list is
                // described through getListeningText.
                if (null != audioService && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (null != title &&
                        title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        listening = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (null != currentItem)
                    {
                        if (currentItem.isRemote())
                        {
                            if (listening.length() > 0)
                            {
                                listening += " ";
                            }

                            listening += currentItem.url;
                        }
                    }
                }
                else if (null != playlist &&
                         playlist.getCurrentIndex() != -1)
                {
                    listening = getListeningText(playlist.getCurrentItem());
                }

                // With nothing to describe, the share text names the app.
                if (listening.length() == 0)
                {
                    listening = getString(R.string.listening_to,
                        AppLabel.getText(this, appNameResId));
                }

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, listening);

                startActivity(share);
                handled = true;
                break;
            }

            case R.id.goto_current_track:
            {
                // Scrolls the list to the current track, or says there is none.
                if (null != playlist && playlist.isValidIndex(playlist.getCurrentIndex()))
                {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                }
                else
                {
                    Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }

            case R.id.repeat_mode_off:
            {
                // Repeat entries act only when a playlist is present. Without one they go to the
                // superclass.
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_off:
            {
                // Shuffle entries leave handled false, so the superclass also receives them and
                // decides the return value.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop:
            {
                if (null != audioService)
                {
                    startService(new Intent(audioService.getStopAction(),
                        null, Audio352660.this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // Saves the scroll row, then rebuilds the list through the manager. The new list
                // arrives on PlaylistManagerReceiver.
                saveListState();

                expandPlaylist();

                handled = true;

                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }

            default:
            {
                break;
            }
        }

        // If the item hasn't been handled, let the superclass try to handle it.
        if (!handled)
        {
            if (!super.onOptionsItemSelected(item))
            { 
                return false; 
            }
        }

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Decodes the context menu choice: the item id is the row index and the group id is the
        // action. Actions return true once they act. Known groups that do not act fall to the end
        // and also return true. Unknown groups go to the superclass.
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6) // track info
        {
            // Parks the item and shows the progress dialog, and onPrepareDialog then starts the
            // fetch.
            if (null != playlist)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (null != audioItem)
                {
                    audioItem.source.isLive();
                    pendingTrack = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        boolean trackEvent = false;
        switch (groupId)
        {
            case 1: // ringtone
            {
                // Each sound type first needs write-settings access and then storage permission
                // through requestSetRingtone. A disabled type falls through without acting.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSetRingtone(1, index);
                    }
                    else
                    {
                        requestWriteSettings(1, index);
                    }
                    return true;
                }
                break;
            }

            case 2: // notification sound
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSetRingtone(2, index);
                    }
                    else
                    {
                        requestWriteSettings(2, index);
                    }
                    return true;
                }
                break;
            }

            case 3: // alarm sound
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSetRingtone(3, index);
                    }
                    else
                    {
                        requestWriteSettings(3, index);
                    }
                    return true;
                }
                break;
            }

            case 4: // share
            {
                // Shares a text describing the row. A missing item or playlist shows a toast, and
                // the method still returns true.
                if (shareEnabled)
                {
                    Intent share = null;
                    if (null != playlist)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (null != audioItem)
                        {
                            String listening = getListeningText(audioItem);
                            if (listening.length() == 0)
                            {
                                listening = getString(R.string.listening_to,
                                    AppLabel.getText(this, appNameResId));
                            }

                            share = new Intent(android.content.Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(android.content.Intent.EXTRA_TEXT, listening);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (null != share)
                    {
                        startActivity(share);
                        return true;
                    }
                }
                break;
            }

            case 11: // download and play
            {
                // Download and play. A play intent naming the row, the list id, the manager
                // prefix, the title and a pending intent for loading the playlist is wrapped in a
                // pending intent. That pending intent goes to the cache download, either directly
                // on the bound cache service or through a download intent. Live or
                // non-downloadable items are skipped.
                if (null != playlist)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem && audioItem.isDownloadable() && !audioItem.source.isLive())
                    {
                        // Distinct request codes from IdGenerator keep these pending intents
                        // apart, since the platform matches pending intents by request code
                        // together with intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent(
                            "com.quavero.ringtoneherovoiceml.savagee.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra(
                            "com.quavero.ringtoneherovoiceml.savagee.extra.TRACK_INDEX", index);
                        playIntent.putExtra(
                            "com.quavero.ringtoneherovoiceml.savagee.extra.PLAYER_TYPE", 0);
                        if (null != currentPlaylist)
                        {
                            playIntent.putExtra(
                                "com.quavero.ringtoneherovoiceml.savagee.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        playIntent.putExtra(
                            "com.quavero.ringtoneherovoiceml.savagee.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio352660_PlaylistManager.getActionPrefix());
                        if (null != title && !title.isEmpty())
                        {
                            playIntent.putExtra(
                                "com.quavero.ringtoneherovoiceml.savagee.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio352660_PlaylistManager.createLoadIntent(this,
                            "Audio352660_playlist.json");
                        playIntent.putExtra(
                            "com.quavero.ringtoneherovoiceml.savagee.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent =
                            PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null pending intent ends here with an error toast.
                        if (null == playPendingIntent)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }

                        if (null != audioCacheService)
                        {
                            audioCacheService.enqueueDownload(audioItem.url, false, true,
                                playPendingIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent(
                                "com.quavero.ringtoneherovoiceml.savagee.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(
                                "com.quavero.ringtoneherovoiceml.savagee.extra.FROM_URI",
                                audioItem.url);
                            downloadIntent.putExtra(
                                "com.quavero.ringtoneherovoiceml.savagee.extra.AUTOPLAY", true);
                            downloadIntent.putExtra(
                                "com.quavero.ringtoneherovoiceml.savagee.extra.AUTOPLAY_INTENT",
                                playPendingIntent);
                            startService(downloadIntent);
                        }

                        trackEvent = true;
                    }
                }
                break;
            }

            case 12: // download
            {
                // Download only. The bound cache service downloads directly; otherwise a download
                // intent with auto play off is sent.
                if (null != playlist)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem && audioItem.isDownloadable() && !audioItem.source.isLive())
                    {
                        if (null != audioCacheService)
                        {
                            audioCacheService.downloadFile(audioItem.url);
                            return true;
                        }

                        Intent downloadIntent = new Intent(
                            "com.quavero.ringtoneherovoiceml.savagee.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra(
                            "com.quavero.ringtoneherovoiceml.savagee.extra.FROM_URI",
                            audioItem.url);
                        downloadIntent.putExtra(
                            "com.quavero.ringtoneherovoiceml.savagee.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }

            case 13: // cancel download
            {
                // Cancelling needs the bound cache service. Without it the choice falls through.
                if (null != playlist && null != audioCacheService)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem)
                    {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;
            }

            case 14:
            case 15: // play
            {
                // Groups 14 and 15 both start the row.
                playTrackAt(index);
                trackEvent = true;
                break;
            }

            case 16: // pause
            {
                // Pause and stop act only on the row that is current in this list while the
                // service holds it.
                if (null != audioService && null != playlist &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
                    return true;
                }
                break;
            }

            case 17: // stop
            {
                if (null != audioService && null != playlist &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                    return true;
                }
                break;
            }

            case 18: // rewind
            {
                // Rewind. On the current row of the service's list it seeks to 0 and resets the
                // cached progress. On any other row it only resets the cached progress, which
                // needs the cache service. The list is redrawn when either happened.
                if (null != audioService && null != playlist)
                {
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (null != audioCacheService)
                        {
                            audioCacheService.updateProgress(playlist.getUrl(index), 0);
                        }
                        updated = true;
                    }
                    else if (null != audioCacheService)
                    {
                        audioCacheService.updateProgress(playlist.getUrl(index), 0);
                        updated = true;
                    }

                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: // delete
            {
                // Delete removes the cached copy, either directly or through the cache service's
                // delete intent.
                if (null != playlist)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem)
                    {
                        if (null != audioCacheService)
                        {
                            audioCacheService.deleteCachedFile(audioItem.url);
                            return true;
                        }

                        Intent deleteIntent = new Intent(
                            "com.quavero.ringtoneherovoiceml.savagee.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra(
                            "com.quavero.ringtoneherovoiceml.savagee.extra.FROM_URI",
                            audioItem.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        if (trackEvent)
        {
            buildEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    private void expandPlaylist()
    {
        // Rebuilds the list from resources through the manager. A playlist built with this
        // screen's key, modes and id, but without resource arrays, is placed in the manager's
        // static slot. The four array ids go in the intent with a request to save afterwards. The
        // refresh indicator runs until PLAYLIST_EXPANDED or an expansion error arrives.
        Intent intent = new Intent(
            "com.quavero.ringtoneherovoiceml.savagee.Audio352660.PlaylistManager.action.EXPAND", // action
            null, // uri
            getApplicationContext(), // context
            Audio352660_PlaylistManager.class); // service class

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio352660/playlist_823202_714185_352660";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio352660_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
            "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio352660_track_files);

        intent.putExtra(
                "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio352660_track_titles);

        intent.putExtra(
                "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio352660_track_descriptions);

        intent.putExtra(
                "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio352660_track_types);

        intent.putExtra(
            "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.FILENAME",
            "Audio352660_playlist.json");

        intent.putExtra(
            "com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intent);

        startRefreshAnimation();
    }

    // syncs up the cache state with the local files and the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, because the background pass reads the activity's playlist
         * and services through it.
         */
        Audio352660 activity;

        @Override
        protected final Object doInBackground(Object [] args)
        {
            // For each tracked row, cancellation is checked first. A downloaded record whose file
            // is gone, or with caching off, loses its downloaded flag. A DOWNLOADED state without
            // the flag gains the flag if the file exists, or else becomes NONE. With the service
            // known, queued rows download when auto-download is on, PLAYING or STREAMING rows that
            // are not playing become STOPPED, and the playing row gets STREAMING, PLAYING or
            // PAUSED. The result tells whether anything changed.
            boolean updated = false;

            if (null != activity.playlist &&
                null != activity.audioCacheService)
            {
                boolean streamCaching = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownload();

                if (null != activity.audioService)
                {
                    boolean serviceIsOurs = activity.playlist.isSameAs(
                        activity.audioService.getPlaylist());

                    // When the service holds another list, rows are compared with
                    // AudioItem.empty() instead of the service's item, and the serviceIsOurs
                    // checks below keep those rows from being marked as playing.
                    AudioItem playingItem = (serviceIsOurs ?
                        activity.audioService.getCurrentItem() : AudioItem.empty());

                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (null != audioItem)
                        {
                            String uri = audioItem.url;
                            boolean playing = audioItem.isSameTrack(playingItem);

                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    if (!(streamCaching &&
                                          activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        // file has been deleted by other means or cache has been disabled
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (CacheItem.CacheState.DOWNLOADED == cacheItem.state)
                                {
                                    if (streamCaching &&
                                        activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                if (autoCache && CacheItem.CacheState.QUEUED == state)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive())
                                    {
                                        activity.audioCacheService.downloadFile(audioItem.url);
                                    }
                                }
                                else if (CacheItem.CacheState.PLAYING == state ||
                                         CacheItem.CacheState.STREAMING == state)
                                {
                                    if (!serviceIsOurs || !playing)
                                    {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            if (serviceIsOurs && playing)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else // null == activity.audioService
                {
                    // Without the service, only the file checks run, so no playing states are
                    // touched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (null != audioItem)
                        {
                            String uri = audioItem.url;
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    boolean exists = streamCaching &&
                                        activity.cachedFileExists(cacheItem.fileName);

                                    if (!exists)
                                    {
                                        // file has been deleted by other means
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (CacheItem.CacheState.DOWNLOADED == cacheItem.state)
                                {
                                    boolean exists = streamCaching &&
                                        activity.cachedFileExists(cacheItem.fileName);

                                    if (exists)
                                    {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean)result;

            // Redraws only if the task was not cancelled, something changed and the list still
            // exists.
            if (!isCancelled() && updated && null != activity.recyclerView)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Type and title reported for analytics. The title is the same string used for the
        // toolbar.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio352660_activity_title);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running fetch and drops the item and service references before the superclass
        // tears the activity down.
        if (null != loadTask)
        {
            loadTask.cancel(true);
            loadTask = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Share is kept as an always-visible action with its icon when enabled, and removed
        // otherwise. The refresh item stays only when needRefresh is set, and a progress request
        // made before the menu existed starts now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (null != shareItem)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            Audio352660.this.refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            Audio352660.this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the superclass overload that also takes the inflater and a flag, here
        // false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each time the menu opens, checks the shuffle and repeat submenu entries that match the
        // saved modes.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (null != modeItem)
        {
            SubMenu subMenu = modeItem.getSubMenu();
            if (null != subMenu)
            {
                MenuItem initialItem = null;
                if (Playlist.ShuffleMode.SEQUENTIAL == getPlaylistMode())
                {
                    initialItem = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else
                {
                    initialItem = subMenu.findItem(R.id.shuffle_mode_on);
                }

                if (null != initialItem)
                {
                    initialItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (null != repeatItem)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (null != subMenu)
            {
                MenuItem initialItem = null;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                    {
                        initialItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        initialItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    }

                    case OFF:
                    default:
                    {
                        initialItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                }

                if (null != initialItem)
                {
                    initialItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults)
    {
        // The request code is the sound type passed by requestSetRingtone. A grant sets that sound
        // for pendingIndex, and a denial does nothing. Other codes go to the superclass, and the
        // pending request is cleared in every case.
        switch (requestCode)
        {
            case 3:
                if (grantResults.length > 0 &&
                    PackageManager.PERMISSION_GRANTED == grantResults[0])
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                    PackageManager.PERMISSION_GRANTED == grantResults[0])
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 1: // RINGTONE
                if (grantResults.length > 0 &&
                    PackageManager.PERMISSION_GRANTED == grantResults[0])
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
        Intent data)
    {
        // After the write-settings screen, granted access continues the parked request with the
        // storage permission step, and a refusal drops it. The superclass still sees every result.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION_AUDIO)
        {
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingIndex != -1)
                {
                    requestSetRingtone(pendingType, pendingIndex);
                }
            }
            else
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the content ad again once the superclass signals a delayed ad load.
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onClick(View view)
    {
        // Player buttons. Play hands this list to the service and plays its current row, or row 0
        // without a list. Pause and stop send the matching service actions. Previous and next go
        // through the service when it holds this list, and otherwise only move this list's current
        // row. Shuffle toggles and repeat cycles, each with a toast.
        if (view == null)
        {
            return;
        }

        final int id = view.getId();
        if (id == R.id.play)
        {
            if (null != audioService)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
                intent.putExtra(
                    "com.quavero.ringtoneherovoiceml.savagee.extra.TRACK_INDEX",
                    (null != playlist ? playlist.getCurrentIndex() : 0));
                intent.putExtra(
                    "com.quavero.ringtoneherovoiceml.savagee.extra.PLAYER_TYPE", 0);
                startService(intent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (null != audioService)
            {
                startService(new Intent(audioService.getPauseAction(),
                    null, Audio352660.this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (null != audioService)
            {
                startService(new Intent(audioService.getStopAction(),
                    null, Audio352660.this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            if (isServicePlayingPlaylist())
            {
                startService(new Intent(audioService.getPrevAction(),
                    null, Audio352660.this, audioService.getClass()));
            }
            else if (null != playlist)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isServicePlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(),
                    null, Audio352660.this, audioService.getClass()));
            }
            else if (null != playlist)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                case OFF: // change to repeat current track
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK: // change to repeat all tracks
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS: // change to repeat off
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }
}
