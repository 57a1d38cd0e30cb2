/*
 * Shows an audio playlist in a RecyclerView, controls playback through a bound AudioService, and
 * lets the user set a track as ringtone, notification or alarm sound, share it, or look up its
 * details. In onCreate the playlist is either built at once from resource arrays or requested from
 * Audio352381_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver; that receiver swaps the new playlist in and passes it on to the
 * service. onStart binds the service and registers three receivers, and onStop undoes both; the
 * player connection callback reconciles this screen's playlist with the service's and runs any
 * pending auto-play. The transport bar (seek bar, times, play/pause, shuffle and repeat icons) is
 * redrawn from service state by refreshPlaybackUi and kept current by AudioServiceReceiver
 * broadcasts. Shuffle and repeat modes are stored in a private SharedPreferences file and read
 * back whenever a mode is needed.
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

public class Audio352381
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Static, so every instance shares one checker; isParentReachable asks it whether the
     * "material" parent can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static boolean sEnabled = true;
    /**
     * Feature switches. onCreateItemContextMenu adds an entry only when its switch is on, and
     * onContextItemSelected checks the same switch again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar; when false, it removes
     * the item from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Requested sound type (1 ringtone, 2 notification, 3 alarm) and the track position. Both are
     * kept while a permission prompt or the write-settings screen is open, and -1 means nothing is
     * pending. Every result path resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingPosition = -1;
    /**
     * The toolbar refresh item. It is captured only when needRefresh is true, and it is null
     * before the options menu exists.
     */
    private MenuItem refreshItem;
    /**
     * Records a showRefreshAction call made before the menu item existed, so onCreateOptionsMenu
     * can show the progress later. It is also saved across restarts under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved as "NeedRefreshAction".
     */
    private boolean needRefresh;
    /**
     * True when the track resources need expanding by the playlist manager rather than a direct
     * build. onStop saves the playlist file and onRestart reloads it only in this case.
     */
    private boolean playlistExpandable;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean configChanging;
    /**
     * When true, the player connection callback and refreshPlaylistView start track 0 once, then
     * clear it.
     */
    private boolean autoPlayPending;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager, between onStart and onStop.
     */
    private AudioServiceReceiver playerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Content view of dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its scroll
     * position.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. They are written by showTrackInfo or its listeners, saved
     * in onSaveInstanceState and restored in onCreate, so the dialog can be shown again with the
     * same text after a restart.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched while progress dialog 3 is up. onPrepareDialog
     * reads it to start the lookup, and it is saved as the parcelable "GettingTrackInfo".
     */
    AudioItem pendingTrackItem;
    boolean showingTrackInfo;
    /**
     * The running lookup. It is cancelled when progress dialog 3 is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Read by isNewHtml: a live item whose URL equals this value gets empty metadata instead of a
     * new request. It is volatile so writes from other threads are seen here, and it is kept
     * across restarts under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * String resource of the app label, resolved once in onCreate. -1 means not resolved yet. The
     * share text uses it when nothing better is available.
     */
    int appNameResId = -1;
    private Playlist playlist;
    /**
     * One Toast is created lazily and reused by showToast, so a new mode message replaces the text
     * of the one already on screen instead of queuing another.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several checks
     * compare it with the "no track" string, and it is saved as "StatusText".
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private int toolbarColor;
    /**
     * Accent colour tints the main controls and active mode icons; tint colour marks inactive
     * shuffle/repeat icons. Both are replaced in applyToolbarColors.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheConnectionHandle cacheConnectionHandle;
    private boolean cacheBound;
    /**
     * serviceBound is true between onServiceConnected and an unbind or disconnect.
     * serviceBindRequested is set as soon as bindService is called, so onStart never binds twice
     * while a connection is still pending, and onStop knows an unbind is owed.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when absent. It is used once, by the
     * player connection or refreshPlaylistView, and then reset to -1.
     */
    private int autoPlayTrack;
    private PlayerType playerType;
    /**
     * Current phase of the blinking time label; each blinkTimer tick flips it.
     */
    private boolean statusBlinkOn;
    private AudioService player;
    private ServiceConnection playerConnection;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkTimer;
    /**
     * Created on the thread that builds the activity. It posts dialog work back from the
     * track-info lookups.
     */
    private final Handler handler;
    /**
     * Moves the seek bar and time label once per second while the service plays.
     */
    private Runnable progressTicker;

    /**
     * Sets the defaults and builds four callbacks that work through this activity's fields: the
     * AudioService connection, the cache service connection, the blink step and the progress
     * ticker.
     */
    public Audio352381() {
        this.autoPlayTrack = -1;
        this.playerType = PlayerType.STREAM;
        this.statusBlinkOn = false;
        this.handler = new Handler();
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is a ServiceBinder whose serviceRef yields the running AudioService.
                // From here on, this.player being non-null is what lets the play, pause and seek
                // paths reach the service.
                Audio352381.this.player = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio352381.this.serviceBound = true;
                // Redraws the transport bar as soon as the service is known, before the playlists
                // are reconciled below.
                Audio352381.this.refreshPlaybackUi();
                // A paused service that holds this screen's playlist makes the current time blink,
                // matching what a Paused broadcast would do.
                if (Audio352381.this.player != null && Audio352381.this.isPlayingPlaylist() && Audio352381.this.player.getState() == AudioService.PlayerState.Paused) {
                    Audio352381.this.startBlinking();
                }
                // Reconciles the two playlists. If the service holds a non-empty playlist that
                // isSameAs this one, the activity adopts the service's object so both share one
                // current index, and the adapter shows it. If the service has no playlist or an
                // empty one, it is given this screen's. A service busy with a different non-empty
                // playlist is left alone.
                if (Audio352381.this.playlist != null && Audio352381.this.player != null) {
                    final Playlist servicePlaylist = Audio352381.this.player.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio352381.this.playlist.isSameAs(servicePlaylist)) {
                            Audio352381.this.playlist = servicePlaylist;
                            Audio352381.this.player.startIndex = 0;
                            Audio352381.this.player.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio352381.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Audio352381.this.player.setPlaylist(Audio352381.this.playlist);
                        Audio352381.this.player.startIndex = 0;
                        Audio352381.this.player.setAutoPlay(false);
                    }
                    // A pending auto-play runs only once the service is reachable. An explicit
                    // track from the intent takes priority over autoPlayPending's track 0, and
                    // both are cleared so a later reconnect does not replay. Example:
                    // AutoPlayTrack 3 gives playTrack(3), then autoPlayTrack becomes -1.
                    if (Audio352381.this.autoPlayTrack >= 0) {
                        Audio352381.this.playTrack(Audio352381.this.autoPlayTrack);
                        Audio352381.this.autoPlayTrack = -1;
                        Audio352381.this.autoPlayPending = false;
                    }
                    else if (Audio352381.this.autoPlayPending) {
                        Audio352381.this.playTrack(0);
                        Audio352381.this.autoPlayPending = false;
                    }
                }
                // Mode icons are redrawn here because the connection can arrive after the views
                // were first drawn.
                Audio352381.this.updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; the player reference is kept until onDestroy.
                Audio352381.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The cache service gets its current file set before the per-screen cache file is
                // loaded and merged into it.
                Audio352381.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio352381.this.cacheBound = true;
                Audio352381.this.cacheService.setCurrentFile("audio_cache.dat");
                Audio352381.this.cacheService.loadAndMerge("Audio352381_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // The handle is dropped so a new connection starts from scratch.
                Audio352381.this.cacheBound = false;
                Audio352381.this.cacheConnectionHandle = null;
            }
        };
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Blinking does nothing until setCurrentTime has found the time view.
                if (Audio352381.this.currentTimeView != null) {
                    // INVISIBLE keeps the layout width, so the row does not jump while blinking.
                    Audio352381.this.currentTimeView.setVisibility(Audio352381.this.statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    // Each tick inverts the phase, so visibility alternates: visible, invisible,
                    // visible and so on.
                    Audio352381.this.statusBlinkOn = !Audio352381.this.statusBlinkOn;
                }
            }
        });
        this.progressTicker = new Runnable() {
            @Override
            public final void run() {
                // Works only while both the player and the seek bar exist. A position of -1 means
                // the service has none, so the label shows 0:00.
                if (Audio352381.this.player != null && Audio352381.this.seekBar != null) {
                    final int position = Audio352381.this.player.getPosition();
                    if (position != -1) {
                        Audio352381.this.seekBar.setProgress(position);
                        Audio352381.this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        Audio352381.this.seekBar.setProgress(position);
                        Audio352381.this.setCurrentTime("0:00");
                    }
                    // The ticker reposts itself through the seek bar every 1000 ms only while the
                    // service reports playing, so it stops on its own after a pause or stop.
                    if (Audio352381.this.player.isPlaying()) {
                        Audio352381.this.seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        };
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio352381_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent activity classes come from a resource array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return Audio352381.navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 for toolbarColor means no swatch colour, so the controls keep their current background.
     * textColor goes on to applyToolbarColors, where -1 means the colour is read from the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(textColor);
    }

    /**
     * Finds the accent either from the argument or from the toolbar theme's primary text colour.
     * The tint starts equal to the accent and becomes the theme's secondary text colour when the
     * theme attribute resolves. Play, pause, previous, next and the texts get the accent; shuffle
     * and repeat get the tint. Any view the layout lacks is skipped.
     */
    private void applyToolbarColors(final int defaultColor) {
        if (defaultColor == -1) {
            final int themeResId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            // A resolved resource id of 0 means the theme has no toolbar_theme attribute, so the
            // default accent is kept.
            if (themeResId != 0) {
                this.accentColor = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.obtainTheme(this, themeResId));
            }
        }
        else {
            this.accentColor = defaultColor;
        }
        this.tintColor = this.accentColor;
        final int toolbarTheme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.tintColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.obtainTheme(this, toolbarTheme), this.accentColor);
        }
        final ImageView play = (ImageView)this.findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its colour with the filter colour.
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = (TextView)this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.accentColor);
        }
        final TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.accentColor);
        }
        final ImageView prev = (ImageView)this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView)this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the tint colour; updateShuffleIcon and updateRepeatIcon
        // later switch them to the accent when a mode is on.
        final ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.accentColor);
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * The order matters here. The music controls are inflated first so the button lookups below
     * can find them. The playlist is then restored, requested or built. Theme colours are applied
     * last, once every control view exists.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio352381_activity_title);
        // The stub is replaced by the music_controls layout. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons switches their
        // visibility on every state change.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler is expected in the layout; the calls below would throw without it.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppLabel.getResId(this);
        }
        // True when the restored state had the info dialog showing or a lookup still pending.
        // Either case makes the playlist load below use a maximum age of 0 instead of 86,400,000
        // ms (24 hours).
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            // The keys here must match those written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back at once, so the bar is not blank while the service
            // connects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // Restored refresh state lets onCreateOptionsMenu show the progress action again and
            // keep or drop the refresh item.
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which disables auto-play by index.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // There are three paths. If the manager is already loading, the activity waits for its
        // broadcast. If not, an expandable playlist is requested from the manager. Otherwise the
        // playlist is built here from resource arrays and shown at once.
        if (!Audio352381_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio352381_track_types, R.array.Audio352381_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // Fresh start: load with a maximum age of 86,400,000 ms. Restart with the info
                // dialog showing or pending: load with 0.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // The key, load mode, modes and id match those used in expandPlaylist, so both
                // paths describe the same playlist.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio352381/playlist_823202_714185_352381";
                final Playlist.PlaylistExpander tracks = builder.withResources(this, R.array.Audio352381_track_files, R.array.Audio352381_track_titles, R.array.Audio352381_track_descriptions, R.array.Audio352381_track_types);
                tracks.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                // Shuffle and repeat come from the stored preferences, so a rebuilt playlist keeps
                // the user's last modes.
                tracks.shuffleMode = this.getShuffleMode();
                tracks.repeatMode = this.getRepeatMode();
                tracks.id = this.getClass().getName();
                this.playlist = tracks.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // Expandability is worked out only on a fresh create; after a restart the restored
            // flag is kept.
            if (savedInstanceState == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio352381_track_types, R.array.Audio352381_track_files);
            }
            // If the manager is expanding right now, the refresh progress is shown (or queued)
            // until PLAYLIST_EXPANDED arrives.
            if (Audio352381_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // The hardware volume keys change music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the content ad into its container.
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Records the rotation in effect when the screen was created.
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // Applies theme colours now, before any toolbar swatch arrives; -1 selects the theme path.
        this.applyToolbarColors(-1);
    }

    /**
     * Named private file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences, the activity-scoped file that holds listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.quavero.ringtoneherovoiceml.savagee.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
     * playlist's player state and current track. commit writes synchronously, so the values are on
     * disk before onPause returns. refreshPlaylistView reads listIndex back to restore the scroll.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Reads the stored name under "REPEAT_MODE", defaulting to OFF when absent. Enum.valueOf
     * throws IllegalArgumentException for a stored name that matches no constant. When no mode was
     * read, the playlist's mode is used, then the player's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.player != null) {
                return this.player.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, for "PLAYLIST_MODE" with SEQUENTIAL as the default and the
     * final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.player != null) {
                return this.player.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Binds the service and registers the receivers each time the screen becomes visible.
     * refreshPlaybackUi runs at the end even if the bind has not completed; with no player yet it
     * draws the idle state, and onServiceConnected redraws later.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested blocks a second bindService while the first connection is still
        // pending.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // START action with PLAYER_TYPE 0. BIND_AUTO_CREATE creates the service if it is not
            // running.
            final Intent intent = new Intent("com.quavero.ringtoneherovoiceml.savagee.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, so repeated onStart
        // calls do not register twice.
        if (this.playerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.quavero.ringtoneherovoiceml.savagee.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.quavero.ringtoneherovoiceml.savagee.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.quavero.ringtoneherovoiceml.savagee.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.quavero.ringtoneherovoiceml.savagee.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.quavero.ringtoneherovoiceml.savagee.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playerReceiver = new AudioServiceReceiver();
            if (this.playerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playerReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.quavero.ringtoneherovoiceml.savagee.Audio352381.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.quavero.ringtoneherovoiceml.savagee.Audio352381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.quavero.ringtoneherovoiceml.savagee.Audio352381.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.quavero.ringtoneherovoiceml.savagee.Audio352381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.quavero.ringtoneherovoiceml.savagee.Audio352381.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, stops background cache
     * work, unbinds, and unregisters the receivers. It then forgets the cached title and seek bar
     * views so they are looked up again on return.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio352381_PlaylistManager.isSaving(this)) {
            this.savePlaylistFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBindRequested) {
            // Unbinding only when a bind was requested avoids the IllegalArgumentException that
            // unbindService throws for a connection that was never bound.
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.playerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playerReceiver);
            this.playerReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // With trackTitleView null, refreshPlaybackUi treats the title as unset and rewrites it
        // from the player's now-playing text.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * For expandable playlists, the manager's last status decides what happens. EXPANDED starts a
     * new expansion; SAVED reloads the file with a maximum age of 86,400,000 ms. Other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.checkPendingAd();
            final PlaylistStatus status = Audio352381_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves scroll and playback state every time the screen loses focus, and clears
     * configChanging.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.configChanging = false;
    }

    /**
     * Cancels any track-info lookup and drops the item and player references before the superclass
     * tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.player = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Marks that the activity is being kept through a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Applies the mode to this screen's playlist and the service's playlist, updates the icon,
     * stores the mode and shows message as a toast when it is not empty.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Only SHUFFLE reorders this screen's playlist; switching back to SEQUENTIAL just
            // changes the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.player != null) {
            servicePlaylist = this.player.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's copy is shuffled only when hasSameContent says it does not match this
            // screen's playlist, so a playlist shared with the service is not shuffled a second
            // time. With no local playlist, the service's copy is always shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameContent(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The service gets the new mode first, then the local playlist, the icon and the stored
     * preference. A null or empty message, which the options menu passes, shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.player != null) {
            this.player.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Handles the transport bar buttons, matched by view id.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play needs a connected player. It hands over this playlist and starts the play
                // action at the current index, or at 0 when there is no playlist.
                if (this.player != null) {
                    this.player.setPlaylist(this.playlist);
                    this.player.startIndex = 0;
                    final Intent intent = new Intent(this.player.getPlayAction(), null, this, this.player.getClass());
                    intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.player != null) {
                    this.startService(new Intent(this.player.getPauseAction(), null, this, this.player.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.player != null) {
                    this.startService(new Intent(this.player.getStopAction(), null, this, this.player.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // If the service is playing this playlist, the command goes to the service.
                // Otherwise only the local current index moves and the list redraws, with no
                // playback started.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.player.getPrevAction(), null, this, this.player.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.player.getNextAction(), null, this, this.player.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Anything other than SEQUENTIAL counts as on, so the toggle always lands on
                // SHUFFLE or SEQUENTIAL.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast for each
                // step.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * False when either side is null; otherwise it depends on isSameAs against the service's
     * current playlist.
     */
    private boolean isPlayingPlaylist() {
        return this.player != null && this.playlist != null && this.playlist.isSameAs(this.player.getPlaylist());
    }

    /**
     * From API 23 (M), writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; below that the permission is granted at install.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Saves the pending type and position, then checks storage permission. If it is missing, the
     * permission is requested, after a rationale dialog when the platform asks for one. If it is
     * granted, the type becomes a RingtoneManager type and the service starts. Example: type 2,
     * position 5 gives startSetRingtoneService(5, TYPE_NOTIFICATION).
     */
    private void setAsTypeWithPermission(final int pendingRingtoneType, final int pendingPosition) {
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingPosition = pendingPosition;
        // Without the permission a prompt is needed. The pending fields stay set until the result
        // arrives.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // The same listener serves both buttons of showConfirmDialog.
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The pending type doubles as the request code, so
                                // onRequestPermissionsResult can map 1, 2 or 3 back to the sound
                                // type.
                                ActivityCompat.requestPermissions(Audio352381.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio352381.this.pendingRingtoneType);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                Audio352381.this.pendingRingtoneType = -1;
                                Audio352381.this.pendingPosition = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio352381.this.pendingRingtoneType = -1;
                        Audio352381.this.pendingPosition = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRingtoneType);
            return;
        }
        // Values other than 1, 2 or 3 start nothing, but the pending fields are still cleared
        // below.
        switch (pendingRingtoneType) {
            case 1: {
                this.startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.startSetRingtoneService(pendingPosition, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingPosition = -1;
    }

    /**
     * Saves the pending choice and asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult continues from there.
     * Cancel, the negative button or dismissing the dialog clears the pending choice.
     */
    private void requestWriteSettings(final int pendingRingtoneType, final int pendingPosition) {
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingPosition = pendingPosition;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.quavero.ringtoneherovoiceml.savagee"));
                        Audio352381.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        Audio352381.this.pendingRingtoneType = -1;
                        Audio352381.this.pendingPosition = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio352381.this.pendingRingtoneType = -1;
                Audio352381.this.pendingPosition = -1;
            }
        });
    }

    /**
     * After the write-settings screen closes, the grant is checked again instead of trusting
     * resultCode. A granted request with a pending choice continues into setAsTypeWithPermission,
     * which may still need to ask for storage permission. super is called for every request code.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingPosition != -1) {
                    this.setAsTypeWithPermission(this.pendingRingtoneType, this.pendingPosition);
                }
            }
            else {
                this.pendingRingtoneType = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 come from setAsTypeWithPermission. An empty grantResults array, as with
     * an interrupted request, counts as denied. The pending choice is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRingtoneType = -1;
        this.pendingPosition = -1;
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry holds the action and the item id holds the track position;
     * onContextItemSelected reads both back. Groups here: 6 track info (only for a non-null item),
     * 1 ringtone (only with telephony), 2 notification, 3 alarm, 4 share. An invalid position adds
     * nothing.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * When there is no TelephonyManager, the device is treated as having telephony.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Inflates the list menu, then pins or removes the share item. The refresh item is kept only
     * when needRefresh is set; it is captured in refreshItem, and a refresh requested earlier is
     * shown now. The menu is passed to the superclass's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes. The repeat id starts at "off", which
     * covers OFF and any unmatched mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem modeItem = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int modeId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        modeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        modeId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                final MenuItem modeItem = subMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled decides whether the superclass also sees the item; any id not listed goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Scrolls so the current track is the top row (offset 0); a toast is shown when there
            // is no valid current index.
            case R.id.goto_current_track: {
                if (this.playlist != null && this.playlist.isValidIndex(this.playlist.getCurrentIndex())) {
                    this.layoutManager.scrollToPositionWithOffset(this.playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            // Scroll state is saved before the manager is asked to expand, so the rebuilt list can
            // return to the same row.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Repeat entries need a playlist; without one the item falls through to the
            // superclass.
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
            // Builds the share text. When the service has a track, the text uses its now-playing
            // text (unless that is the "no track" placeholder) and appends the URL for a remote
            // item, separated by a space. Otherwise it describes the local current item. Example:
            // now playing "Song", remote URL u gives the listening_to text for "Song", then " u".
            case R.id.share: {
                String shareText = "";
                if (this.player != null && this.player.hasTrack()) {
                    final String nowPlaying = this.player.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.player.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeTrack(this.playlist.getCurrentItem());
                }
                // An empty text falls back to the listening_to string with the app label.
                final String text = shareText.length() == 0 ? this.getString(R.string.listening_to, AppLabel.getText(this, this.appNameResId)) : shareText;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The mode is applied and the item is then also passed to the superclass.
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
            // Stop is sent only with a connected player, but the item counts as handled either
            // way.
            case R.id.stop: {
                if (this.player != null) {
                    this.startService(new Intent(this.player.getStopAction(), null, this, this.player.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * An item id of -1 has no track position, so the superclass handles it. Otherwise the group id
     * picks the action and the item id is the track position, as set in onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        boolean sendAnalytics = false;
        switch (menuItem.getGroupId()) {
            // Sound types check the write-settings grant first and the storage permission second,
            // inside setAsTypeWithPermission. Both must pass before SetRingtoneService starts.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setAsTypeWithPermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettings(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setAsTypeWithPermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettings(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setAsTypeWithPermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettings(3, itemId);
                    }
                }
                break;
            }
            // Shares one track's description; toasts report a missing playlist or item.
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String shareText = this.describeTrack(item);
                            final String text = shareText.length() == 0 ? this.getString(R.string.listening_to, AppLabel.getText(this, this.appNameResId)) : shareText;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // pendingTrackItem must be set before showDialog(3), because onPrepareDialog reads it
            // to start the lookup.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.source.isLive();
                        this.pendingTrackItem = item;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Download, then play. The play intent carries the track index, playlist id, manager
            // prefix, title and a nested PendingIntent that reloads the playlist file. The two
            // PendingIntents get separate IdGenerator request codes, so the system keeps them
            // apart instead of matching one to the other. Live streams and items that cannot be
            // downloaded are skipped.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.source.isLive()) {
                        final int requestCode = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.quavero.ringtoneherovoiceml.savagee.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.PLAYLIST_MANAGER_PREFIX", Audio352381_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio352381_PlaylistManager.createLoadIntent(this, "Audio352381_playlist.json");
                        playIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carries the same URL and auto-play intent.
                            if (this.cacheService != null) {
                                this.cacheService.enqueueDownload(item.url, false, true, autoplayIntent);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.quavero.ringtoneherovoiceml.savagee.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            sendAnalytics = true;
                            break;
                        }
                        // Reached only when no play PendingIntent was returned.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Plain download with no auto-play, under the same limits as group 11.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.source.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(item.url);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.quavero.ringtoneherovoiceml.savagee.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.FROM_URI", item.url);
                            downloadIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.url);
                    }
                }
                break;
            }
            // Both groups start playback of the chosen track.
            case 14:
            case 15: {
                this.playTrack(itemId);
                sendAnalytics = true;
                break;
            }
            // Pause and stop act only when the service plays this playlist and the chosen item is
            // its current track.
            case 16: {
                if (this.player != null && this.playlist != null && this.playlist.isSameAs(this.player.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.player.startIndex = 0;
                    this.player.setAutoPlay(false);
                    this.startService(new Intent(this.player.getPauseAction(), null, this, this.player.getClass()));
                }
                break;
            }
            case 17: {
                if (this.player != null && this.playlist != null && this.playlist.isSameAs(this.player.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.player.startIndex = 0;
                    this.player.setAutoPlay(false);
                    this.startService(new Intent(this.player.getStopAction(), null, this, this.player.getClass()));
                }
                break;
            }
            // Rewinds the chosen track. If it is current in the service, the player seeks to 0 and
            // the cache's stored progress is reset. Otherwise only the stored progress is reset,
            // and only with a bound cache service. The list redraws only when something changed.
            case 18: {
                if (this.player != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.player.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.player.startIndex = 0;
                        this.player.setAutoPlay(false);
                        this.player.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.updateProgress(this.playlist.getUrl(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.updateProgress(this.playlist.getUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file, directly when the cache service is bound or by a DELETE
            // intent otherwise.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(item.url);
                        }
                        else {
                            final Intent deleteIntent = new Intent("com.quavero.ringtoneherovoiceml.savagee.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.FROM_URI", item.url);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        if (sendAnalytics) {
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
        // Every matched group returns true, even when its feature switch was off and nothing ran.
        return true;
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * With the menu item present, its action view is expanded and the request is marked as done.
     * Before the menu exists, the request is only recorded for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshInProgress = false;
        }
        else {
            this.refreshInProgress = true;
        }
    }

    /**
     * The flag is cleared even when the item is missing, so a queued request is dropped.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * Publishes a template playlist (same key, modes and id as in onCreate) through
     * setCurrentPlaylist. It then sends EXPAND with the resource array ids and the file name and
     * asks for a save afterwards. The result arrives as PLAYLIST_EXPANDED, which hides the
     * progress shown here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.quavero.ringtoneherovoiceml.savagee.Audio352381.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio352381_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio352381/playlist_823202_714185_352381";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio352381_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.FILES_RES_ID", R.array.Audio352381_track_files);
        intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio352381_track_titles);
        intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio352381_track_descriptions);
        intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio352381_track_types);
        intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.FILENAME", "Audio352381_playlist.json");
        intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and telephony for the ringtone type. The first failure shows a toast. On success the item,
     * playlist folder and type are sent to SetRingtoneService.
     */
    private void startSetRingtoneService(final int trackIndex, final int ringtoneType) {
        // Environment.MEDIA_MOUNTED is the string "mounted".
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label and throws for any other value. All callers here
     * pass one of the three types.
     */
    private String ringtoneTypeLabel(final int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }

    /**
     * Dialog 2 is the track-info view and dialog 3 is the indeterminate progress shown during a
     * lookup. Closing dialog 2 clears showingTrackInfo. Cancelling dialog 3 cancels the lookup,
     * clears the item and removes the dialog so it is not shown again after a restart.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio352381.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio352381.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio352381.this.trackInfoTask != null) {
                            Audio352381.this.trackInfoTask.cancel(true);
                            Audio352381.this.trackInfoTask = null;
                            Audio352381.this.pendingTrackItem = null;
                            Audio352381.this.removeDialog(3);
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
     * True for a non-null URI that differs from lastBadHtml.
     */
    private boolean isNewHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Managed dialogs pass through here each time they are shown. For dialog 2, each section
     * (heading, divider line, text) is visible only when its value is non-empty, and the title
     * falls back to a placeholder. For dialog 3, the lookup for pendingTrackItem starts here.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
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
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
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
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling before layout would be cut to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio352381.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == 3) {
            // Picks one of three lookups. A live stream with a new URL uses MetadataLoadTask; a
            // live stream whose URL equals lastBadHtml gets empty metadata at once. An asset uses
            // AssetInfoTask on its opened file descriptor. Anything else uses MetadataFetcher on
            // the URL.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (this.isNewHtml(item.url)) {
                        this.pendingTrackItem = item;
                        final MetadataLoadTask metadataLoadTask = new MetadataLoadTask(new Audio352381_MetadataListener(this, item));
                        this.trackInfoTask = metadataLoadTask;
                        metadataLoadTask.execute(new String[] { item.url });
                        return;
                    }
                    this.showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                this.pendingTrackItem = item;
                final TrackInfoListener loadListener = new Audio352381_TrackInfoListener(this, item);
                if (item.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(loadListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        final String path = item.url;
                        // A playlist still loading after a restart has this same folder.
                        final String folder = this.playlist != null ? this.playlist.folder : "Audio352381/playlist_823202_714185_352381";
                        // Example: folder "f" and URL "a.mp3" give "f/a.mp3"; a null or empty
                        // folder leaves the URL as is.
                        final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio352381_NoTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                final MetadataFetcher fetcher = new MetadataFetcher(loadListener);
                this.trackInfoTask = fetcher;
                fetcher.execute(new String[] { item.url });
                return;
            }
            // With no pending item, the progress dialog is closed with a "unable to get track info"
            // toast.
            if (this.handler != null) {
                this.handler.post(new Audio352381_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Clears the task and pending item at once, then on the handler closes the progress dialog,
     * fills the info fields and shows dialog 2. A song title is appended after two line
     * separators. Example: "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
     * Artist, album and year are blanked each time.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio352381.this.removeDialog(3);
                    // Metadata is treated as missing when null or when it is the very object
                    // StreamMetadata.empty() returns.
                    if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (streamMetadata.getSongTitle().length() > 0) {
                            Audio352381.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamMetadata.getSongTitle();
                        }
                        else {
                            Audio352381.this.trackInfoTitle = audioItem.title;
                        }
                        // Any non-zero status counts as online.
                        final int status = streamMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        Audio352381.this.trackInfoShoutcast = Audio352381.this.getString(status) + lineSeparator
                                + Audio352381.this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamMetadata.currentListeners), Integer.valueOf(streamMetadata.uniqueListeners)) + lineSeparator
                                + Audio352381.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamMetadata.peakListeners)) + lineSeparator
                                + Audio352381.this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamMetadata.maxListeners)) + lineSeparator
                                + Audio352381.this.getString(R.string.metadata_bitrate, Integer.valueOf(streamMetadata.bitrate));
                    }
                    else {
                        Audio352381.this.trackInfoTitle = audioItem.title;
                        Audio352381.this.trackInfoShoutcast = "";
                    }
                    Audio352381.this.trackInfoArtist = "";
                    Audio352381.this.trackInfoAlbum = "";
                    Audio352381.this.trackInfoYear = "";
                    Audio352381.this.trackInfoDescription = audioItem.description;
                    Audio352381.this.trackInfoScrollY = 0;
                    Audio352381.this.showingTrackInfo = true;
                    Audio352381.this.showDialog(2);
                    Audio352381.this.isNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Makes index current in the playlist, and starts it in the service only when the adapter has
     * an item at index and the player is bound.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            // The index becomes current even when no service command follows, so the list shows
            // the selection.
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(index) : null) != null && this.player != null) {
            this.player.setPlaylist(this.playlist);
            this.player.startIndex = 0;
            this.player.setAutoPlay(false);
            final Intent intent = new Intent(this.player.getPlayAction(), null, this, this.player.getClass());
            intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi write the new now-playing
            // text.
            this.trackTitleView = null;
            // A player known from an earlier connection that is no longer bound is bound again
            // with the same intent. The method returns before the UI refresh, which
            // onServiceConnected then does.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * saved by savePlaybackState. A pending auto-play runs only when the service is stopped, or
     * paused on another playlist, so a session of this playlist is never interrupted.
     * autoPlayTrack is cleared even when it did not play.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio352381));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.player != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSameAs(this.player.getPlaylist());
                if (this.player.isStopped() || (this.player.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // With nothing pending the method returns early; autoPlayPending is already false.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSameAs(this.player.getPlaylist());
                if (this.player.isStopped() || (this.player.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * One listener serves both buttons; the which argument tells them apart.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Asks the manager to load the saved file, accepting one no older than maxAgeMillis.
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED arrives afterwards, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.quavero.ringtoneherovoiceml.savagee.Audio352381.PlaylistManager.action.LOAD", null, this, Audio352381_PlaylistManager.class);
        intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.FILENAME", "Audio352381_playlist.json");
        intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The manager reads the playlist from its static slot, so setCurrentPlaylist must run before
     * the SAVE intent is sent.
     */
    private void savePlaylistFile() {
        final Intent intent = new Intent("com.quavero.ringtoneherovoiceml.savagee.Audio352381.PlaylistManager.action.SAVE", null, this, Audio352381_PlaylistManager.class);
        intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.FILENAME", "Audio352381_playlist.json");
        Audio352381_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Moves the service onto newPlaylist without losing its place. If the service's playlist
     * neither isEqualTo this screen's nor isSameAs the new one, nothing changes and the method
     * returns early. Otherwise the playing track's index is carried over, the player state copied,
     * and the new playlist handed to the service. With no service playlist, the new one is handed
     * over directly.
     */
    private void syncPlayerPlaylist(final Playlist newPlaylist) {
        if (this.player != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.player.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only while it still points at the playing
                    // item. Otherwise the item is searched in the new list, first as an item, then
                    // by URL. Example: playing item at 4 in the old list, at 2 in the new one,
                    // gives setCurrentIndex(2).
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), this.player.getCurrentItem())) {
                        final AudioItem currentItem = this.player.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // A track not found leaves -1, and newPlaylist keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.player.getState();
            }
            this.player.setPlaylist(newPlaylist);
            this.player.startIndex = 0;
        }
    }

    /**
     * The pause button is shown only when isPlaying is true and the service is playing this
     * playlist; the play button is shown otherwise.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean playing = isPlaying && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle drawable in the tint; SHUFFLE keeps the current drawable and
     * uses the accent.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.tintColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.accentColor;
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat drawable in the tint. ONE_TRACK shows the repeat-one drawable and
     * ALL_TRACKS the repeat drawable, both in the accent applied at the end.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int tintColor;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = this.tintColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = this.accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    tintColor = this.accentColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both icons follow the stored preferences, not the service's own modes.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Looks up the seek bar again on every call, since onStop clears it. If the service plays this
     * playlist, the bar is enabled and filled from the service; otherwise everything resets to the
     * idle "no track" state and the list redraws. Without a seek bar in the layout, nothing is
     * updated.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.player != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.player.hasTrack()) {
                    this.seekBar.setMax(this.player.getDuration());
                    // The title is rewritten only when unset or showing the placeholder, so text
                    // already set by a NOW_PLAYING_TEXT broadcast stays.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.player.getNowPlayingText());
                    }
                    final int position = this.player.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    final int duration = this.player.getDuration();
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.player.isPlaying()) {
                        // Starts the once-a-second ticker only while the service is actually
                        // playing.
                        this.seekBar.postDelayed(this.progressTicker, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // setProgress calls from code are ignored.
                        if (fromUser && Audio352381.this.player != null) {
                            if (Audio352381.this.isPlayingPlaylist()) {
                                Audio352381.this.player.seekTo(progress);
                            }
                            Audio352381.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.player.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Looks up the seek bar if needed and sets bar and label to zero.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * statusText is stored even when the view cannot be found, so later checks and saved state
     * still see it.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Stopping puts the label back to VISIBLE in case the timer left it invisible. Nothing happens
     * before the time view has been found.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * the path the service gives for the name.
     */
    private boolean cachedFileExists(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts. Example: title "Song", artist
     * "A", album "B", no year gives "Song (A, B)". A remote item gets a space and its URL
     * appended. An item with no title falls back to its URL. The result is always wrapped in the
     * listening_to string.
     */
    private String describeTrack(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.url;
                }
                text = title;
            }
            else {
                final String path = audioItem.url;
                if (path != null && path.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads back. The info dialog's scroll position is captured only
     * while it is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Turns service broadcasts into transport bar updates. Every broadcast is ignored unless the
     * service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio352381.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.quavero.ringtoneherovoiceml.savagee.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.quavero.ringtoneherovoiceml.savagee.extra.STATE");
                intent.getIntExtra("com.quavero.ringtoneherovoiceml.savagee.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes Enum.valueOf throw NullPointerException, and an
                // unknown name throws IllegalArgumentException.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing already shows the pause button and resets progress to 0:00 for the
                    // track about to start.
                    case Preparing: {
                        if (Audio352381.this.player != null) {
                            Audio352381.this.setTrackTitle(Audio352381.this.player.getNowPlayingText());
                        }
                        Audio352381.this.updatePlayPauseButtons(true);
                        Audio352381.this.stopBlinking();
                        if (Audio352381.this.seekBar != null) {
                            Audio352381.this.seekBar.setProgress(0);
                        }
                        Audio352381.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio352381.this.resetProgress();
                        Audio352381.this.updatePlayPauseButtons(false);
                        Audio352381.this.stopBlinking();
                        // After a stop, the title is blanked unless it already shows the
                        // placeholder.
                        if (Audio352381.this.statusText != null && !Audio352381.this.statusText.equals(Audio352381.this.getString(R.string.no_track))) {
                            Audio352381.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // A full refresh sets the duration and starts the ticker for the new
                        // playback.
                        Audio352381.this.refreshPlaybackUi();
                        Audio352381.this.updatePlayPauseButtons(true);
                        Audio352381.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio352381.this.updatePlayPauseButtons(false);
                        Audio352381.this.startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Rows redraw after each state change so they match the service.
                final RecyclerView.Adapter adapter = Audio352381.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.quavero.ringtoneherovoiceml.savagee.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio352381.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.quavero.ringtoneherovoiceml.savagee.extra.SEEK_POSITION", 0);
                    Audio352381.this.seekBar.setProgress(position);
                    Audio352381.this.setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.quavero.ringtoneherovoiceml.savagee.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes the "no track" placeholder. While the service is
                // stopped and the title is not the placeholder, incoming text is blanked instead.
                String text = intent.getStringExtra("com.quavero.ringtoneherovoiceml.savagee.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio352381.this.player != null && Audio352381.this.player.getState() == AudioService.PlayerState.Stopped && Audio352381.this.statusText != null && !Audio352381.this.statusText.equals(Audio352381.this.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = Audio352381.this.getString(R.string.no_track);
                }
                Audio352381.this.setTrackTitle(text);
            }
            else if (!"com.quavero.ringtoneherovoiceml.savagee.broadcast.TRACK_CHANGED".equals(action) && "com.quavero.ringtoneherovoiceml.savagee.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.quavero.ringtoneherovoiceml.savagee.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio352381.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist is adopted, a failed
     * load starts an expansion, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.quavero.ringtoneherovoiceml.savagee.Audio352381.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean reusablePlayback;
                // Computed before the swap: the service has no playlist, or one matching the
                // playlist about to be replaced, so it can be pointed at the new one.
                if (Audio352381.this.player != null && (Audio352381.this.player.getPlaylist() == null || Audio352381.this.player.getPlaylist().isSameAs(Audio352381.this.playlist))) {
                    reusablePlayback = true;
                }
                else {
                    reusablePlayback = false;
                }
                final Playlist.RepeatMode repeatMode = Audio352381.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio352381.this.getShuffleMode();
                // The result is read from the manager's static slot. The stored modes are put back
                // onto it, since the loaded file may carry others.
                final Playlist currentPlaylist = Audio352381_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio352381.this.playlist = currentPlaylist;
                    Audio352381.this.playlist.repeatMode = repeatMode;
                    Audio352381.this.playlist.shuffleMode = shuffleMode;
                    Audio352381.this.syncPlayerPlaylist(Audio352381.this.playlist);
                    Audio352381.this.refreshPlaylistView();
                    Audio352381.this.updateModeIcons();
                    // The adopted playlist is written back to the file right after loading.
                    Audio352381.this.savePlaylistFile();
                    if (reusablePlayback) {
                        Audio352381.this.player.setPlaylist(Audio352381.this.playlist);
                        Audio352381.this.player.startIndex = 0;
                    }
                    Audio352381.this.refreshPlaybackUi();
                    // A paused service on this playlist blinks the time, as after a reconnect.
                    if (Audio352381.this.player != null && Audio352381.this.isPlayingPlaylist() && Audio352381.this.player.getState() == AudioService.PlayerState.Paused) {
                        Audio352381.this.startBlinking();
                    }
                }
            }
            else if ("com.quavero.ringtoneherovoiceml.savagee.Audio352381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved file usable, the playlist is rebuilt from the resource arrays.
                Audio352381.this.expandPlaylist();
            }
            else if ("com.quavero.ringtoneherovoiceml.savagee.Audio352381.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean reusablePlayback;
                if (Audio352381.this.player != null && (Audio352381.this.player.getPlaylist() == null || Audio352381.this.player.getPlaylist().isSameAs(Audio352381.this.playlist))) {
                    reusablePlayback = true;
                }
                else {
                    reusablePlayback = false;
                }
                final Playlist.RepeatMode repeatMode = Audio352381.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio352381.this.getShuffleMode();
                final Playlist currentPlaylist = Audio352381_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio352381.this.playlist = currentPlaylist;
                    Audio352381.this.playlist.repeatMode = repeatMode;
                    Audio352381.this.playlist.shuffleMode = shuffleMode;
                    Audio352381.this.syncPlayerPlaylist(Audio352381.this.playlist);
                    Audio352381.this.refreshPlaylistView();
                    Audio352381.this.updateModeIcons();
                    if (reusablePlayback) {
                        Audio352381.this.player.setPlaylist(Audio352381.this.playlist);
                        Audio352381.this.player.startIndex = 0;
                    }
                }
                // Progress is hidden after an expansion even when the manager had no playlist to
                // hand over.
                Audio352381.this.hideRefreshAction();
            }
            else if (!"com.quavero.ringtoneherovoiceml.savagee.Audio352381.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.quavero.ringtoneherovoiceml.savagee.Audio352381.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                            Audio352381.this.hideRefreshAction();
                            return;
                        }
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            else if ("com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.ERROR".equals(action)) {}
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Brings cache records in line with files on storage and with playback state, checking
     * isCancelled between tracks so onStop's cancel ends it early. The activity field must be set
     * before execute, as doInBackground reads it right away.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio352381 activity;

        @Override
        protected final Boolean doInBackground(final Void... params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // Both settings are read once per run, so a change during the run applies only to
                // the next one.
                final boolean storageAvailable = CacheSettings.isCacheEnabled();
                final boolean downloadAllowed = CacheSettings.isAutoDownload();
                if (this.activity.player != null) {
                    final boolean playingThis = this.activity.playlist.isSameAs(this.activity.player.getPlaylist());
                    // When the service plays another playlist, playingThis is false, so no track
                    // is updated to a playing or paused state.
                    final AudioItem currentItem = playingThis ? this.activity.player.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            final String path = track.url;
                            final boolean isCurrent = track.isSameTrack(currentItem);
                            // For a tracked URL, the downloaded flag is dropped when caching is
                            // off or the file is gone. A DOWNLOADED state without the flag is
                            // either confirmed from the file or reset to NONE.
                            if (this.activity.cacheService.isTracked(path)) {
                                final CacheItem item = this.activity.cacheService.getItem(path);
                                if (item.downloaded) {
                                    if (!(storageAvailable && this.activity.cachedFileExists(item.fileName))) {
                                        this.activity.cacheService.setDownloaded(path, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.cachedFileExists(item.fileName)) {
                                        this.activity.cacheService.setDownloaded(path, true);
                                    }
                                    else {
                                        this.activity.cacheService.updateStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = item.state;
                                // Queued items start downloading only with auto-download on, and
                                // only when downloadable and not live. A PLAYING or STREAMING
                                // record on any track but the service's current one becomes
                                // STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.source.isLive()) {
                                        this.activity.cacheService.downloadFile(track.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    this.activity.cacheService.updateStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingThis && isCurrent) {
                                if (this.activity.player.isPlaying()) {
                                    if (this.activity.player.isStreaming()) {
                                        this.activity.cacheService.updateStatus(path, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.cacheService.updateStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (this.activity.player.isPaused()) {
                                    this.activity.cacheService.updateStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a connected player only files and flags are reconciled, and continue
                    // skips records that already agree.
                    final int count = this.activity.playlist.size();
                    for (int j = 0; j < count && !this.isCancelled(); ++j) {
                        final AudioItem track = this.activity.playlist.getItem(j);
                        if (track != null) {
                            final String path = track.url;
                            if (this.activity.cacheService.isTracked(path)) {
                                final CacheItem item = this.activity.cacheService.getItem(path);
                                if (item.downloaded) {
                                    if (storageAvailable && this.activity.cachedFileExists(item.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setDownloaded(path, false);
                                }
                                else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.cachedFileExists(item.fileName)) {
                                        this.activity.cacheService.setDownloaded(path, true);
                                    }
                                    else {
                                        this.activity.cacheService.updateStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(final Boolean changed) {
            // The list redraws only when the task was not cancelled and at least one record
            // changed.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
