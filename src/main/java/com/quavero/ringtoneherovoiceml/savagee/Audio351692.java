/*
 * Runs a playlist screen. It builds or loads a list of tracks, shows it in a RecyclerView, and
 * drives a bound AudioService with play, pause, stop, seek, next and previous intents. It can also
 * send a chosen track to SetRingtoneService as ringtone, notification or alarm sound once
 * write-settings and storage permissions are granted. Loading, expanding and saving the list
 * happen in a playlist manager service whose local broadcasts reach PlaylistManagerReceiver, while
 * AudioServiceReceiver copies player state into the seek bar, times, title and play/pause buttons.
 * onStart binds the audio service and registers three receivers, and onStop saves the list,
 * cancels the sync task, unbinds and unregisters them, so each start is paired with one stop. The
 * track info dialogs (ids 2 and 3) get their text from background metadata tasks, and that text
 * survives recreation through the saved instance state.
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
 * Activity that plays the tracks of a playlist and lets the user set a track
 * as ringtone, notification sound or alarm sound.
 */
public class Audio351692 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Background pass that matches the cache service's record of each playlist track against the
     * files on disk and against what the audio service is playing. All state is read through the
     * activity field, which must be set before execute. The Boolean result tells onPostExecute
     * whether the rows need redrawing.
     */
    final class SyncTask extends AsyncTask {
        Audio351692 activity;

        /**
         * Returns true when any cache entry was changed. With a bound audio service it also
         * rewrites PLAYING, STREAMING and PAUSED marks to match the player. Without one it only
         * reconciles the downloaded flags with the files.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            // Make sure the cache states of the tracks match the cached files and the player

            boolean needRefresh = false;
            // The list is read into a local once, so the loop walks one list even if the field is
            // replaced on the main thread during the pass.
            Playlist playlist = activity.playlist;

            if (playlist != null && activity.cacheService != null) {
                // Both settings are read once per pass. With caching disabled, exists is false for
                // every entry, so each downloaded flag gets cleared.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    AudioItem nowPlaying = null;
                    // When the service holds another list, nowPlaying is AudioItem.empty() rather
                    // than the service's item. isCurrentItem is only acted on together with
                    // isNowPlayingList below.
                    boolean isNowPlayingList = playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isNowPlayingList) {
                        nowPlaying = activity.audioService.getCurrentItem();
                    } else {
                        nowPlaying = AudioItem.empty();
                    }
                    int itemCount = playlist.size();
                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // walk early. Updates already sent to the cache service are not undone.
                    for (int i = 0; i < itemCount && isCancelled() == false; i++) {
                        AudioItem playlistItem = playlist.getItem(i);
                        // A null entry is skipped rather than ending the pass.
                        if (playlistItem == null) {
                            continue;
                        }
                        String url = playlistItem.url;
                        boolean isCurrentItem = playlistItem.isSameTrack(nowPlaying);
                        // Only tracks known to the cache service have cache states to correct.
                        // Untracked tracks still reach the playback check further down.
                        if (activity.cacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);

                            // Has it been deleted?
                            if (cacheItem.downloaded) {
                                // it says it was downloaded. Make sure the file still exists
                                boolean exists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                // A downloaded flag with no file behind it is cleared and the list
                                // is marked for redraw.
                                if (!exists) {
                                    activity.cacheService.setDownloaded(url, false);
                                    needRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED state without the downloaded flag is settled either
                                // way: the flag is set when the file exists, otherwise the state
                                // drops back to NONE. Both outcomes ask for a redraw.
                                boolean exists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                if (exists == false) {
                                    // the file has been removed from the cache
                                    activity.cacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                } else {
                                    activity.cacheService.setDownloaded(url, true);
                                }
                                needRefresh = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Download items that are still queued for download
                            if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                // Only with auto download on does a QUEUED track start
                                // downloading, and live sources or items that are not downloadable
                                // are left queued.
                                if (playlistItem.isDownloadable() && !playlistItem.source.isLive()) {
                                    activity.cacheService.downloadFile(playlistItem.url);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                // A PLAYING or STREAMING mark may stay only on the service's
                                // current track of this list. Any other track carrying it is set
                                // to STOPPED. For example, track 2 marked PLAYING while the
                                // service plays track 5 becomes STOPPED.
                                if (isNowPlayingList == false || isCurrentItem == false) {
                                    activity.cacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }
                        }

                        // The service's current track takes its state from the player: STREAMING
                        // or PLAYING while playing, PAUSED while paused. A stopped player leaves
                        // the state unchanged.
                        if (isNowPlayingList && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                // It's the track that's playing
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.updateStatus(url, CacheItem.CacheState.STREAMING);
                                    needRefresh = true;
                                } else {
                                    activity.cacheService.updateStatus(url, CacheItem.CacheState.PLAYING);
                                    needRefresh = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.updateStatus(url, CacheItem.CacheState.PAUSED);
                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run, and playback marks
                    // are left as they are.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && isCancelled() == false; i++) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String url = playlistItem.url;
                        if (activity.cacheService.isTracked(url) == false) {
                            continue;
                        }
                        CacheItem cacheItem = activity.cacheService.getItem(url);

                        // Has it been deleted?
                        if (cacheItem.downloaded) {
                            // it says it was downloaded. Make sure the file still exists
                            boolean exists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                            if (!exists) {
                                activity.cacheService.setDownloaded(url, false);
                                needRefresh = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean exists = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                            if (exists) {
                                activity.cacheService.setDownloaded(url, true);
                            } else {
                                // the file has been removed from the cache
                                activity.cacheService.updateStatus(url, CacheItem.CacheState.NONE);
                            }
                            needRefresh = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // no cache service to sync with
                AudioCacheService cacheService = activity.cacheService;
            }
            // Boxed because the raw AsyncTask passes its result as Object, and onPostExecute
            // unboxes it again.
            return new Boolean(needRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. A cancelled task, a pass with no changes or a missing recycler
         * view leaves the list alone; otherwise every row is redrawn.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean needRefresh = ((Boolean) result).booleanValue();
            if (isCancelled() == false) {
                if (needRefresh && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR result broadcasts of
     * SetRingtoneService, and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives updates from the AudioService running in the background.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored while the service is unbound or holds a different list, so
         * playback started from another screen does not move this screen's controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingThisList()) {
                return;
            }
            // STATE_CHANGED carries a PlayerState constant name. valueOf throws if the extra is
            // missing or is not one of the names.
            if ("com.quavero.ringtoneherovoiceml.savagee.broadcast.STATE_CHANGED".equals(action)) {
                // the audio service state changed and the UI needs to reflect this
                String state = intent.getStringExtra("com.quavero.ringtoneherovoiceml.savagee.extra.STATE");
                intent.getIntExtra("com.quavero.ringtoneherovoiceml.savagee.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing counts as active. The title comes from the service, the pause
                    // button shows, blinking stops, and the bar and time go back to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // The seek bar is looked up again because onStop clears the field. The title
                    // is blanked unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) Audio351692.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes the bar's max, the position and the total time through
                    // updateSeekBarAndControls, which also restarts the once-a-second progress
                    // updater.
                    case Playing:
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                }
                // After any state change every row is redrawn, so the list reflects the new player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.quavero.ringtoneherovoiceml.savagee.broadcast.POSITION_CHANGED".equals(action)) {
                // Position and time text move together. With no seek bar, as after onStop, the
                // update is dropped.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.quavero.ringtoneherovoiceml.savagee.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.quavero.ringtoneherovoiceml.savagee.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the no-track string. A non-empty text that
                // arrives while the service is stopped becomes an empty title, unless the no-track
                // string is already showing.
                String nowPlayingText = intent.getStringExtra("com.quavero.ringtoneherovoiceml.savagee.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        // once stopped, clear the text unless it shows "no track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.quavero.ringtoneherovoiceml.savagee.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.quavero.ringtoneherovoiceml.savagee.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title. A null message leaves the title as
                // it was.
                String message = intent.getStringExtra("com.quavero.ringtoneherovoiceml.savagee.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded list replaces this.playlist,
     * takes over the stored shuffle and repeat modes, and goes to the audio service when that
     * service had no list or was playing this one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isNowPlayingList is computed against the old list before the field is replaced. A
            // service with no list counts as playing this one, so it receives the new list.
            if ("com.quavero.ringtoneherovoiceml.savagee.Audio351692.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isNowPlayingList = false;
                if (audioService != null) {
                    Playlist nowPlaying = audioService.getPlaylist();
                    isNowPlayingList = (nowPlaying == null) || nowPlaying.isSameAs(playlist);
                }

                // The modes are read before the swap because getRepeatMode and getShuffleMode can
                // fall back to the current playlist's own fields.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the loaded list over through its static current slot. A null
                // there skips every update below.
                Playlist newPlaylist = Audio351692_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylistWithService carries the service's current track index over to
                    // the new list and passes the list to a bound service.
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // audioService cannot be null here, because isNowPlayingList stays false when
                    // there is no service.
                    if (isNowPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBarAndControls();
                    if (audioService != null) {
                        // If the service is paused on this list, the time starts blinking, as it
                        // would after a Paused broadcast.
                        if (isServicePlayingThisList()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.quavero.ringtoneherovoiceml.savagee.Audio351692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // not loaded -- we'll need to expand it
                expandPlaylist();
            } else if ("com.quavero.ringtoneherovoiceml.savagee.Audio351692.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as PLAYLIST_LOADED, but with no save request, since
                // expandPlaylist already asks the manager to save after expanding. It also skips
                // the control refresh and stops the refresh spinner.
                boolean isNowPlayingList = false;
                if (audioService != null) {
                    Playlist nowPlaying = audioService.getPlaylist();
                    isNowPlayingList = (nowPlaying == null) || nowPlaying.isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio351692_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isNowPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stopped even when no list arrived, so an empty result does not leave the spinner
                // running.
                stopRefreshAnimation();
            } else if ("com.quavero.ringtoneherovoiceml.savagee.Audio351692.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.quavero.ringtoneherovoiceml.savagee.Audio351692.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The ERROR broadcast names a PlaylistStatus. Only ERROR_EXPANDING stops the
                // spinner; save and load errors change nothing on screen.
                String tmp = intent.getStringExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.STATUS");
                if (tmp != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(tmp);

                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private SyncTask syncTask;
    /**
     * True from onServiceConnected until a disconnect or onStop. bindRequested stays true from
     * bindService until onStop, so each bind is unbound exactly once.
     */
    private boolean serviceBound = false;
    /**
     * When set, refreshAdapter or onServiceConnected plays track 0. onCreate clears it.
     */
    private boolean autoPlayPending;
    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;
    private boolean retainingInstance;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It is played once both the
     * list and the service are ready, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records a spinner request made while the refresh menu item did not exist yet.
     * onCreateOptionsMenu honours it once the item is there.
     */
    private boolean startProgressPending;
    /**
     * Tells onCreateOptionsMenu whether to keep the refresh item. It is set for expandable lists
     * and saved across recreation.
     */
    private boolean needRefresh;
    /**
     * The list shown on screen. After onServiceConnected it can be the same object the service
     * plays from.
     */
    private Playlist playlist;
    boolean showingTrackInfo;
    /**
     * True when the list is built by the manager service and kept in its JSON file rather than
     * built straight from resources. It decides the onRestart and onStop save paths.
     */
    private boolean playlistExpandable;

    private static boolean isActive = true;

    /**
     * -1 means not yet resolved. onCreate fills it from AppLabel.
     */
    int appNameResId = -1;

    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info dialog 3 is fetching. It is saved as a Parcelable so the fetch can run again
     * after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream whose metadata came back empty. shouldRefreshInfo refuses to
     * fetch that URL again.
     */
    volatile String lastBadHtml;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Sound type held across the permission steps: 1 ringtone, 2 notification, 3 alarm. -1 means
     * nothing is pending, and the flow resets it on every exit.
     */
    private int pendingType = -1;
    /**
     * List position paired with pendingType, also -1 when nothing is pending.
     */
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Starting tints, replaced by applyThemeColors during onCreate and again when the toolbar
     * palette arrives.
     */
    private int activeColor = -536870913, inactiveColor = -536870913;
    private boolean bindRequested = false;
    private AudioService audioService;

    /**
     * Set by cacheConnection. While cacheService is null, cache actions are sent to
     * AudioCacheService as intents instead of direct calls.
     */
    private boolean cacheBound;
    private CacheConnectionHandle cacheHandle;
    private AudioCacheService cacheService;

    /**
     * Feature switches for the context menu actions, all starting as true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped by blinkHelper on each tick to show or hide the current time.
     */
    private boolean blinkOn = false;
    /**
     * Last text given to setTrackTitle. It is kept even when no title view exists and is saved
     * across recreation.
     */
    private String statusText;

    /**
     * Created with the activity, so runnables posted to it run on the main thread where dialogs
     * and views may be touched.
     */
    final private Handler handler = new Handler();

    private SeekBar seekBar;
    private TextView currentTimeView;

    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;

    private static AndromoActivity.ParentChecker parentCheck = new AndromoActivity.ParentChecker();

    /**
     * Builds the share text for an item. For example, title "A" with artist "B" and year "C"
     * gives "A (B, C)". When the item is streamable, a space and its URL follow. Without a title
     * the URL is used on its own.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                // The third detail shown is item.year.
                String genre = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveGenre = genre != null && genre.length() > 0;
                if (haveArtist || haveAlbum || haveGenre) {
                    desc = title + " (";
                    if (haveArtist) {
                        desc = desc + artist;
                        if (haveAlbum) {
                            desc = desc + ", " + album;
                        }
                        if (haveGenre) {
                            desc = desc + ", " + genre;
                        }
                    } else if (haveAlbum) {
                        desc = desc + album;
                        if (haveGenre) {
                            desc = desc + ", " + genre;
                        }
                    } else if (haveGenre) {
                        desc = desc + genre;
                    }
                    desc = desc + ")";
                } else {
                    desc = title;
                }
                // The URL is appended only for remote items, after a space when text comes before
                // it.
                if (item.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.url;
                }
            } else {
                // Without a title the URL alone is used, and an empty URL leaves desc empty.
                String filePathOrURI = item.url;
                if (filePathOrURI != null && filePathOrURI.length() > 0) {
                    desc = item.url;
                }
            }
        }
        // Even an empty desc goes through the listening_to format string.
        return getString(R.string.listening_to, desc);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio351692_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is answered by the shared ParentChecker using the
        // "material" key.
        return parentCheck.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the playlist manager service to load the list from its JSON file, passing maxAgeMillis
     * as the max-age extra. onCreate passes 3600000 × 24 = 86,400,000 ms, one day, or 0 when track
     * info was showing or pending; onRestart passes one day. The reply arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.quavero.ringtoneherovoiceml.savagee.Audio351692.PlaylistManager.action.LOAD",
                null, this, Audio351692_PlaylistManager.class);
        loadIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.FILENAME", "Audio351692_playlist.json");
        loadIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The group id selects the action and the item id carries the list position set in
     * onCreateItemContextMenu. Id -1 or an unknown group goes to the base class. A handled group
     * returns true even when a feature flag or a missing list made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: // ringtone
                if (ringtoneEnabled) {
                    // Setting a sound first needs write-settings access. When that is present the
                    // storage permission step follows, and setRingtone runs at the end. Without
                    // it, the user is sent to the settings screen and onActivityResult picks the
                    // flow up again.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;

            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;

            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;

            case 4: // share
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(id);
                        if (playlistItem != null) {
                            String msg = describeItem(playlistItem);
                            // An empty description falls back to listening_to with the app label.
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppLabel.getText(this, appNameResId));
                            }
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            startActivity(shareIntent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 6: // get track info
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(id);
                    if (playlistItem != null) {
                        playlistItem.source.isLive();
                        // Dialog 3 is the progress spinner, and onPrepareDialog starts the
                        // metadata fetch for pendingItem.
                        pendingItem = playlistItem;
                        showDialog(3);
                    }
                }
                break;

            case 11: { // add to cache with autoplay
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(id);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.source.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so
                        // intents created for different tracks do not match and replace one
                        // another.
                        int requestCode = IdGenerator.next();
                        Playlist nowPlaying = playlist;

                        // The intent that plays the item once its download has finished
                        String title = playlistItem.title;
                        // The play intent is what the cache fires after the download. It names the
                        // track index, the list id, the manager's name prefix and, when present,
                        // the title, so the service can find the track.
                        Intent playIntent = new Intent("com.quavero.ringtoneherovoiceml.savagee.audio.action.PLAY",
                                null, Audio351692.this, AudioService.class);
                        playIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.PLAYER_TYPE", 0);
                        if (nowPlaying != null) {
                            playIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.PLAYLIST_ID", nowPlaying.id);
                        }
                        playIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.PLAYLIST_MANAGER_PREFIX", Audio351692_PlaylistManager.getNamePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.TITLE", title);
                        }

                        // Add the intent that reloads the playlist through the PlaylistManager service
                        Intent loadPlaylistIntent = Audio351692_PlaylistManager.getLoadIntent(this, "Audio351692_playlist.json");
                        // The play intent also carries a PendingIntent for the manager's load
                        // intent for the same JSON file.
                        playIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a bound cache service the same request goes to AudioCacheService
                        // as a DOWNLOAD intent, with the autoplay flag and play intent attached.
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(playlistItem.url, false, true, playPendingIntent);
                            } else {
                                Intent downloadFromIntent = new Intent("com.quavero.ringtoneherovoiceml.savagee.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadFromIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.FROM_URI", playlistItem.url);
                                downloadFromIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.AUTOPLAY", true);
                                downloadFromIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadFromIntent);
                            }
                            notifyPlaybackEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: { // add to cache
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(id);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(playlistItem.url);
                        } else {
                            Intent downloadFromIntent = new Intent("com.quavero.ringtoneherovoiceml.savagee.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadFromIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.FROM_URI", playlistItem.url);
                            downloadFromIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.AUTOPLAY", false);
                            startService(downloadFromIntent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs a bound cache service; without one nothing happens.
            case 13: { // cancel pending download
                if (playlist != null && cacheService != null) {
                    AudioItem playlistItem = playlist.getItem(id);
                    if (playlistItem != null) {
                        cacheService.cancelDownload(playlistItem.url);
                    }
                }
                break;
            }

            // Both ids take the same path through playTrackAt.
            case 14: // play
            case 15: // play without adding to cache
                playTrackAt(id);
                notifyPlaybackEvent();
                getActivityTitleForAnalytics();
                break;

            // Pause acts only when the service holds this list and id is its current index; other
            // rows are ignored.
            case 16: { // pause
                boolean isNowPlayingList = (audioService != null)
                        && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist());
                if (isNowPlayingList) {
                    boolean isPlayable = playlist.isCurrentIndex(id);
                    if (isPlayable) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }

            case 17: { // stop
                boolean isNowPlayingList = (audioService != null)
                        && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist());
                if (isNowPlayingList) {
                    boolean isPlayable = playlist.isCurrentIndex(id);
                    if (isPlayable) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }

            // For the service's current track the player also seeks to 0 and the cached progress
            // is zeroed. For any other track only the cached progress is zeroed, which needs the
            // cache service. The rows are redrawn only if something was reset.
            case 18: { // reset progress
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.updateProgress(playlist.getUrl(id), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUrl(id), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached copy, directly when the cache service is bound and through a
            // DELETE intent otherwise.
            case 19: { // delete from cache
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(id);
                    if (playlistItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(playlistItem.url);
                        } else {
                            Intent deleteFromIntent = new Intent("com.quavero.ringtoneherovoiceml.savagee.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteFromIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.FROM_URI", playlistItem.url);
                            startService(deleteFromIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Handles the transport buttons. Play hands this list to the service first, so it takes the
     * service over from any other list. Prev and next go to the service only while it plays this
     * list; otherwise they move the list's own current index and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // First make sure the service is set up with this list
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                // The start track is the list's current index, or 0 with no list. Player type 0
                // matches the bind intent sent in onStart.
                Intent playNowIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playNowIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playNowIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.PLAYER_TYPE", 0);
                startService(playNowIntent);
                notifyPlaybackEvent();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            if (isServicePlayingThisList()) {
                Intent previousIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(previousIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isServicePlayingThisList()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
            // toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Builds the controls and list view, restores track info and flags after recreation, then
     * obtains the playlist. An expandable list is loaded in the background; any other list is
     * built here. Playback itself waits for the service bind in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used for every register and unregister call, so onStart must not run before onCreate has
        // set it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio351692_activity_title);
        // The controls layout is put into the stub here. With View.NO_ID the inflated root keeps
        // the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility later. The other buttons only need the click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio351692.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio351692.this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(Audio351692.this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(Audio351692.this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(Audio351692.this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(Audio351692.this);
        }

        // The view is used without null checks in other methods, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppLabel.getResId(this);
        }

        // whether track info was being shown or fetched before the restart
        boolean trackInfoPending;
        // After recreation the track info fields, the title, the spinner request and the list kind
        // are read back from the keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // A requested track is not played here. refreshAdapter or onServiceConnected plays it,
        // whichever first has both the list and the service.
        Intent i = getIntent();
        if (i != null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Unless the manager is already loading or expanding, an expandable list is loaded in the
        // background and any other list is built synchronously from resources.
        if (!Audio351692_PlaylistManager.isBusyLoading(this)) {
            // Expandable lists go through the manager and also keep the refresh menu item.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio351692_track_types, R.array.Audio351692_track_files);
            if (playlistExpandable) {
                // load the playlist in the background
                needRefresh = true;
                // The max age is one day (86,400,000 ms) normally, and 0 when track info was open
                // or being fetched.
                long maxAgeMillis = !showingTrackInfo && !trackInfoPending ? 3600000L * 24L : 0;
                loadPlaylist(maxAgeMillis);
            } else {
                // A fixed list is built at once from the four resource arrays and shown. It gets
                // the same key and class-name id that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio351692/playlist_823202_714185_351692";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio351692_track_files,
                        R.array.Audio351692_track_titles,
                        R.array.Audio351692_track_descriptions,
                        R.array.Audio351692_track_types);
                tracks.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = this.getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        } else {
            // the manager is already loading or expanding; its broadcast brings the playlist

            if (savedInstanceState == null) {
                // On a fresh start the flags come from the resources; after recreation the
                // restored values stand.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio351692_track_types, R.array.Audio351692_track_files);
            }
            // An expand already running in the manager service gets its spinner back after a restart.
            if (Audio351692_PlaylistManager.isExpanding(this)) {
                // Shows the spinner when the manager is already expanding.
                startRefreshAnimation();
            }
        }

        // media volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Only the rotation value is stored.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // apply theme-dependent tints to icons
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the track info view that onPrepareDialog fills. Dialog 3 is the spinner shown
     * while the info is fetched. Closing dialog 2 by OK or cancel clears showingTrackInfo, which
     * onPrepareDialog and onSaveInstanceState read.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the running task and drops pendingItem.
                        // removeDialog discards the managed dialog, so it is built afresh next
                        // time.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * The share item is pinned to the toolbar with its icon. The refresh item is kept only for
     * expandable lists, and its reference is stored so the spinner can start later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = true;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed starts here, once refreshItem is known.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
    }

    /**
     * Cancels any running info task and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items not handled here, including the shuffle items, are passed to the base class. Its
     * answer decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        String msg = "";
        int id = item.getItemId();
        switch (id) {
            // Scrolls to the current track only when the list's current index is valid.
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            // Saves the scroll position first, then asks the manager to rebuild the list from
            // resources, which also starts the spinner.
            case R.id.refresh:
                savePrefs();
                expandPlaylist();
                notifyPlaybackEvent();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            // Prefers the service's now-playing text, skipping the no-track string, and adds the
            // URL for a remote track. Without a service track it describes the list's current
            // item. An empty result falls back to the app label.
            case R.id.share:
                // Check if there's a player object
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeItem(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppLabel.getText(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                break;

            // The mode is applied, but handled stays false, so the base class also sees the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            boolean result = super.onOptionsItemSelected(item);
            if (result) {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Saves the scroll position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePrefs();
        retainingInstance = false;
    }

    /**
     * For id 2, the dialog is filled from the trackInfo fields. Each section (artist, album, year,
     * stream status, description) shows with its heading and divider only when its text is
     * non-empty. For id 3, the fetch for pendingItem starts: live streams through
     * MetadataLoadTask, assets from the APK, and other items through MetadataFetcher.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String value = trackInfoTitle;
                    if (value == null || value.length() == 0) {
                        value = getString(R.string.track_has_no_title);
                    }
                    textView.setText(value);
                }

                // Artist, album, year, stream and description repeat the same rule: empty or null
                // text hides the heading, the line and the text; otherwise all three show.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                final TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (descText != null)
                        descText.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it happens after the view is laid out,
                            // restoring the offset saved in onSaveInstanceState.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // starts the task that gets the track info of the pending item
            AudioItem item = pendingItem;
            // Without a pending item, the else branch closes the spinner and reports an error.
            if (item != null) {
                // A live stream whose URL last returned empty metadata is not fetched again; the
                // item's own title and description are shown at once.
                if (item.source.isLive()) {
                    boolean shouldRefresh = shouldRefreshInfo(item.url);
                    if (shouldRefresh) {
                        pendingItem = item;
                        // receives the stream metadata once it has been loaded
                        MetadataLoadTask.DownloadListener metadataCallback = new MetadataLoadTask.DownloadListener() {
                            public void onMetadataLoaded(StreamMetadata metadata) {
                                // Empty metadata records the URL in lastBadHtml, so the next
                                // request for it skips the fetch. Any usable result clears the
                                // record.
                                if (metadata != null && metadata != StreamMetadata.empty()) {
                                    lastBadHtml = null;
                                } else {
                                    lastBadHtml = item.url;
                                }
                                showTrackInfo(item, metadata);
                            }

                            public void onError(String url, int code) {}
                        };
                        MetadataLoadTask task = new MetadataLoadTask(metadataCallback);
                        infoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                    return;
                }
                pendingItem = item;
                // receives the metadata of an asset or a remote file
                // Null info (tags that cannot be read) shows the item's own title and description.
                final TrackInfoListener callback = new Audio351692_TrackInfoListener(this, item);
                // An asset is opened from the APK at the list folder plus the item URL. For
                // example, folder "F" and URL "a.mp3" give "F/a.mp3", and an empty folder leaves
                // "a.mp3".
                if (item.isAsset()) {
                    // built-in asset, load the metadata directly from the file
                    AssetInfoTask task = new AssetInfoTask(callback);
                    infoTask = task;

                    // load this item, using the playlist folder if any
                    try {
                        String url = item.url;

                        // A pending item restored before the playlist loads uses the folder that
                        // both builds of the list are given.
                        String artFolder = playlist != null ? playlist.folder : "Audio351692/playlist_823202_714185_351692";
                        String fullURL = url;
                        if (artFolder != null && "".equals(artFolder) == false) {
                            fullURL = artFolder + '/' + fullURL;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullURL)});
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(
                                            Audio351692.this,
                                            getString(R.string.error_getting_track_info,
                                                    getString(R.string.asset_prefix),
                                                    item.url,
                                                    ex.toString()),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                } else {
                    // remote file, fetch the info
                    MetadataFetcher fetcher = new MetadataFetcher(callback);
                    // Remote files are handled by MetadataFetcher with the same callback; results
                    // come back through Audio351692_TrackInfoListener.
                    infoTask = fetcher;
                    fetcher.execute(new String[]{item.url});
                }
            } else {
                // With no pending item, the spinner is closed through the handler and an error
                // toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Audio351692.this, R.string.error_cant_get_this_items_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the menu items of the current shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                int selectedItem = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on
                        ;
                mi = sm.findItem(selectedItem);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                int selectedItem = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        selectedItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedItem = R.id.repeat_mode_all;
                        break;
                }
                mi = sm.findItem(selectedItem);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type given to requestPermissions, so 1, 2 and 3 map to
     * ringtone, notification and alarm. A denied or empty result sets nothing. Other codes go to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        boolean handled = false;
        switch (requestCode) {
            case 1: // ringtone
                handled = true;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // notification sound
                handled = true;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // alarm sound
                handled = true;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
        }

        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending values are cleared whatever the outcome, so a later grant cannot reuse an
        // old position.
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * For an expandable list, coming back to the screen either reloads or re-expands, depending on
     * the manager's status. EXPANDED starts a new expand, SAVED starts a load with the one-day max
     * age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.checkPendingAd();
            PlaylistStatus status = Audio351692_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(3600000L * 24L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Set when a configuration change keeps the instance; the next onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every field is written each time, including null strings. The scroll offset is written only
     * while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live scroll view so the description reopens at the same
        // place.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressPending);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Records the player type preference, binds the audio service, registers the receivers and
     * draws the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested keeps a second bind from being issued until onStop unbinds.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.quavero.ringtoneherovoiceml.savagee.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and clears the field, which keeps the registrations paired.
        if (audioReceiver == null) {
            // receives the audio service state notifications
            IntentFilter filter = new IntentFilter("com.quavero.ringtoneherovoiceml.savagee.broadcast.STATE_CHANGED");
            filter.addAction("com.quavero.ringtoneherovoiceml.savagee.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quavero.ringtoneherovoiceml.savagee.broadcast.POSITION_CHANGED");
            filter.addAction("com.quavero.ringtoneherovoiceml.savagee.broadcast.TRACK_CHANGED");
            filter.addAction("com.quavero.ringtoneherovoiceml.savagee.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // receives the results of setting a ringtone
            IntentFilter filter = new IntentFilter("com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // receives the playlist notifications (e.g., Playlist Saved)
            IntentFilter filter = new IntentFilter("com.quavero.ringtoneherovoiceml.savagee.Audio351692.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quavero.ringtoneherovoiceml.savagee.Audio351692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quavero.ringtoneherovoiceml.savagee.Audio351692.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quavero.ringtoneherovoiceml.savagee.Audio351692.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quavero.ringtoneherovoiceml.savagee.Audio351692.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The controls are drawn with whatever service state is known now; onServiceConnected
        // draws them again once the binder arrives.
        updateSeekBarAndControls();
    }

    /**
     * Saves an expandable list, cancels the sync task, unbinds the service, unregisters the
     * receivers, drops cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is written to its JSON file unless the manager is already saving.
        if (playlistExpandable) {
            // save the playlist to a file so it can be loaded later

            if (Audio351692_PlaylistManager.isBusySaving(this) == false) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // A bind still pending, or kept after a disconnect, is released too, and both flags are
        // cleared so the next onStart binds again.
        if (bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached title view and seek bar are dropped, so later updates look them up again, and
        // progressUpdater stops on its next tick.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A vibrant value of -1 leaves the controls' background alone. darkVibrant is passed on to
     * applyThemeColors, where -1 means the theme colours are used.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int darkVibrant) {
        if (vibrant != -1) {
            toolbarColor = vibrant;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(darkVibrant);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows the playlist in the list and starts the auto-play track if one is pending.
     */
    private void refreshAdapter() {
        // Creates the adapter on first use and otherwise swaps in the current list. It then
        // scrolls to the row index saved by savePrefs, 0 when none is stored.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio351692));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int lastIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }

        // Auto-play needs both a list and a service. An explicit track wins over autoPlayPending.
        // Playback starts only when the service is stopped, or paused on a different list.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isNowPlayingList = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or is paused on a different
                // list, so it does not interrupt playback.
                if (audioService.isStopped() || (audioService.isPaused() && !isNowPlayingList)) {
                    playTrackAt(autoPlayTrack);
                }
                // The requested track is used up even when the busy service kept it from starting.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isNowPlayingList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isNowPlayingList)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }

    }

    /**
     * Preferences that hold the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.quavero.ringtoneherovoiceml.savagee.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored REPEAT_MODE name decides, OFF when none is stored. valueOf throws on a stored
     * name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // a stored preference for the repeat mode wins
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // a stored preference for the shuffle mode wins
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            shuffleMode = (playlist != null) ? playlist.shuffleMode : ((audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    /**
     * Lowercases "Audio" and adds "_event", giving "audio_event".
     */
    private static String notifyPlaybackEvent() {
        String tag = "Audio";
        return tag.toLowerCase() + "_event";
    }

    /**
     * True for any non-null URL other than lastBadHtml. For example, with lastBadHtml "x", url "x"
     * gives false, "y" gives true and null gives false.
     */
    private boolean shouldRefreshInfo(String url) {
        boolean shouldRefresh = false;
        if (url != null && url.equals(lastBadHtml) == false) {
            shouldRefresh = true;
        }
        return shouldRefresh;
    }

    /**
     * False without a cache service or with an empty name. Otherwise the cache service turns the
     * name into a path, which is checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null
                && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * When the service holds no list, the new one is simply handed over. If the service's list
     * equals the current one, only the player state is copied. If it is a different list, the
     * method returns without touching the service. Otherwise the new list's current index is set
     * to the service's track before hand-over.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist nowPlaying = audioService.getPlaylist();
            if (nowPlaying != null) {
                Playlist.prepare();
                if (!nowPlaying.isEqualTo(playlist)) {
                    if (!nowPlaying.isSameAs(newPlaylist)) {
                        return;
                    }
                    // keep the track that the service is playing selected
                    int index = nowPlaying.getCurrentIndex();
                    // Example: service index 3, whose item matches the current item, keeps 3. If
                    // they differ, the current item is looked up in the new list first as an item
                    // and then by URL. A final -1 leaves the new list's index unchanged.
                    AudioItem item = (index != -1) ? nowPlaying.getItem(index) : null;
                    if (index == -1 || !AudioItem.areSameTrack(item, audioService.getCurrentItem())) {
                        item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player's state is copied onto the list so that savePrefs can store it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * With -1, the active colour is the toolbar theme's primary text colour; otherwise it is
     * darkVibrant. The inactive colour is the theme's secondary text colour, derived with the
     * active colour, and tints the shuffle and repeat indicators. All other controls take the
     * active colour.
     */
    private void applyThemeColors(int darkVibrant) {
        // tints the player controls with the toolbar theme colors

        if (darkVibrant == -1) {
            int themeId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.obtainTheme(this, themeId));
            }
        } else {
            activeColor = darkVibrant;
        }

        // The inactive colour starts as the active one, so it stays the same when no toolbar theme
        // resolves.
        inactiveColor = activeColor;
        int themeId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.obtainTheme(this, themeId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imView != null) {
            imView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imView != null) {
            imView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * The list built here goes into the manager's current slot before the EXPAND request. The
     * request passes the four resource array ids and the file name, with save-after-expanding set.
     * The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        // rebuild the playlist from the track resources; the playlist manager reports back when done
        Intent expandIntent = new Intent("com.quavero.ringtoneherovoiceml.savagee.Audio351692.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio351692_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio351692/playlist_823202_714185_351692";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        // The expander gets the same key and id as the fixed list built in onCreate, and the
        // current shuffle and repeat modes.
        Audio351692_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.FILES_RES_ID", R.array.Audio351692_track_files);
        expandIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio351692_track_titles);
        expandIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio351692_track_descriptions);
        expandIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio351692_track_types);

        expandIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.FILENAME", "Audio351692_playlist.json");
        expandIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * The SAVE intent carries only the file name; the list itself reaches the manager through its
     * current slot, set just before.
     */
    private void savePlaylist() {
        Intent tmp = new Intent("com.quavero.ringtoneherovoiceml.savagee.Audio351692.PlaylistManager.action.SAVE",
                null, this, Audio351692_PlaylistManager.class);
        tmp.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.FILENAME", "Audio351692_playlist.json");
        Audio351692_PlaylistManager.setCurrentPlaylist(playlist);
        startService(tmp);
    }


    /**
     * Save preferences to local app storage.
     */
    private void savePrefs() {
        // Stores the first fully visible row, 0 when none. For an existing list it also stores the
        // player state and current index. commit writes synchronously, so the values are on disk
        // before onPause returns.
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    int currentIndex = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", currentIndex);
                }
                editor.commit();
            }
        }
    }

    /**
     * Service connection which receives the binder of the audio service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The binder holds a reference to the service. Once it is resolved, the controls are
        // redrawn and the two lists reconciled. An empty service gets this list; a service holding
        // the same list lends its own instance, so screen and service share one object; a
        // different list is left alone. Any pending auto-play runs afterwards.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();

            serviceBound = true;

            updateSeekBarAndControls();

            if ((audioService != null) && isServicePlayingThisList() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // Reconciling is skipped when no list exists yet; PlaylistManagerReceiver hands a
            // later list to the service.
            if (playlist != null && audioService != null) {
                Playlist nowPlaying = audioService.getPlaylist();
                if (nowPlaying == null || nowPlaying.size() == 0) {
                    // give the service the current playlist so that it has something to play
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(nowPlaying)) {
                        // use the list that the service is playing
                        playlist = nowPlaying;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(nowPlaying);
                        }
                    }
                }
                // Here auto-play starts without the stopped-or-paused check that refreshAdapter
                // applies.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag changes. audioService keeps its last reference, and bindRequested stays
        // set so onStop still unbinds.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Fills cacheService on connect and points it at the shared cache file, merging this screen's
     * cache file into it. A disconnect clears cacheBound and cacheHandle.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();

            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio351692_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Blinks the current time while the player is paused.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the time when blinkOn was true and hides it otherwise, then flips
            // blinkOn.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(Audio351692.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                Audio351692.this.blinkOn = !Audio351692.this.blinkOn;
            }
        }
    });

    /**
     * Leaves the time visible after stopping. With no time view the timer is not stopped.
     */
    private void stopBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the type and position first. Without storage permission it either shows the rationale
     * dialog or asks directly, with the type as request code so onRequestPermissionsResult can map
     * it back. With permission it sets the sound at once and clears the pending values.
     */
    private void requestStoragePermission(int type, final int position) {
        pendingType = type;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingType serves as the request code, since
                                        // the dialog answers after this method has returned.
                                        ActivityCompat.requestPermissions(Audio351692.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // there is permission, go ahead and set the ringtone

            int ringtoneType = RingtoneManager.TYPE_RINGTONE;
            // Type 1, 2 and 3 map to the ringtone, notification and alarm constants. Any other
            // value sets nothing.
            switch (type) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(position, ringtoneType);
                    break;

                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(position, ringtoneType);
                    break;

                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(position, ringtoneType);
                    break;

                default:
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * False whenever the service or the list is missing; otherwise Playlist.isSameAs decides.
     */
    private boolean isServicePlayingThisList() {
        boolean isPlayingThisList = (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
        return isPlayingThisList;
    }

    /**
     * Applies the mode to this list and to the service's list. Turning shuffle on reshuffles this
     * list, and the service's list too unless hasSameContent reports it matches this one. The mode
     * is then stored under PLAYLIST_MODE, and a non-empty message is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist nowPlaying = audioService != null ? audioService.getPlaylist() : null;
        if (nowPlaying != null) {
            nowPlaying.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !nowPlaying.hasSameContent(playlist) : true) {
                    nowPlaying.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // Stored so getShuffleMode returns this mode on later screens and after restarts.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the service and the list, updates the icon, stores REPEAT_MODE for
     * getRepeatMode, and toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the position is valid and
     * the item is not a live stream, plus the isWifiOnly check for ringtones. Only then does
     * SetRingtoneService get the item, the list folder and the type. Each failed check shows a
     * toast, most of them naming the sound type.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false) {
            String typeName = getTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem iter = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
            if (iter != null) {
                if (iter.source.isLive()) {
                    String typeName = getTypeName(ringtoneType);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                } else {
                    // For ringtones, isWifiOnly must return true; otherwise the
                    // unable_to_set_ringtone_on_wifi toast is shown.
                    if (!isWifiOnly() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtone = new Intent(Audio351692.this, SetRingtoneService.class);
                        setRingtone.putExtra("com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.AUDIO_ITEM", iter);
                        setRingtone.putExtra("com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtone.putExtra("com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtone);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and kept; when none is found the text is dropped.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the list's current index and looks the item up through the adapter. Only with an item
     * and a service does it hand the list to the service and send PLAY with the index. A negative
     * or out-of-range index is left to Playlist and the adapter to handle.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem playlistItem = null;
        // The adapter must already be set, so this needs refreshAdapter to have run.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            playlistItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if (playlistItem != null && audioService != null) {
            // First make sure the service is set up with this list
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playNowIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playNowIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.TRACK_INDEX", trackIndex);
            startService(playNowIntent);

            // Clearing trackTitleView makes the next setTrackTitle look the view up again, and
            // lets updateSeekBarAndControls take the service's title.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playNowIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarAndControls();
            }
        }
    }

    /**
     * The view is looked up once and kept. blinkHelper and stopBlink also use the cached field.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50, and
     * onActivityResult continues the flow. Cancel, dismiss or any other button clears the pending
     * values.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.quavero.ringtoneherovoiceml.savagee"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Called from the metadata callbacks. The work is posted to the handler so the dialog changes
     * run on the main thread. It closes the spinner, fills the trackInfo fields and opens dialog
     * 2. Artist, album and year are set blank here.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastStreamName;
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        // Non-empty metadata puts the song title under the item title. For
                        // example, item "Radio" with song "Song" gives "Radio", two line breaks,
                        // then "Song", while an empty song title leaves "Radio". The status block
                        // lists online or offline (status 0 is offline), listeners, peak, max and
                        // bitrate on separate lines.
                        String separator = System.getProperty("line.separator");

                        // Title of the item, followed by the name of the stream if it has one
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? (item.title + separator + separator + metadata.getSongTitle()) : item.title;

                        // Status of the stream as delivered by the server
                        shoutcastStreamName = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + separator
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate)
                        ;
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastStreamName = "";
                    }
                    // Empty or null metadata leaves the stream section empty, so onPrepareDialog
                    // hides it.
                    trackInfoShoutcast = shoutcastStreamName;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    shouldRefreshInfo(item.url);
                }
            });
        }
    }

    /**
     * OK and Cancel share one listener, told apart by the which argument as BUTTON_POSITIVE or
     * BUTTON_NEGATIVE. Back or an outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }

    /**
     * One Toast is reused, so repeated mode changes replace the shown text rather than queueing
     * new toasts. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it records the request,
     * and onCreateOptionsMenu starts the spinner once the menu is built.
     */
    private void startRefreshAnimation() {
        boolean autoStart = true;
        if (refreshItem != null) {
            autoStart = false;
            MenuItemCompat.expandActionView(refreshItem);
        }
        startProgressPending = autoStart;
    }

    /**
     * Collapses the action view and drops any recorded request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * Exactly one of the two buttons is visible when both exist. Pause shows only when the state
     * is active and the service holds this list.
     */
    private void updatePlayPauseButtons(boolean isStateActive) {
        boolean isActive = isStateActive && isServicePlayingThisList();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only tints with the active colour. SEQUENTIAL or any other value also resets the
     * drawable and tints it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE: {
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL:
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF is tinted inactive, while ALL_TRACKS and ONE_TRACK are tinted active. ONE_TRACK uses the
     * repeat-one drawable and the other modes the plain repeat drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Update the seek bar, the times and the buttons from the state of the audio service.
     */
    private void updateSeekBarAndControls() {
        // The seek bar is looked up afresh on each call. Without this list in the service,
        // everything resets to zero and the no-track title. Otherwise the bar's max is the track
        // duration, position and times come from the service (-1 shows as 0:00), and a playing
        // track starts progressUpdater one second later.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isServicePlayingThisList()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener replaces the old one on every call. Only user drags seek, and only
            // while the service plays this list, but the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isServicePlayingThisList()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Reposts itself every 1000 ms while the service is playing. It ends once playback stops or
     * once onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * statusText is updated even when no title view is found, so updateSeekBarAndControls and the
     * receivers can compare against it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Negative positions are ignored; any other row starts playing at once.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        notifyPlaybackEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the context menu of an item in the list.
     *
     * @param menu     The menu object to be changed. Contents already cleared.
     * @param position The position of the item in the array
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds nothing for a missing list or an invalid position. Group ids match the cases in
        // onContextItemSelected, and the item id is the position: 6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs isWifiOnly to be true, the same check setRingtone makes.
        if (ringtoneEnabled && isWifiOnly()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * True when there is no TelephonyManager or the phone type is anything other than
     * PHONE_TYPE_NONE.
     */
    private boolean isWifiOnly() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean isWifiOnly = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isWifiOnly;
    }

    /**
     * Request code 50 belongs to the write-settings screen. With access now granted, the saved
     * type and position go on to the storage permission step; otherwise they are cleared. The
     * grant is read from Settings.System.canWrite rather than from resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    requestStoragePermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }
}
