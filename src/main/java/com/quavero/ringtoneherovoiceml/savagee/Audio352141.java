/*
 * Runs one playlist screen: it lists a fixed set of audio tracks, drives playback through a bound
 * AudioService, and lets the user seek, shuffle, repeat, share, view track info, and set a track
 * as ringtone, notification or alarm sound. When the track arrays need expanding, the playlist
 * comes from Audio352141_PlaylistManager, which loads, expands or saves a JSON file and answers by
 * local broadcast to PlaylistManagerReceiver; otherwise onCreate builds the playlist directly from
 * resource arrays. The activity binds the service in onStart, unbinds it in onStop, and updates
 * the seek bar, buttons, title and blinking time label from AudioServiceReceiver broadcasts. The
 * playlist and audioService fields are shared by nearly every method, and many calls act only when
 * isPlayingThisPlaylist holds. Setting a sound can pass through a write-settings screen and a
 * storage permission request, and pendingType and pendingItem carry the request across those
 * steps.
 */
package com.quavero.ringtoneherovoiceml.savagee;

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
import android.support.v4.content.LocalBroadcastManager;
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

public class Audio352141
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background colour for the music controls bar, stored by onToolbarSwatchReady only when it is
     * given a colour other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state, and other methods compare it with the no_track string to decide whether
     * to replace or blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. onServiceDisconnected
     * only resets serviceBound, so this reference can outlive the connection, and each use checks
     * it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set when cacheConnection connects. CacheSyncTask and several context-menu actions use it
     * directly, and fall back to intents sent to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate. onStart registers all three receivers through it and onStop
     * unregisters them, so it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * Cancelled and cleared in onStop, so no reconciliation result reaches the adapter after the
     * screen is hidden.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated by onCreateDialog(2). onPrepareDialog fills
     * it, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved across recreation and reapplied by a
     * posted scrollTo once the description is laid out, and it is reset to 0 whenever fresh info
     * is shown.
     */
    int infoScrollY;
    /**
     * This field and the five below hold the texts for the track info dialog. fillTrackInfo writes
     * them, onPrepareDialog(2) displays them, and onSaveInstanceState carries them across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up. It is saved as a
     * parcelable, and onCreate uses its presence to treat the info feature as active after a
     * restart.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. Cancelling the progress dialog or destroying the activity cancels
     * it, and its listeners clear it once they finish.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata fetch reported an error; needsMetadata returns
     * false for that URL, so later requests show empty metadata instead of fetching again. Being
     * volatile, a write from any thread is seen by the others.
     */
    volatile String lastHtml;
    /**
     * True when the track resource arrays must be expanded by the playlist manager. It decides
     * between loading and building the playlist in onCreate, saving in onStop, and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first moment both playlist and service are available starts track 0, either
     * in onServiceConnected or in refreshPlaylistAdapter. onCreate sets it to false.
     */
    private boolean playFirstOnLoad;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean stateRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu; null while the menu does not exist or when needRefresh
     * removed the item.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh spin was asked for before the menu existed; onCreateOptionsMenu
     * starts the spin when this is set. It is kept in the saved instance state.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is open. The dialog's OK button and its cancel listener
     * clear it, and onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist the list shows. Load and expand broadcasts replace it, and after
     * onServiceConnected it can be the very object the service holds, so index changes made by
     * either side are seen by the other.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheConnectionHandle cacheHandle;
    /**
     * The seek bar and text views below are looked up lazily by id. onStop clears seekBar and
     * titleView so that the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource id of the app label, -1 until onCreate resolves it. The share actions use it
     * to name the app when there is nothing else to share.
     */
    int appNameResId;
    /**
     * Pending set-as request: the type is 1 for ringtone, 2 for notification and 3 for alarm, and
     * it doubles as the permission request code. -1 in both fields means nothing is pending.
     */
    private int pendingType;
    private int pendingItem;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;
    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queuing behind it.
     */
    private Toast toast;
    /**
     * Tint colours for the playback controls. The constructor gives both the same placeholder
     * value, and applyToolbarTheme replaces them during onCreate and again when the toolbar swatch
     * arrives.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * bindRequested is set as soon as bindService is called, and serviceBound only once the
     * connection arrives. onStart binds only when both are false, and onStop unbinds whenever
     * bindRequested is set.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Feature switches for the context menu entries and the share action. The constructor turns
     * every one of them on.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Visibility to apply on the next blink tick; it flips after each tick.
     */
    private boolean blinkVisible;
    /**
     * Created with the activity; it posts dialog and toast work from the info fetch listeners.
     */
    private final Handler handler;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation;
    /**
     * Track index from the starting intent's "AutoPlayTrack" extra, -1 when there is none.
     * Whichever of onServiceConnected or refreshPlaylistAdapter first has both a playlist and a
     * service consumes it, then resets it to -1.
     */
    private int autoPlayTrack;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkTimer;
    private Runnable progressTicker;


    /**
     * Sets the defaults and builds the service connections, the blink timer and the progress
     * ticker. None of these does anything until onStart binds or updateControls posts.
     */
    public Audio352141() {
        this.appNameResId = -1;
        this.pendingType = -1;
        this.pendingItem = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        // Handles the AudioService binding. On connect it adopts the service, refreshes the
        // controls, and reconciles the two playlists before any auto-play.
        this.audioConnection = new ServiceConnection(){

            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                // The binder carries a reference to the service, and the null checks below allow
                // for get() returning no service.
                Audio352141.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio352141.this.serviceBound = true;
                Audio352141.this.updateControls();
                // When the service is paused on this same playlist, the elapsed time starts
                // blinking at once, without waiting for a state broadcast.
                if (Audio352141.this.audioService != null && Audio352141.this.isPlayingThisPlaylist() && Audio352141.this.audioService.getState() == AudioService.PlayerState.Paused) {
                    if (Audio352141.this.blinkTimer != null) {
                        Audio352141.this.blinkTimer.start();
                    }
                }
                // If the service already holds a non-empty playlist that isSameAs ours, the
                // activity takes the service's object and gives it to the adapter, so both sides
                // share one instance. If the service has no playlist or an empty one, ours is
                // handed over. A different non-empty playlist in the service is left as it is.
                if (Audio352141.this.playlist != null && Audio352141.this.audioService != null) {
                    Playlist servicePlaylist = Audio352141.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio352141.this.playlist.isSameAs(servicePlaylist)) {
                            Audio352141.this.playlist = servicePlaylist;
                            // Each handover resets startIndex to 0 and turns auto-play off, so the
                            // service waits for an explicit play request.
                            Audio352141.this.audioService.startIndex = 0;
                            Audio352141.this.audioService.setAutoPlay(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio352141.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio352141.this.audioService.setPlaylist(Audio352141.this.playlist);
                        Audio352141.this.audioService.startIndex = 0;
                        Audio352141.this.audioService.setAutoPlay(false);
                    }
                    // An intent-requested track takes priority over playFirstOnLoad, and both are
                    // cleared afterwards so that a reconnect does not start playback again. For
                    // example, AutoPlayTrack=3 calls playTrack(3) and then sets autoPlayTrack to
                    // -1.
                    if (Audio352141.this.autoPlayTrack >= 0) {
                        Audio352141.this.playTrack(Audio352141.this.autoPlayTrack);
                        Audio352141.this.autoPlayTrack = -1;
                        Audio352141.this.playFirstOnLoad = false;
                    } else if (Audio352141.this.playFirstOnLoad) {
                        Audio352141.this.playTrack(0);
                        Audio352141.this.playFirstOnLoad = false;
                    }
                }
                // Repaints the indicators from the stored modes now that the service can also
                // answer.
                Audio352141.this.updateShuffleIndicator(Audio352141.this.getShuffleMode());
                Audio352141.this.updateRepeatIndicator(Audio352141.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is reset; audioService keeps its reference until onDestroy.
                Audio352141.this.serviceBound = false;
            }

        };

        // Handles the cache service binding. On connect it names the current cache file first and
        // then merges in this screen's own cache file, in that order.
        this.cacheConnection = new ServiceConnection(){

            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                Audio352141.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio352141.this.cacheBound = true;
                Audio352141.this.cacheService.setCurrentFile("audio_cache.dat");
                Audio352141.this.cacheService.loadAndMerge("Audio352141_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio352141.this.cacheBound = false;
                Audio352141.this.cacheHandle = null;
            }

        };

        // Blinks the elapsed time while playback is paused.
        this.blinkTimer = new BlinkTimer(new Runnable(){

            @Override
            public final void run() {
                if (Audio352141.this.timeCurrentView != null) {
                    // INVISIBLE keeps the layout space, so the row does not jump while blinking.
                    Audio352141.this.timeCurrentView.setVisibility(Audio352141.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Audio352141.this.blinkVisible = !Audio352141.this.blinkVisible;
                }
            }

        });
        // Refreshes the seek bar and elapsed time once a second. It reposts itself only while the
        // service is playing, so it stops on pause or stop until updateControls posts it again. A
        // position of -1 shows "0:00".
        this.progressTicker = new Runnable(){

            @Override
            public final void run() {
                if (Audio352141.this.audioService != null) {
                    if (Audio352141.this.seekBar != null) {
                        int position = Audio352141.this.audioService.getPosition();
                        if (position != -1) {
                            Audio352141.this.seekBar.setProgress(position);
                            Audio352141.this.setCurrentTime(TimeFormatter.format(position));
                        } else {
                            Audio352141.this.seekBar.setProgress(position);
                            Audio352141.this.setCurrentTime("0:00");
                        }
                        if (Audio352141.this.audioService.isPlaying()) {
                            Audio352141.this.seekBar.postDelayed(Audio352141.this.progressTicker, 1000L);
                        }
                    }
                }
            }

        };

    }

    /**
     * Builds the share text for one item as "title (album, artist, year)", leaving out missing
     * parts and adding the URL for remote items. For example, title "Song", no album, artist
     * "Band" and year "1999" give "Song (Band, 1999)". With no title the text is the URL alone, or
     * empty. The result is always passed through the listening_to format string.
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of album, artist or year
                // is present, so a bare title stays unchanged.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty in this branch, so a remote item gives the title, a
                // space, and then the item's url.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.url : title;
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Final step before setting a sound: it checks write access to external storage. If access is
     * already granted, it sets the sound at once and clears the pending request. Otherwise it asks
     * for the permission, showing an explanation dialog first when the platform says one is due.
     * The result then arrives in onRequestPermissionsResult, which reads pendingItem.
     */
    private void setAsWithPermission(int type, int trackIndex) {
        this.pendingType = type;
        this.pendingItem = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any other value also clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio352141.this.pendingType = -1;
                                Audio352141.this.pendingItem = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The permission request code is the pending type (1 to 3), which
                                // onRequestPermissionsResult maps back to ringtone, notification
                                // or alarm.
                                ActivityCompat.requestPermissions(Audio352141.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio352141.this.pendingType);
                                return;
                            }
                        }
                        Audio352141.this.pendingType = -1;
                        Audio352141.this.pendingItem = -1;
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio352141.this.pendingType = -1;
                        Audio352141.this.pendingItem = -1;
                    }

                });
                return;
            }
            // No explanation is due, so the system prompt appears at once, again with the type as
            // request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Types other than 1 to 3 set nothing, but the pending request is still cleared below.
        switch (type) {
            case 1: {
                this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        this.pendingType = -1;
        this.pendingItem = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. Callers pass
     * 86400000 ms, which is 24 hours, or 0 from onCreate when the info dialog was active.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.quavero.ringtoneherovoiceml.savagee.Audio352141.PlaylistManager.action.LOAD", null, this, Audio352141_PlaylistManager.class);
        intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.FILENAME", "Audio352141_playlist.json");
        intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the info dialog fields from stream metadata when present. Artist, album and year are
     * the item's tags, blank until they have been read.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamMetadata streamMetadata) {
        String shoutcast;
        // Stream metadata counts as present only when it is non-null and is not the shared empty
        // instance, which is compared by identity.
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title from the stream, the dialog title becomes the item title, a blank
            // line, and then the song title.
            this.trackInfoTitle = streamMetadata.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + streamMetadata.getSongTitle() : audioItem.title;
            // Builds five lines: online or offline (status non-zero means online), current and
            // unique listeners, peak listeners, max listeners, and bitrate.
            shoutcast = this.getString(streamMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamMetadata.currentListeners), Integer.valueOf(streamMetadata.uniqueListeners)) + lineSeparator
                    + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamMetadata.peakListeners)) + lineSeparator
                    + this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamMetadata.maxListeners)) + lineSeparator
                    + this.getString(R.string.metadata_bitrate, Integer.valueOf(streamMetadata.bitrate));
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = audioItem.artist;
        this.trackInfoAlbum = audioItem.album;
        this.trackYear = audioItem.year;
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Ends an info fetch: the task and item are cleared first so a recreated activity does not
     * restart the fetch. The dialog switch is posted through the handler, which runs it on the
     * handler's thread whatever thread the fetch listener used. The progress dialog is removed
     * before the info dialog opens, with its scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Audio352141.this.removeDialog(3);
                    Audio352141.this.fillTrackInfo(audioItem, streamMetadata);
                    Audio352141.this.infoScrollY = 0;
                    Audio352141.this.showingTrackInfo = true;
                    Audio352141.this.showDialog(2);
                    Audio352141.this.needsMetadata(audioItem.url);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: SHUFFLE uses primaryColor and keeps the current icon, while
     * SEQUENTIAL and any other value reset the icon and use secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.primaryColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, repaints
     * the indicator, stores the mode name under PLAYLIST_MODE, and shows the message when one is
     * given. Menu callers pass null and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is shuffled separately only when it does not have the same
            // content as the one just shuffled, or when there is no activity playlist. This way a
            // shared or identical list is shuffled just once.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameContent(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit() writes synchronously, so getShuffleMode reads the new value straight
                // away.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the repeat indicator's icon and tint: OFF uses the plain icon in secondaryColor,
     * ONE_TRACK the repeat-one icon in primaryColor, and ALL_TRACKS the plain icon in
     * primaryColor. An unknown value falls back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the new mode first, then the activity's playlist, the indicator and the
     * stored preference. Getters read the preference, so the stored value decides what the next
     * click cycles to.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing with back or outside the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playback is active and the
     * service is on this playlist, so playback of another playlist still shows play here.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }

    }

    /**
     * True only when the cache service exists, the name is non-empty, and the file at the path the
     * cache service builds for it exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null URL other than the one whose metadata fetch last failed; a null URL
     * gives false.
     */
    private boolean needsMetadata(String url) {
        return url != null && !url.equals(this.lastHtml);
    }

    /**
     * First step of setting a sound on devices that restrict system settings. After confirmation
     * it opens the system write-settings screen for this package with request code 50, and
     * onActivityResult continues from there with the stored pending type and item.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        this.pendingType = type;
        this.pendingItem = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio352141.this.pendingType = -1;
                        Audio352141.this.pendingItem = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.quavero.ringtoneherovoiceml.savagee"));
                        Audio352141.this.startActivityForResult(intent, 50);
                        return;
                    }
                }
                Audio352141.this.pendingType = -1;
                Audio352141.this.pendingItem = -1;
            }

        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio352141.this.pendingType = -1;
                Audio352141.this.pendingItem = -1;
            }

        });
    }

    // Moves the service onto the freshly loaded playlist, keeping the current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new playlist. When the service has no
        // playlist at all, the new one is handed over directly.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service still holds the activity's current playlist, no index matching
                // is needed. When it holds a playlist unrelated to the new one, the method returns
                // and the service keeps its own.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Uses the service playlist's current index if it still points at the track
                    // the service is on. Otherwise it searches the new list for that track, first
                    // by item and then by URL; -1 from both searches leaves the new index
                    // unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(audioItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state, so list rows show the right
                // play or pause status.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A colour of -1 means: take the primary text colour of the toolbar theme, and keep the
     * previous primaryColor if there is no such theme. The secondary colour is derived from the
     * theme and the primary colour, falling back to the primary colour. Transport buttons, title
     * and times get the primary tint, and the two indicators get the secondary one.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.obtainTheme(this, themeId));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        int themeId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.obtainTheme(this, themeId), this.primaryColor);
        }
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.primaryColor);
        }
        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.primaryColor);
        }
    }

    /**
     * Setting a sound needs mounted external storage, a playlist and a valid index. Live streams
     * are refused, and so is the ringtone type on devices without phone service.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // On success the item and the playlist folder go to SetRingtoneService, which reports back
        // by broadcast. Each failure shows a long toast and sets nothing.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lazily finds the total-time label and keeps it; nothing happens if the layout has none.
     */
    private void setTotalTime(String time) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(time);
        }
    }

    /**
     * Marks the track as current in the activity's playlist, then starts it only when the adapter
     * has an item at that index and a service exists. Sending the play action through startService
     * keeps the service running past the binding.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view makes updateControls treat the title as unset and
            // fetch the now-playing text again.
            this.titleView = null;
            // When not yet bound, this binds with the same intent, and updateControls then runs
            // from onServiceConnected instead.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateControls();
            }
        }
    }

    /**
     * Lazily finds the elapsed-time label, which the blink timer also shows and hides.
     */
    private void setCurrentTime(String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE: {
                    resId = R.string.ringtone;
                    break;
                }
                case RingtoneManager.TYPE_NOTIFICATION: {
                    resId = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
                }
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * Stores the text first so it survives recreation and later comparisons even when the view
     * cannot be found.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. An empty base playlist
     * with the same key, modes and id goes through the static setLoadedPlaylist, and the intent
     * carries the four array ids and the file name, with a request to save after expanding. The
     * refresh spin runs until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void startExpandPlaylist() {
        Intent intent = new Intent("com.quavero.ringtoneherovoiceml.savagee.Audio352141.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio352141_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio352141/playlist_823202_714185_352141";
        playlistExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.id = this.getClass().getName();
        Audio352141_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.FILES_RES_ID", R.array.Audio352141_track_files);
        intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio352141_track_titles);
        intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio352141_track_descriptions);
        intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio352141_track_types);
        intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.FILENAME", "Audio352141_playlist.json");
        intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpin();
    }

    /**
     * Shows the current playlist: it creates the adapter on first use and afterwards swaps the
     * playlist into it, then scrolls back to the position saved by saveListIndex. Without both a
     * playlist and a service, the auto-play values stay for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio352141));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // Auto-play starts the requested track when the service is stopped, or paused on a
            // different playlist. For example, paused on this same list does nothing and playing
            // does nothing. The request is cleared either way.
            if (this.autoPlayTrack >= 0) {
                boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Auto-play runs when the service is stopped, or when it is paused on a different
                // playlist. A paused service on this same playlist is left alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.playFirstOnLoad) {
                    return;
                }
                boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                    this.playTrack(0);
                }
            }
            this.playFirstOnLoad = false;
        }
    }

    /**
     * Shuffle and repeat modes are stored under this shared file name. The list position and
     * player state use getPreferences(Context.MODE_PRIVATE), which is a separate per-activity file.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.quavero.ringtoneherovoiceml.savagee.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, defaulting to OFF. The playlist and service fallbacks apply only
     * when getSharedPreferences returns null; a stored name that is not a constant makes valueOf
     * throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode stored under PLAYLIST_MODE, defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) in this activity's own
     * preferences. With a playlist, it also stores the player state and current track.
     * refreshPlaylistAdapter reads listIndex back.
     */
    private void saveListIndex() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist isSameAs this screen's playlist. Seek, buttons, blinking
     * and broadcast handling all depend on this test.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before Android M no special permission is needed to write system settings, so the result is
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service. PHONE_TYPE_NONE means a device
     * without telephony.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Without a menu item yet, the spin is remembered and started once the menu exists.
    private void startRefreshSpin() {
        boolean deferred;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            deferred = false;
        } else {
            deferred = true;
        }
        this.progressPending = deferred;
    }

    /**
     * Collapses the spinning action if there is one and drops any deferred spin request.
     */
    private void stopRefreshSpin() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    /**
     * Looks up the seek bar again on each call. When the service is on this playlist, it enables
     * seeking, sets the max to the duration, shows position and times, fills in a missing title,
     * and restarts the one-second ticker while playing. Otherwise it resets everything to zero,
     * shows no_track, stops the blink, and repaints the list.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no view is cached, no text was set, or it
                    // still shows no_track, so a message set by a broadcast is not overwritten.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTime("0:00");

                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressTicker, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only drags by the user count. The service seeks only while it is on this
                // playlist, but the time label follows the thumb in every case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio352141.this.audioService != null) {
                            if (Audio352141.this.isPlayingThisPlaylist()) {
                                Audio352141.this.audioService.seekTo(progress);
                            }
                            Audio352141.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                this.updatePlayButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");

                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                // recyclerView is used without a null check here, so it must have been set in
                // onCreate.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist travels through the static setLoadedPlaylist, because the intent carries only
     * the file name. It must be handed over before the service starts.
     */
    private void requestSave() {
        Intent intent = new Intent("com.quavero.ringtoneherovoiceml.savagee.Audio352141.PlaylistManager.action.SAVE", null, this, Audio352141_PlaylistManager.class);
        intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.FILENAME", "Audio352141_playlist.json");
        Audio352141_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Acts only when both the timer and the label exist. The label is made visible again because
     * the last blink may have left it INVISIBLE.
     */
    private void stopBlink() {
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative adapter positions are ignored; any other row starts playing at once.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio352141.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id is the row position.
     * onContextItemSelected decodes both: 6 is info, 1 ringtone, 2 notification, 3 alarm and 4
     * share. The ringtone entry also needs phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches the control bar buttons. Prev and next go to the service only when it is on this
     * playlist; otherwise they just move the selection in the local playlist and repaint the list.
     * Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // Play hands the current playlist to the service and starts at the playlist's
                // current index, or at 0 without a playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio352141.getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a
            // toast for each.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }

    /**
     * Analytics title and type come from this screen's title string and the fixed type "Audio".
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio352141_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
            return false;
    }

    /**
     * Checked against the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio352141.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings screen. If writing is now allowed
        // and a request is pending, the storage-permission step runs next; otherwise the pending
        // request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingItem != -1) {
                    this.setAsWithPermission(this.pendingType, this.pendingItem);
                }
            } else {
                this.pendingType = -1;
                this.pendingItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Decodes a context-menu choice from group id and row position. Item id -1 goes to the
     * superclass. Groups that end with break share the analytics step at the end; the others
     * return true directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 6: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        // Info opens progress dialog 3, and onPrepareDialog then starts the fetch
                        // for trackInfoItem.
                        audioItem.source.isLive();
                        this.trackInfoItem = audioItem;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            case 1: {
                if (this.ringtoneEnabled) {
                    // Setting a sound takes two steps: permission to write system settings through
                    // requestWriteSettings, then storage access through setAsWithPermission.
                    if (this.canWriteSettings()) {
                        this.setAsWithPermission(1, position);
                        return true;
                    }
                    this.requestWriteSettings(1, position);
                }
                return true;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setAsWithPermission(2, position);
                        return true;
                    }
                    this.requestWriteSettings(2, position);
                }
                return true;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setAsWithPermission(3, position);
                        return true;
                    }
                    this.requestWriteSettings(3, position);
                }
                return true;
            }
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // Share text describes the item, falling back to naming the app.
                            String description = this.describeItem(audioItem);
                            // If the description is empty, the fallback names the app, whose label
                            // resource is appNameResId.
                            String text = description.length() == 0 ? this.getString(R.string.listening_to, AppLabel.getText(this, this.appNameResId)) : description;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            // Download then play: it builds a PendingIntent that plays this row with its playlist
            // id, manager prefix and title, and nests a second PendingIntent that reloads the
            // playlist file. The cache service, or a DOWNLOAD intent when it is not connected,
            // receives the play intent to fire after the download.
            case 11: {
                if (this.playlist == null) return true;
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.source.isLive()) return true;
                // Each PendingIntent gets a fresh request code from IdGenerator, so the play and
                // reload intents do not replace each other or earlier ones.
                int playRequestCode = IdGenerator.next();
                Playlist currentPlaylist = this.playlist;
                String title = audioItem.title;
                Intent intent = new Intent("com.quavero.ringtoneherovoiceml.savagee.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.TRACK_INDEX", position);
                intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.PLAYLIST_MANAGER_PREFIX", Audio352141_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.TITLE", title);
                }
                Intent loadIntent = Audio352141_PlaylistManager.createLoadIntent(this, "Audio352141_playlist.json");
                intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, intent, 0);
                if (pendingIntent != null) {
                    if (this.cacheService != null) {
                        this.cacheService.enqueueDownload(audioItem.url, false, true, pendingIntent);
                        break;
                    }
                    Intent downloadIntent = new Intent("com.quavero.ringtoneherovoiceml.savagee.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.FROM_URI", audioItem.url);
                    downloadIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.AUTOPLAY_INTENT", pendingIntent);
                    this.startService(downloadIntent);
                    break;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
            }
            // Download only. It is skipped for live or non-downloadable items and uses the bound
            // cache service when there is one, else an intent.
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(audioItem.url);
                            return true;
                        }
                        Intent intent = new Intent("com.quavero.ringtoneherovoiceml.savagee.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.AUTOPLAY", false);
                        this.startService(intent);
                        return true;
                    }
                }
                return true;
            }
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                return true;
            }
            // Both groups simply play the row.
            case 14:
            case 15: {
                this.playTrack(position);
                break;
            }
            // Pause and stop act only when the service is on this playlist and the row is its
            // current track; other rows are ignored silently.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            }
            // Restart resets stored progress to 0. For the current track of this playlist it also
            // seeks the player to 0. The list repaints only when something changed, which needs
            // the cache service unless the row is the current track.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.updateProgress(this.playlist.getUrl(position), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.updateProgress(this.playlist.getUrl(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            // Deletes the cached file for the row, by intent when the cache service is not
            // connected.
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(audioItem.url);
                            return true;
                        }
                        Intent intent = new Intent("com.quavero.ringtoneherovoiceml.savagee.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.FROM_URI", audioItem.url);
                        this.startService(intent);
                        return true;
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        Audio352141.getEventName();
        this.getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Sets up the screen in order: control bar and listeners, list, app label, restored state,
     * intent extras, then the playlist, followed by the ad, rotation and control tint. The
     * playlist is built directly only when the arrays need no expansion; otherwise the manager
     * loads it and PlaylistManagerReceiver installs it.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio352141_activity_title);
        // The music controls come from a ViewStub, and the stub is hidden if inflating returns
        // nothing.
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView is required by later code without null checks, so the layout must contain
        // R.id.recycler.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppLabel.getResId(this);
        }
        boolean trackInfoActive;
        if (bundle != null) {
            // From here on, trackInfoActive is true if the info dialog was showing or an info fetch
            // was still in progress when state was saved. It decides the max age passed to the
            // playlist load below.
            trackInfoActive = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoActive;
            this.lastHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoActive = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // Read on every creation, including recreation, so a recreated screen may auto-play
            // again if the intent still carries the extra.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstOnLoad = false;
        // While the manager is already loading or expanding, no second request is sent; its
        // broadcast will deliver the playlist, and a running expand restarts the spin.
        if (!Audio352141_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio352141_track_types, R.array.Audio352141_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // A fresh load accepts a saved file up to 24 hours old, while an active info
                // dialog passes 0.
                this.startPlaylistLoad(!this.showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                // Arrays that need no expansion are turned into the playlist right away, with the
                // stored modes and this class name as id.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio352141/playlist_823202_714185_352141";
                Playlist.PlaylistExpander withResources = playlistExpander.withResources(this, R.array.Audio352141_track_files, R.array.Audio352141_track_titles, R.array.Audio352141_track_descriptions, R.array.Audio352141_track_types);
                withResources.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                withResources.shuffleMode = this.getShuffleMode();
                withResources.repeatMode = this.getRepeatMode();
                withResources.id = this.getClass().getName();
                this.playlist = withResources.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            if (bundle == null) {
                // Only on a fresh start are the flags computed here; after recreation they come
                // from the bundle.
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio352141_track_types, R.array.Audio352141_track_files);
            }
            if (Audio352141_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpin();
            }
        }
        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation is recorded only when the window manager returns a display.
            this.lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme take colours from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        this.applyToolbarTheme(-1);
    }

    /**
     * Builds the two managed dialogs. Id 2 is the track info view, whose OK and cancel both clear
     * showingTrackInfo. Id 3 is an indeterminate progress dialog; cancelling it while a fetch runs
     * cancels the fetch and removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio352141.this.showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio352141.this.showingTrackInfo = false;
                    }

                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio352141.this.trackInfoTask != null) {
                            Audio352141.this.trackInfoTask.cancel(true);
                            Audio352141.this.trackInfoTask = null;
                            Audio352141.this.trackInfoItem = null;
                            Audio352141.this.removeDialog(3);
                        }
                    }

                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Pins share as an always-shown action or removes it, and keeps the refresh item only when
     * needRefresh is set. A spin deferred by startRefreshSpin starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshSpin();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch so its listener cannot show dialogs on a destroyed activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Items whose handled flag stays false, including the two shuffle
     * choices, are passed on to the superclass after being applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Scrolls the list to the current track, or says there is none.
            case R.id.goto_current_track: {
                if (this.playlist != null && this.playlist.isValidIndex(this.playlist.getCurrentIndex())) {
                    this.layoutManager.scrollToPositionWithOffset(this.playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            // Refresh saves the list position first, then re-expands the playlist from resources.
            case R.id.refresh: {
                this.saveListIndex();
                this.startExpandPlaylist();
                Audio352141.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // With a track loaded, the share text is the now-playing text, plus the URL for remote
            // items. Otherwise it describes the playlist's current item, and when both give
            // nothing it names the app.
            case R.id.share: {
                String message = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + audioItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = this.describeItem(this.playlist.getCurrentItem());
                }
                String text = message.length() == 0 ? this.getString(R.string.listening_to, AppLabel.getText(this, this.appNameResId)) : message;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    /**
     * Saves list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.saveListIndex();
        this.stateRetained = false;
    }

    /**
     * Runs each time a managed dialog is shown. For id 2 it fills five sections (artist, album,
     * year, stream details and description), hiding a section's heading, line and text when its
     * value is empty. For id 3 it starts the fetch that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description text has been
                            // laid out; scrolling earlier would be limited to the old height.
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio352141.this.infoScrollY);
                                }

                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                // A live stream has its server metadata fetched unless its URL failed before, in
                // which case the dialog shows with empty metadata. A failure records the URL in
                // lastHtml.
                if (audioItem.source.isLive()) {
                    if (this.needsMetadata(audioItem.url)) {
                        this.trackInfoItem = audioItem;
                        MetadataLoadTask.DownloadListener metadataFetchListener = new MetadataLoadTask.DownloadListener(){

                            @Override
                            public final void onError(String url, int code) {
                                if (url != null && url.length() > 0) Audio352141.this.lastHtml = url;
                            }

                            @Override
                            public final void onMetadataLoaded(StreamMetadata streamMetadata) {
                                Audio352141.this.trackInfoTask = null;
                                Audio352141.this.showTrackInfo(audioItem, streamMetadata);
                            }

                        };
                        MetadataLoadTask metadataLoadTask = new MetadataLoadTask(metadataFetchListener);
                        this.trackInfoTask = metadataLoadTask;
                        metadataLoadTask.execute(new String[]{audioItem.url});
                        return;
                    }
                    this.showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                this.trackInfoItem = audioItem;
                // For files, the listener copies artist, album and year into the item before the
                // dialog shows, so the fetched tags stay on the item.
                TrackInfoListener metadataFetchListener = new TrackInfoListener(){

                    @Override
                    public final void onTrackInfo(TrackInfo trackInfo) {
                        Audio352141.this.trackInfoTask = null;
                        if (trackInfo != null) { audioItem.artist = trackInfo.artist; audioItem.album = trackInfo.album; audioItem.year = trackInfo.year; }
                        Audio352141.this.showTrackInfo(audioItem, StreamMetadata.empty());
                    }

                };
                // Packaged assets are read through a file descriptor. The path is the playlist
                // folder plus "/" plus the item url, or the url alone when the folder is empty.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(metadataFetchListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String url = audioItem.url;
                        // A playlist still loading after a restart has this same folder.
                        String folder = this.playlist != null ? this.playlist.folder : "Audio352141/playlist_823202_714185_352141";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable(){

                                @Override
                                public final void run() {
                                    Audio352141.this.removeDialog(3);
                                    Toast.makeText(Audio352141.this, Audio352141.this.getString(R.string.error_unable_to_get_info, audioItem.title), Toast.LENGTH_LONG).show();
                                }

                            });
                        }
                        return;
                    }
                }
                // Any other item is fetched by URL with MetadataFetcher.
                MetadataFetcher metadataFetcher = new MetadataFetcher(metadataFetchListener);
                this.trackInfoTask = metadataFetcher;
                metadataFetcher.execute(new String[]{audioItem.url});
                return;
            }
            // With no item to look up, the progress dialog is removed and a toast explains why.
            if (this.handler != null) {
                this.handler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Audio352141.this.removeDialog(3);
                        Toast.makeText(Audio352141.this, R.string.error_no_track_to_get_info, Toast.LENGTH_LONG).show();
                    }

                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; an unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setAsWithPermission and set the sound for pendingItem only
     * when the first result is a grant. The pending request is cleared after every result,
     * including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // A grant is accepted only if the results array is non-empty and its first entry
                // is PERMISSION_GRANTED.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingType = -1;
        this.pendingItem = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. The manager's stored status decides:
     * EXPANDED re-expands from resources, SAVED reloads the file with a 24-hour limit, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.checkPendingAd();
            PlaylistStatus playlistStatus = Audio352141_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.startExpandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.stateRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the keys that onCreate restores. The dialog scroll position is read from the view only
     * while the info dialog is showing, and the fetch item is stored only while a fetch runs.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.infoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the service with the START action unless a bind is connected or already requested. It
     * registers each receiver only if it is not already registered, then refreshes the controls,
     * which show the empty state until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.quavero.ringtoneherovoiceml.savagee.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quavero.ringtoneherovoiceml.savagee.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.quavero.ringtoneherovoiceml.savagee.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.quavero.ringtoneherovoiceml.savagee.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.quavero.ringtoneherovoiceml.savagee.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.quavero.ringtoneherovoiceml.savagee.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quavero.ringtoneherovoiceml.savagee.Audio352141.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.quavero.ringtoneherovoiceml.savagee.Audio352141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.quavero.ringtoneherovoiceml.savagee.Audio352141.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.quavero.ringtoneherovoiceml.savagee.Audio352141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.quavero.ringtoneherovoiceml.savagee.Audio352141.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        this.updateControls();
    }

    /**
     * Mirrors onStart. It asks the manager to save an expandable playlist unless the manager is
     * already saving or expanding, cancels cache reconciliation, unbinds, unregisters all three
     * receivers, forgets cached views, and stops the refresh spin.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is busy, so a request does not overlap a save or
        // expand in progress.
        if (this.playlistExpandable && !Audio352141_PlaylistManager.isSavingOrExpanding(this)) {
            this.requestSave();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds whenever a bind was asked for, connected or not; both flags are reset so the next
        // onStart binds again.
        if (this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshSpin();
    }

    /**
     * A toolbar colour of -1 leaves the controls background unchanged. The control colour goes to
     * applyToolbarTheme, where -1 again means "take it from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int controlColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's success and error broadcasts.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. Load and expand install the playlist the manager
     * holds, not-loaded triggers an expansion from resources, and errors stop the spin only for a
     * failed expand.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quavero.ringtoneherovoiceml.savagee.Audio352141.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service may take the new list if it
                // has none or is still on the old one. Computing it afterwards would compare
                // against the new list instead.
                boolean reusablePlayback = Audio352141.this.audioService != null && (Audio352141.this.audioService.getPlaylist() == null || Audio352141.this.audioService.getPlaylist().isSameAs(Audio352141.this.playlist));
                Playlist.RepeatMode repeatMode = Audio352141.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio352141.this.getShuffleMode();
                Playlist newPlaylist = Audio352141_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // The loaded list takes the stored repeat and shuffle modes, because the
                    // user's choice outranks whatever the file held.
                    Audio352141.this.playlist = newPlaylist;
                    Audio352141.this.playlist.repeatMode = repeatMode;
                    Audio352141.this.playlist.shuffleMode = shuffleMode;
                    Audio352141.this.syncServicePlaylist(Audio352141.this.playlist);
                    Audio352141.this.refreshPlaylistAdapter();
                    Audio352141.this.updateShuffleIndicator(Audio352141.this.getShuffleMode());
                    Audio352141.this.updateRepeatIndicator(Audio352141.this.getRepeatMode());
                    // The freshly loaded playlist is saved back through the manager right away.
                    Audio352141.this.requestSave();
                    if (reusablePlayback) {
                        Audio352141.this.audioService.setPlaylist(Audio352141.this.playlist);
                        Audio352141.this.audioService.startIndex = 0;
                    }
                    Audio352141.this.updateControls();
                    // Starts blinking when the service is paused on the new list, since no state
                    // broadcast will arrive for that.
                    if (Audio352141.this.audioService != null && Audio352141.this.isPlayingThisPlaylist() && Audio352141.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        if (Audio352141.this.blinkTimer != null) {
                            Audio352141.this.blinkTimer.start();
                        }
                    }
                }
                return;
            }
            // No saved playlist could be loaded, so the manager is asked to build one from the
            // resource arrays.
            if ("com.quavero.ringtoneherovoiceml.savagee.Audio352141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio352141.this.startExpandPlaylist();
                return;
            }
            // Same installation as for a load, but without a save, because the expand request
            // already asked the manager to save. The refresh spin stops whether or not a playlist
            // came back.
            if ("com.quavero.ringtoneherovoiceml.savagee.Audio352141.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean reusablePlayback = Audio352141.this.audioService != null && (Audio352141.this.audioService.getPlaylist() == null || Audio352141.this.audioService.getPlaylist().isSameAs(Audio352141.this.playlist));
                Playlist.RepeatMode repeatMode = Audio352141.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio352141.this.getShuffleMode();
                Playlist newPlaylist = Audio352141_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Audio352141.this.playlist = newPlaylist;
                    Audio352141.this.playlist.repeatMode = repeatMode;
                    Audio352141.this.playlist.shuffleMode = shuffleMode;
                    Audio352141.this.syncServicePlaylist(Audio352141.this.playlist);
                    Audio352141.this.refreshPlaylistAdapter();
                    Audio352141.this.updateShuffleIndicator(Audio352141.this.getShuffleMode());
                    Audio352141.this.updateRepeatIndicator(Audio352141.this.getRepeatMode());
                    if (reusablePlayback) {
                        Audio352141.this.audioService.setPlaylist(Audio352141.this.playlist);
                        Audio352141.this.audioService.startIndex = 0;
                    }
                }
                Audio352141.this.stopRefreshSpin();
                return;
            }
            // Saved broadcasts need no action. For errors, the status extra names the failure, and
            // only ERROR_EXPANDING has a visible effect here.
            if (!"com.quavero.ringtoneherovoiceml.savagee.Audio352141.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.quavero.ringtoneherovoiceml.savagee.Audio352141.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio352141.this.stopRefreshSpin();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the control bar. Every broadcast is ignored unless the
     * service is on this playlist, so playback elsewhere never changes this screen.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio352141.this.isPlayingThisPlaylist()) {
                return;
            }
            // For state changes: Preparing shows the title and resets the time, Stopped resets the
            // bar and blanks the title unless no_track is shown, Playing refreshes all controls,
            // and Paused starts the blink. The list is repainted afterwards so rows show the new
            // state.
            if ("com.quavero.ringtoneherovoiceml.savagee.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.quavero.ringtoneherovoiceml.savagee.extra.STATE");
                intent.getIntExtra("com.quavero.ringtoneherovoiceml.savagee.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing: {
                        if (Audio352141.this.audioService != null) {
                            Audio352141.this.setTrackTitle(Audio352141.this.audioService.getNowPlayingText());
                        }
                        Audio352141.this.updatePlayButtons(true);
                        Audio352141.this.stopBlink();
                        if (Audio352141.this.seekBar != null) {
                            Audio352141.this.seekBar.setProgress(0);
                        }
                        Audio352141.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audio352141.this.seekBar == null) {
                            Audio352141.this.seekBar = (SeekBar) Audio352141.this.findViewById(R.id.seekbar);
                        }
                        if (Audio352141.this.seekBar != null) {
                            Audio352141.this.seekBar.setProgress(0);
                        }
                        Audio352141.this.setCurrentTime("0:00");
                        Audio352141.this.updatePlayButtons(false);
                        Audio352141.this.stopBlink();
                        if (Audio352141.this.statusText != null && !Audio352141.this.statusText.equals(Audio352141.this.getString(R.string.no_track))) {
                            Audio352141.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio352141.this.updateControls();
                        Audio352141.this.updatePlayButtons(true);
                        Audio352141.this.stopBlink();
                        break;
                    }
                    case Paused: {
                        Audio352141.this.updatePlayButtons(false);
                        if (Audio352141.this.blinkTimer != null) {
                            Audio352141.this.blinkTimer.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = Audio352141.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates move the seek bar and elapsed time only while a seek bar is cached.
            if ("com.quavero.ringtoneherovoiceml.savagee.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio352141.this.seekBar != null) {
                    int position = intent.getIntExtra("com.quavero.ringtoneherovoiceml.savagee.extra.SEEK_POSITION", 0);
                    Audio352141.this.seekBar.setProgress(position);
                    Audio352141.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            // An empty or missing now-playing text shows no_track. A non-empty text is blanked
            // while the service is stopped and a real title is already on screen.
            if ("com.quavero.ringtoneherovoiceml.savagee.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.quavero.ringtoneherovoiceml.savagee.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio352141.this.audioService != null && Audio352141.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio352141.this.statusText != null && !Audio352141.this.statusText.equals(Audio352141.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio352141.this.getString(R.string.no_track);
                }
                Audio352141.this.setTrackTitle(text);
                return;
            }
            // Error broadcasts put the service's message in the title line; track-change
            // broadcasts need no action here.
            if (!"com.quavero.ringtoneherovoiceml.savagee.broadcast.TRACK_CHANGED".equals(action)
                    && "com.quavero.ringtoneherovoiceml.savagee.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.quavero.ringtoneherovoiceml.savagee.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio352141.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass that brings cache records in line with the files on disk and the player
     * state. activity must be assigned before execute, because doInBackground dereferences it. The
     * Boolean result tells onPostExecute whether to repaint the list, which it skips when
     * cancelled.
     */
    final class CacheSyncTask
    extends AsyncTask {
        Audio352141 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autodownloadEnabled = CacheSettings.isAutoDownload();
                if (this.activity.audioService != null) {
                    boolean playlistIsCurrent = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistIsCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // The loop checks for cancellation before each item, so onStop's cancel ends
                    // it between items.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.url;
                        boolean isCurrentSong = audioItem.isSameTrack(currentItem);
                        if (this.activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                            // A record marked downloaded whose file is missing, or whose caching
                            // is disabled, loses the mark. A record in state DOWNLOADED without
                            // the mark gains it when the file exists, and otherwise falls back to
                            // NONE.
                            if (cacheItem.downloaded) {
                                if (!(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    this.activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    this.activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    this.activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, queued downloadable non-live items start
                            // downloading. Any record still marked PLAYING or STREAMING that is
                            // not the service's current track becomes STOPPED.
                            if (autodownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                    this.activity.cacheService.downloadFile(audioItem.url);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistIsCurrent || !isCurrentSong)) {
                                this.activity.cacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current track gets STREAMING or PLAYING while it plays and
                        // PAUSED while it is paused; in any other state its record is left as it
                        // is.
                        if (playlistIsCurrent && isCurrentSong) {
                            CacheItem.CacheState cacheState;
                            if (this.activity.audioService.isPlaying()) {
                                cacheState = this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!this.activity.audioService.isPaused()) continue;
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            this.activity.cacheService.updateStatus(uri, cacheState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service, only the file-versus-record check runs, with the same
                    // outcomes as in the branch above.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.url;
                        if (!this.activity.cacheService.isTracked(uri)) continue;
                        CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                        if (cacheItem.downloaded) {
                            if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) continue;
                            this.activity.cacheService.setDownloaded(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                this.activity.cacheService.setDownloaded(uri, true);
                            } else {
                                this.activity.cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
