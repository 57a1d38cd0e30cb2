/*
 * Shows one audio playlist in a RecyclerView under a playback bar, and drives playback by sending
 * intents to AudioService, which is bound in onStart and unbound in onStop. The playlist is either
 * built at once from resource arrays or, when expandable, loaded and expanded by
 * Audio352241_PlaylistManager, whose broadcasts replace the playlist field and reconcile it with
 * the service's copy through syncPlaylist. Player broadcasts feed AudioServiceReceiver, which
 * updates the title, seek bar, times and play/pause buttons. Per-track context menus set a track
 * as ringtone, notification or alarm sound after permission steps, share it, show its metadata in
 * dialogs, or manage its cached download.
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
import android.content.res.Resources;
import android.graphics.Color;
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
 * The activity is its own click, row-click and row-context-menu listener, so the bar buttons and
 * the PlaylistAdapter rows all report back to onClick, onItemClick and onCreateItemContextMenu.
 */
public class Audio352241  extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean firstRun = true;

	/**
	 * Set only by onToolbarSwatchReady when the swatch is not white, and then used as the
	 * background of the music controls.
	 */
	private int toolbarColor;
    int appNameResId = -1;
    /**
     * Together with pendingRingtoneType this carries a ringtone request across the settings
     * screen, the permission dialog and their callbacks; -1 means nothing is pending. It holds the
     * context-menu group: 1 ringtone, 2 notification, 3 alarm.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the playlist index of the chosen track, because
     * requestWritePermission and requestSettingsPermission store their index argument here and
     * setRingtone later reads it as the list index.
     */
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so a new shuffle or repeat message
     * replaces the text of the same Toast instead of creating another.
     */
    private Toast toast = null;
    /**
     * Color for active controls and the active shuffle/repeat indicators; the starting value is
     * replaced by applyThemeColors in onCreate and again when the toolbar swatch arrives.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Color for the shuffle and repeat indicators while their mode is off; applyThemeColors
     * derives it from the toolbar theme.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected; onStart and playTrack
     * use it with serviceStarting so bindService is not called twice for one start.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop, which unbinds only when this is
     * set, so each bind made here is matched by one unbind.
     */
    private boolean serviceStarting = false;

    /**
     * These feature flags start true and are not changed in this class; they decide which entries
     * onCreateItemContextMenu adds and whether onContextItemSelected acts on groups 1 to 4.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share item instead of showing it as an
     * action.
     */
    private boolean shareOptionVisible = true;

    /**
     * Flipped by the blinkTimer runnable on each tick to alternate the current-time label between
     * visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Local broadcasts only; must be set in onCreate before onStart registers the three receivers
     * on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * True when the track arrays need the playlist manager to build the playlist; it gates the
     * load in onCreate, the reload in onRestart and the save in onStop, and survives recreation
     * through the saved bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshAdapter and onServiceConnected start track 0 and then clear it; onCreate
     * resets it to false.
     */
    private boolean playlistLoadPending;

    protected  RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private CacheConnectionHandle playlistLoader;

	private ImageButton pauseButton;
	private ImageButton playButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;

	/**
	 * Last text given to setTrackTitle; saved across recreation and compared with the no_track
	 * string to decide whether the title may be overwritten or blanked.
	 */
	private String statusText;

	/**
	 * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset from it.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum,
	    trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The track whose info is being fetched for dialog 3; onPrepareDialog reads it to start the
     * lookup and showTrackInfo clears it when results arrive.
     */
    AudioItem gettingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL that hasNewHtml compares against; a live item whose URL equals it skips the metadata
     * fetch and shows empty metadata instead.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be on screen; onPrepareDialog fills the dialog only when it
     * is set.
     */
    boolean showingTrackInfo;

    /**
     * The toolbar refresh item, held only while the menu keeps it, so the refresh animation can be
     * started or stopped on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was requested before refreshMenuItem existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable.
     */
    private boolean refreshNeeded;

	/**
	 * Created with the activity on the main thread, so runnables posted from lookup callbacks run
	 * on the main thread where dialogs may be shown.
	 */
	private final Handler handler = new Handler();

    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is
     * consumed by refreshAdapter or onServiceConnected, whichever can play it first.
     */
    private int autoPlayTrack = -1;
    /**
     * Set true when the instance is retained for a configuration change and reset to false in
     * onPause.
     */
    private boolean paused;

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (gettingTrackItem != null)
	        bundle.putParcelable("GettingTrackInfo", gettingTrackItem);
	    // The key spelling must match the one read in onCreate or the last bad URL is lost on
	    // recreation.
	    bundle.putString("LastBad7Html", lastBadHtml);
	    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while dialog 2 shows; otherwise no offset is written
		// and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
	    // Saved under a different key name; restoring it lets onCreateOptionsMenu resume a refresh
	    // animation after recreation.
	    bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		bundle.putBoolean("NeedRefreshAction", refreshNeeded);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onDestroy() {
	    if (trackInfoTask != null) {
		    trackInfoTask.cancel(true);
		    trackInfoTask = null;
	    }
	    gettingTrackItem = null;
        audioService = null;
	    super.onDestroy();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio352241_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
	    // Delegates to the shared static checker with the "material" parent key.
	    return Audio352241.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
        // Nothing to do
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onStart, which registers every receiver on this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio352241_activity_title);

        // Get elements specific to the audio player
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated from a ViewStub; when inflation yields no view the stub is
        // hidden so the layout does not reserve its space.
        if (vs != null) {
	        vs.setLayoutResource(R.layout.music_controls);
	        vs.setInflatedId(View.NO_ID); // Force the inflated layout to *not* inherit this ID
	        View view = vs.inflate();
	        if (view == null)
		        vs.setVisibility(View.GONE);
        }
	    // The play and pause buttons are looked up only if not cached yet; later lookups in
	    // updatePlayPauseButtons reuse the same fields.
	    if (playButton == null)
        	playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
	        playButton.setOnClickListener(this);
	    if (pauseButton == null)
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
	        pauseButton.setOnClickListener(this);

        // Every transport and indicator button shares onClick, which tells them apart by view id.
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
	        imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
	        imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
	        imageButton.setOnClickListener(this);
	    }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
	        imageButton.setOnClickListener(this);
	    }

	    // The recycler's size doesn't change with its contents.
	    recyclerView = (RecyclerView) findViewById(R.id.recycler);
	    recyclerView.setHasFixedSize(true);

	    // Use a linear layout manager
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

        // Set when a track-info dialog was showing or being fetched before recreation; onCreate
        // then passes a maximum playlist age of 0 instead of one day.
        boolean showedTrackInfo = false;
        // appNameResId starts at -1, which means not resolved yet.
        if (appNameResId == -1)
            appNameResId = AppLabel.getResId(this);
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showedTrackInfo = showingTrackInfo;
	        lastBadHtml = savedInstanceState.getString("LastBad7Html");
	        // A non-null restored item means a lookup was in progress, which also counts as having
	        // shown track info.
	        gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null)
				showedTrackInfo = true;
		    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        statusText = savedInstanceState.getString("StatusText");
	        // Restores the control-bar title and statusText together through setTrackTitle.
	        if (statusText != null)
		        setTrackTitle(statusText);
		    refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		Intent intent = getIntent();
	    if (intent != null) {
		    autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
        // Cleared on every create, so only a later explicit set can make refreshAdapter or
        // onServiceConnected start track 0.
        playlistLoadPending = false;
        // If the manager is neither loading nor expanding, the playlist source is decided now;
        // otherwise a load already in flight will report through PlaylistManagerReceiver.
        if (!Audio352241_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio352241_track_types,
                    R.array.Audio352241_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The maximum age is 86400000 ms, which is 24 h, on a plain start, and 0 when
                // track info was showing or being fetched before recreation.
                loadPlaylist(!showingTrackInfo && !showedTrackInfo ? 86400000L : 0);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio352241/playlist_823202_714185_352241";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio352241_track_files,
		                R.array.Audio352241_track_titles, R.array.Audio352241_track_descriptions,
		                R.array.Audio352241_track_types);
                resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
	        // While the manager is busy, the expandable and refresh flags are recomputed only on a
	        // fresh start, since after recreation they were restored from the bundle.
	        if (savedInstanceState == null) {
		        playlistExpandable = Playlist.isExpandable(this, R.array.Audio352241_track_types, R.array.Audio352241_track_files);
		        refreshNeeded = playlistExpandable;
	        }
	        if (Audio352241_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
        }
	    // Makes the hardware volume keys adjust the music stream while this screen is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        // White acts as a marker telling applyThemeColors to take the toolbar theme's primary text
        // color instead.
        applyThemeColors(Color.WHITE);
    }

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
		if (toolbarColor != Color.WHITE) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(themeColor);
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
	    switch (id) {
            case 3:
                progressDialog = new ProgressDialog(this);
	            progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, but
                // only when a task is still recorded.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                @Override
	                public void onCancel(DialogInterface dialog) {
		                if (trackInfoTask != null) {
			                trackInfoTask.cancel(true);
			                trackInfoTask = null;
			                gettingTrackItem = null;
			                removeDialog(3);
		                }
	                }
                });
                return progressDialog;
            case 2:
	            LayoutInflater inflater = LayoutInflater.from(this);
	            // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
	            // its scroll position.
	            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
	                .setTitle(R.string.track_info_dialog_title)
	                .setView(trackInfoView)
	                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
	                        // Both the OK button and a cancel clear the flag, so onPrepareDialog
	                        // and saved state stop treating the dialog as shown.
	                        showingTrackInfo = false;
                        }
                    })
		            .setOnCancelListener(new DialogInterface.OnCancelListener() {
			            @Override
			            public void onCancel(DialogInterface dialog) {
				            showingTrackInfo = false;
			            }
		            })
                    .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
	    if (shareOptionVisible) {
		    MenuItem item = menu.findItem(R.id.share);
		    if (item != null) {
			    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    if (item != null) {
				    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				    item.setIcon(R.drawable.ic_share_black_24dp);
			    }
		    }
	    } else
		    menu.removeItem(R.id.share);
	    // If a refresh animation was requested before the menu existed, it starts now that
	    // refreshMenuItem is known.
	    if (refreshNeeded) {
		    refreshMenuItem = menu.findItem(R.id.refresh);
		    if (refreshAnimating)
		        startRefreshAnimation();
	    } else {
		    refreshMenuItem = null;
		    menu.removeItem(R.id.refresh);
	    }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        paused = false;
    }

	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or missing title shows the track_has_no_title string instead of a
					// blank line.
					String infoTitle = trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle;
					textView.setText(infoTitle);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new description text is
							// laid out; scrolling earlier would be limited by the old content
							// height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == 3) {
			// For id 3 the dialog is already up, so this starts the lookup that later calls
			// showTrackInfo or posts an error runnable.
			AudioItem item = gettingTrackItem;
			if (item != null) {
				if (item.source.isLive()) {
					// A live stream is fetched only when its URL differs from lastBadHtml;
					// otherwise empty metadata is shown straight away.
					if (hasNewHtml(item.url)) {
						this.gettingTrackItem = item;
						TrackMetadataListener callback = new TrackMetadataListener(this, item);
						MetadataLoadTask task = new MetadataLoadTask(callback);
						this.trackInfoTask = task;
						task.execute(item.url);
					} else
						showTrackInfo(item, StreamMetadata.empty());
				} else {
					this.gettingTrackItem = item;
					TrackInfoCallback callback = new TrackInfoCallback(this, item);
					// Asset tracks are read from the APK assets under the playlist folder, falling
					// back to the fixed key when no playlist exists; other tracks are fetched by
					// URL.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						this.trackInfoTask = task;
						try {
							String filename = item.url;
							String folder = playlist != null ? playlist.folder : "Audio352241/playlist_823202_714185_352241";
							// With folder "dir" and url "a.mp3" the asset path becomes
							// "dir/a.mp3"; an empty folder leaves the bare file name.
							if (folder != null && !"".equals(folder))
								filename = folder + "/" + filename;
							AssetFileDescriptor fd = getAssets().openFd(filename);
							task.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.gettingTrackItem = null;
							if (handler != null)
								handler.post(new TrackInfoRunnable(Audio352241.this, item));
						}
					} else {
						MetadataFetcher task = new MetadataFetcher(callback);
						this.trackInfoTask = task;
						task.execute(item.url);
					}
				}
			} else if (handler != null) {
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
        if (playlistExpandable) {
			AdHelper.checkPendingAd();
            PlaylistStatus status = Audio352241_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
	}

	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);

		// The bind intent's START action and player type 0 reach the service; the result arrives
		// in playerConnection.onServiceConnected.
		if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
			Intent bindIntent = new Intent("com.quavero.ringtoneherovoiceml.savagee.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
        // Receivers are created only when the field is null; onStop unregisters them and nulls the
        // fields, so each start registers one fresh set.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavero.ringtoneherovoiceml.savagee.broadcast.STATE_CHANGED");
            filter.addAction("com.quavero.ringtoneherovoiceml.savagee.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quavero.ringtoneherovoiceml.savagee.broadcast.POSITION_CHANGED");
            filter.addAction("com.quavero.ringtoneherovoiceml.savagee.broadcast.TRACK_CHANGED");
            filter.addAction("com.quavero.ringtoneherovoiceml.savagee.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
	    if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quavero.ringtoneherovoiceml.savagee.Audio352241.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.quavero.ringtoneherovoiceml.savagee.Audio352241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.quavero.ringtoneherovoiceml.savagee.Audio352241.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.quavero.ringtoneherovoiceml.savagee.Audio352241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.quavero.ringtoneherovoiceml.savagee.Audio352241.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		refreshControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio352241_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
        // serviceStarting, not serviceBound, decides the unbind, because a bind whose connection
        // has not arrived yet must still be undone.
        if (serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
	    if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
	    // Dropping the cached title view and seek bar makes refreshControls and setTrackTitle look
	    // them up again after the next start.
	    trackTitleView = null;
        seekBar = null;
	    stopRefreshAnimation();
	}

	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
	public void onClick(View v) {
		if (v == null)
		    return;
	    int i = v.getId();
	    if (i == R.id.play) {
		    if (audioService != null) {
                // Play hands this playlist to the service and starts it at the playlist's current
                // index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
			    Intent intent = new Intent(audioService.getPlayAction(), null,
					    this, audioService.getClass());
			    intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			    intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.PLAYER_TYPE", 0);
			    startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
		    }
		    return;
	    }
	    if (i == R.id.pause) {
		    if (audioService != null) {
		        Intent intent = new Intent(audioService.getPauseAction(),
		                null, this, audioService.getClass());
		        startService(intent);
		    }
		    return;
	    }
	    if (i == R.id.stop) {
		    if (audioService != null) {
			    Intent intent = new Intent(audioService.getStopAction(),
					    null, this, audioService.getClass());
			    startService(intent);
		    }
		    return;
	    }
	    if (i == R.id.prev) {
		    // When the service is on this playlist, prev is forwarded to it; otherwise only the
		    // local current index moves and the list is redrawn.
		    if (isPlayingThisPlaylist()) {
			    Intent intent = new Intent(audioService.getPrevAction(),
					    null, this, audioService.getClass());
			    startService(intent);
			    return;
		    }
		    if (playlist != null) {
			    playlist.previous();
			    RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    if (adapter != null)
				    adapter.notifyDataSetChanged();
		    } else
			    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    return;
	    }
	    if (i == R.id.next) {
		    if (isPlayingThisPlaylist()) {
			    Intent intent = new Intent(audioService.getNextAction(),
					    null, this, audioService.getClass());
			    startService(intent);
			    return;
		    }
		    if (playlist != null) {
			    playlist.advance(Playlist.AdvanceReason.MANUAL);
			    RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    if (adapter != null)
				    adapter.notifyDataSetChanged();
		    } else
			    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    return;
	    }
	    // Toggles between SEQUENTIAL and SHUFFLE, saving the choice and showing a toast naming the
	    // new state.
	    if (i == R.id.indicator_shuffle) {
		    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		    else
			    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		    return;
	    }
	    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF on each press.
	    if (i == R.id.indicator_repeat) {
		    Playlist.RepeatMode mode = getRepeatMode();
		    switch (mode) {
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

	@Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
	    if (index == -1)
            return super.onContextItemSelected(item);
	    switch (item.getGroupId()) {
			// Groups 1 to 3 pick the ringtone kind; if system settings are already writable the
			// storage permission step runs next, otherwise the user is first sent to the
			// write-settings screen.
			case 1: {
				if (ringtoneEnabled) {
					if (canWriteSettings())
						requestWritePermission(1, index);
					else
						requestSettingsPermission(1, index);
					return true;
				}
				break;
			}
		    case 2: {
				if (notificationEnabled) {
					if (canWriteSettings())
						requestWritePermission(2, index);
					else
						requestSettingsPermission(2, index);
					return true;
				}
				break;
			}
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings())
						requestWritePermission(3, index);
					else
						requestSettingsPermission(3, index);
					return true;
				}
				break;
			}
            // Shares a text description of the selected track, using the app label fallback when
            // the description is empty.
            case 4: {
	            if (shareEnabled) {
		            Intent intent = null;
		            if (playlist != null) {
			            AudioItem selectedItem = playlist.getItem(index);
			            if (selectedItem != null) {
				            String text = describeItem(selectedItem);
				            if (text.length() == 0)
					            text = getString(R.string.listening_to, AppLabel.getText(this, appNameResId));
				            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
	                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		            } else
			            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		            if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
			// Records the selected track and opens progress dialog 3, whose onPrepareDialog starts
			// the lookup.
			case 6: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						selectedItem.source.isLive();
						gettingTrackItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			}
			// Downloads a non-live downloadable track and plays it afterwards: a PendingIntent
			// that plays this index, with this playlist's id and a playlist-load PendingIntent
			// attached, is handed to the cache service directly when bound or through a DOWNLOAD
			// intent otherwise.
			case 11: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
						int requestCode = IdGenerator.next();
						Playlist list = playlist;
						String title = selectedItem.title;
						Intent playIntent = new Intent("com.quavero.ringtoneherovoiceml.savagee.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.PLAYER_TYPE", 0);
						if (list != null)
							playIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.PLAYLIST_ID", list.id);
						playIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.PLAYLIST_MANAGER_PREFIX",
								Audio352241_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.TITLE", title);
						Intent loadIntent = Audio352241_PlaylistManager.createLoadIntent(this, "Audio352241_playlist.json");
						playIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (service != null) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(selectedItem.url, false, true, service);
							} else {
								Intent downloadIntent = new Intent("com.quavero.ringtoneherovoiceml.savagee.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.FROM_URI", selectedItem.url);
								downloadIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.AUTOPLAY_INTENT", service);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						// Reached only when the play PendingIntent could not be created.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			}
			// Same download without autoplay: the cache service is called directly when bound,
			// otherwise a DOWNLOAD intent with AUTOPLAY false is sent.
			case 12: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(selectedItem.url);
							return true;
						}
						Intent downloadIntent = new Intent("com.quavero.ringtoneherovoiceml.savagee.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.FROM_URI", selectedItem.url);
						downloadIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;
			}
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.url);
						return true;
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			// Pause and stop act only when the service is on this playlist and the chosen row is
			// its current track, and disable autoplay first.
			case 16: {
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			}
			// Rewinds a track: the current track of this playlist is seeked to 0 and its stored
			// cache progress reset; any other track only gets its stored progress reset. The list
			// is redrawn when something changed.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.updateProgress(playlist.getUrl(index), 0);
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUrl(index), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			// Deletes the cached copy, through the bound cache service or a DELETE intent when it
			// is not bound.
			case 19: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(selectedItem.url);
							return true;
						}
						Intent deleteIntent = new Intent("com.quavero.ringtoneherovoiceml.savagee.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.FROM_URI", selectedItem.url);
						startService(deleteIntent);
						return true;
					}
				}
				break;
			}
		    default:
		        return super.onContextItemSelected(item);
	    }
        return true;
    }

	@Override
	public final void onItemClick(int listIndex) {
		if (listIndex < 0)
			return;
		playTrack(listIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
                menu.setHeaderTitle(item.title);
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhone())
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
	        if (notificationEnabled)
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					requestWritePermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Stores the pending group and index, then asks the user to open the write-settings screen for
	 * this package; its result returns to onActivityResult with code 50. Any other button or a
	 * cancel drops the pending request.
	 */
	private void requestSettingsPermission(final int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.quavero.ringtoneherovoiceml.savagee"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					}
					default: {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * Runs the storage permission step: without the permission a rationale dialog or a direct
	 * request follows and the answer reaches onRequestPermissionsResult; with it the ringtone is
	 * set at once, for example group 2 and index 5 give setRingtone(5, TYPE_NOTIFICATION).
	 */
	private void requestWritePermission(final int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Uses the stored pendingRequestCode so the permission result is
								// routed to the same group.
								ActivityCompat.requestPermissions(Audio352241.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(Audio352241.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1: setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2: setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3: setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons go to the same listener, which tells them apart by their button id.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colors the bar: a white argument means use the toolbar theme's primary text color, and
     * inactiveColor comes from the theme's secondary text color. Shuffle and repeat start with the
     * inactive color until their update methods recolor them.
     */
    private void applyThemeColors(int color) {
        if (color == Color.WHITE) {
            int theme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.obtainTheme(this, theme));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }
        inactiveColor = tintColor;
        int theme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
            inactiveColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.obtainTheme(this, theme), tintColor);
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(tintColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(tintColor);
    }

    /**
     * Checks in order that external storage is mounted, a playlist and a valid item exist, the
     * item is not live, and a ringtone is not asked for on a device without telephony; then
     * SetRingtoneService receives the item, folder and type.
     */
    private void setRingtone(int listIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(listIndex))
                    item = playlist.getItem(listIndex);
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.AUDIO_ITEM", item);
                    setIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setIntent);
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
	    int i = item.getItemId();
	    if (i == R.id.goto_current_track) {
		    // Scrolls to the current track only when the service is on this playlist and not
		    // stopped.
		    if (isPlayingThisPlaylist() && !audioService.isStopped())
			    layoutManager.scrollToPosition(playlist.getCurrentIndex());
		    else
			    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    } else if (i == R.id.refresh) {
		    savePosition();
		    expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
	    } else if (i == R.id.shuffle_mode_off) {
		    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		    handled = false;
	    } else if (i == R.id.shuffle_mode_on) {
		    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
		    handled = false;
	    } else if (i == R.id.repeat_mode_off) {
		    if (playlist != null)
			    setRepeatMode(Playlist.RepeatMode.OFF, null);
		    else
			    handled = false;
	    } else if (i == R.id.repeat_mode_single) {
		    if (playlist != null)
		        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		    else
			    handled = false;
	    } else if (i == R.id.repeat_mode_all) {
		    if (playlist != null)
		        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		    else
			    handled = false;
	    } else if (i == R.id.stop) {
		    if (audioService != null) {
			    Intent intent = new Intent(audioService.getStopAction(),
					    null, this, audioService.getClass());
			    startService(intent);
		    }
	    } else if (i == R.id.share) {
		    // The share text prefers the service's now-playing title plus the URL of a remote
		    // current item, then the description of the playlist's current item, then the app
		    // label.
		    String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, title);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (text.length() > 0)
						text += " ";
					text += currentItem.url;
				}
			} else {
		        if (playlist != null && playlist.getCurrentIndex() != -1)
                    text = describeItem(playlist.getCurrentItem());
            }
            if (text.length() == 0)
                text = getString(R.string.listening_to, AppLabel.getText(this, appNameResId));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
	    } else {
		    handled = false;
	    }
	    if (!handled) {
	        if (!super.onOptionsItemSelected(item))
	            return false;
	    }
	    return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off: R.id.shuffle_mode_on;
                menuItem = submenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
	            int id = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
				}
                menuItem = submenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        paused = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Builds the share text. With title "Song", no album, artist "A" and year "1999" the inner
     * text is "Song (A, 1999)"; a remote item gets a space and its URL appended, and an item
     * without a title uses its URL alone. The result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0)
                    text = item.url;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Called when a lookup finishes; the dialog work is posted to the main-thread handler, which
     * swaps the progress dialog for dialog 2 filled with the new data and scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * With real metadata the title becomes the item title, a blank line and the song title, and
     * the stream block lists status, current and unique listeners, peak, maximum and bitrate on
     * separate lines; otherwise only the item title is kept.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast;
        // The empty marker is compared by reference, so only the StreamMetadata.empty() instance
        // counts as no metadata.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the track the service is playing
     * selected in it, then copies the service's player state into the loaded list.
     */
    private void syncPlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Only when the service holds a different object that matches the loaded list is
                // the index remapped: the service's current index is kept if it still names the
                // playing track, else the track is looked up by item and then by URL.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(loaded))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1)
                                index = loaded.indexOfUrl(current.url);
                        } else
                            index = -1;
                    }
                    if (loaded.isValidIndex(index))
                        loaded.setCurrentIndex(index);
                }
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only when the cache service is bound and the named file exists at its cache path.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Selects the row, then starts it only if the adapter has an item there and the service is
     * known; if the service is not bound yet, the same play intent is used to bind and controls
     * refresh when the connection arrives.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshControls replace the title with the new
            // track's text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshControls();
        }
    }

    /**
     * Creates or updates the adapter, restores the saved scroll position, and may auto-play a
     * track now that the playlist exists.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio352241));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(savedIndex);
        }
        if (playlist != null && audioService != null) {
            boolean sameList;
            if (autoPlayTrack >= 0) {
                sameList = playlist.isSameAs(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on a different list, because
                // && binds tighter than ||; a service playing anything is left alone. The autoplay
                // request is dropped either way.
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                	playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (playlistLoadPending) {
                sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                	playTrack(0);
            } else
                return;
            playlistLoadPending = false;
        }
    }

    /**
     * Shared preference file for shuffle and repeat modes, separate from the activity-private
     * preferences used for list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.quavero.ringtoneherovoiceml.savagee.AudioActivity", Context.MODE_PRIVATE);
    }

	/**
	 * Reads the saved shuffle mode, defaulting to SEQUENTIAL; the playlist and service fallbacks
	 * apply only when no preferences object is available. An unknown stored name makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
	}

    /**
     * Stores the first fully visible row, 0 when none is, and the playlist's player state and
     * current track; commit writes synchronously before the activity leaves the foreground.
     */
    private void savePosition() {
        if (layoutManager == null)
            return;
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION)
            index = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Stopping leaves the time label visible, since the blink timer may have stopped it while
     * hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False for a null URL or the URL recorded in lastBadHtml.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isPlayingThisPlaylist() {
	    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A missing telephony service counts as having a phone; only an explicit phone type of none
     * returns false.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before Android M there is no write-settings grant, so true is returned.
     */
    private boolean canWriteSettings() {
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the maximum age in
	 * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long expiry) {
        Intent intent = new Intent("com.quavero.ringtoneherovoiceml.savagee.Audio352241.PlaylistManager.action.LOAD", null, this,
				Audio352241_PlaylistManager.class);
		intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.FILENAME", "Audio352241_playlist.json");
		intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.MAX_AGE_MILLISECS", expiry);
		startService(intent);
	}

    /**
     * Builds a playlist shell with the saved modes and class-name id, registers it as the
     * manager's current playlist, and sends the track resource arrays for the manager to expand;
     * SAVE_AFTER_EXPANDING asks it to save the result, and the refresh animation runs until
     * PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.quavero.ringtoneherovoiceml.savagee.Audio352241.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio352241_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio352241/playlist_823202_714185_352241";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist list = builder.build();
        Audio352241_PlaylistManager.setCurrentPlaylist(list);
        intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.FILES_RES_ID", R.array.Audio352241_track_files);
	    intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio352241_track_titles);
	    intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio352241_track_descriptions);
	    intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio352241_track_types);
		intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.FILENAME", "Audio352241_playlist.json");
        intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The playlist is handed over through the manager's static current playlist before the SAVE
     * request is started.
     */
    private void savePlaylist() {
		Intent intent = new Intent("com.quavero.ringtoneherovoiceml.savagee.Audio352241.PlaylistManager.action.SAVE", null, this,
				Audio352241_PlaylistManager.class);
		intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.FILENAME", "Audio352241_playlist.json");
		Audio352241_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both tinted active; OFF
     * or any other mode shows the repeat icon in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
		            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	                imageView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
	                // This second filter replaces the one set on the line above.
	                imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
		        default:
			        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			        imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			        break;
	        }
		}
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise it records the request
	 * so onCreateOptionsMenu can start it later.
	 */
	private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else
            refreshAnimating = true;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshAnimating = false;
    }

    /**
     * SHUFFLE only recolors the current drawable, while SEQUENTIAL and other modes reset it to the
     * shuffle icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
	            case SHUFFLE:
		            imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		            break;
                case SEQUENTIAL:
	                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
		        default:
			        imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			        imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			        break;
	        }
        }
    }

	/**
	 * Applies the mode to the local playlist and to the service's playlist, saves it and shows the
	 * optional message. The service copy is reshuffled only when its content differs from the
	 * local one, so a list shared by both is shuffled once.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameContent(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
		if (message != null && message.length() > 0)
            showToast(message);
    }

	/**
	 * Applies the repeat mode to the service and to the local playlist, updates the indicator,
	 * saves the mode and shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
	        playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
		if (message != null && message.length() > 0)
            showToast(message);
	}

    /**
     * Pause is shown only when the service reports playing and is on this playlist; in every other
     * case play is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isPlayingThisPlaylist();
	    if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
	    if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show)
	            pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

	/**
	 * Syncs the bar with the service: when the service is on this playlist it sets seek range,
	 * position, times and title and polls position once a second while playing; otherwise it
	 * resets everything to the no-track state and redraws the list.
	 */
	private void refreshControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached, no status is known,
					// or it still reads no_track, so an error message shown there is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int progress = audioService.getPosition();
					String timeString = "0:00";
					// A position of -1 means unknown, shown as 0 and "0:00".
					if (progress != -1) {
						seekBar.setProgress(progress);
						timeString = TimeFormatter.format(progress);
					} else
						seekBar.setProgress(0);
					setCurrentTime(timeString);
					progress = audioService.getDuration();
					timeString = "0:00";
					if (progress != -1)
						timeString = TimeFormatter.format(progress);
					setTotalTime(timeString);
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
						// Only user drags seek the service; programmatic progress updates are
						// ignored.
						if (!fromTouch || audioService == null)
							return;
						if (isPlayingThisPlaylist())
							audioService.seekTo(progress);
						String timeString = TimeFormatter.format(progress);
						setCurrentTime(timeString);
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
    }

	/**
	 * Records the text in statusText even when the title view cannot be found.
	 */
	private void setTrackTitle(String text) {
        statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);

	}

    private void setCurrentTime(String time) {
	    if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
	    if (currentTimeView != null)
		    currentTimeView.setText(time);
    }

	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

    /**
     * Lowercases the type name and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
		String type = "Audio";
        return type.toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

	private AudioService audioService;

	/**
	 * Binding callbacks for AudioService.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the service instance from the binder, marks it bound, syncs controls and
            // starts blinking if this playlist is paused.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
			refreshControls();
            if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused)
                startBlinking();
            if (playlist != null && audioService != null) {
	            Playlist servicePlaylist = audioService.getPlaylist();
	            // An empty service gets this playlist without autoplay; if the service already
	            // holds the same list, the activity adopts the service's instance so both edit one
	            // object.
	            if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
			        audioService.startIndex = 0;
			        audioService.setAutoPlay(false);
		        } else if (playlist.isSameAs(servicePlaylist)) {
			        playlist = servicePlaylist;
			        audioService.startIndex = 0;
			        audioService.setAutoPlay(false);
			        PlaylistAdapter adapter =
					        (PlaylistAdapter) recyclerView.getAdapter();
			        if (adapter != null)
				        adapter.setPlaylist(servicePlaylist);
		        }
	            // A pending autoplay track wins over the pending load, and both flags are cleared
	            // once a track is started.
	            if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
	                autoPlayTrack = -1;
					playlistLoadPending = false;
	            } else if (playlistLoadPending) {
			        playTrack(0);
			        playlistLoadPending = false;
		        }
            }
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Binding callbacks for AudioCacheService.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
	        cacheBound = true;
	        // On connect the service is pointed at its shared cache file and the per-playlist
	        // cache file is merged in.
	        audioCacheService.setCurrentFile("audio_cache.dat");
	        audioCacheService.loadAndMerge("Audio352241_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
	        playlistLoader = null;
        }
    };

	// Toggles the current time view on and off to make it blink
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

    /**
     * Polls the service position each second: it updates the seek bar and time, and reposts itself
     * only while the service is playing and the seek bar is still cached.
     */
    private Runnable progressRunnable = new Runnable() 	{
    	public void run() {
    		if (audioService == null)
    			return;
			if (seekBar != null) {
				int progress = audioService.getPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					String timeString = TimeFormatter.format(progress);
					setCurrentTime(timeString);
				} else {
					seekBar.setProgress(progress);
					String timeString = "0:00";
					setCurrentTime(timeString);
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000L);
			}
    	}
	};

    private CacheSyncTask cacheSyncTask;
	/**
	 * Runs in the background to reconcile the cache service's records for each playlist track with
	 * the files on disk and with the player state; owner must be set before execute, and the list
	 * is redrawn afterwards when anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

		Audio352241 owner;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownload();
				if (owner.audioService != null) {
					boolean currentList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// Outside the service's list, the empty item is used so no track counts as the
					// one playing.
					AudioItem currentItem = currentList ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean playing = item.isSameTrack(currentItem);
							if (owner.audioCacheService.isTracked(uri)) {
								CacheItem cached = owner.audioCacheService.getItem(uri);
								// A record marked downloaded whose file is gone, or whose cache is
								// disabled, is unmarked; a DOWNLOADED state without the flag is
								// either marked downloaded or reset to NONE.
								if (cached.downloaded) {
									if (!(cacheEnabled && owner.isCachedFilePresent(cached.fileName))) {
										owner.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && owner.isCachedFilePresent(cached.fileName))
										owner.audioCacheService.setDownloaded(uri, true);
									else
										owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
								CacheItem.CacheState state = cached.state;
								// Queued tracks are downloaded when auto download is on; tracks
								// still marked PLAYING or STREAMING that are not the current one
								// are set to STOPPED.
								if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										owner.audioCacheService.downloadFile(item.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) && (!currentList || !playing)) {
									owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused, and no change when stopped.
							if (currentList && playing) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming())
										owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.STREAMING);
									else
										owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.PLAYING);
								} else {
									if (!owner.audioService.isPaused())
										continue;
									owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the file-presence reconciliation is done.
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							if (owner.audioCacheService.isTracked(uri)) {
								CacheItem cached = owner.audioCacheService.getItem(uri);
								if (cached.downloaded) {
									if (cacheEnabled && owner.isCachedFilePresent(cached.fileName))
										continue;
									owner.audioCacheService.setDownloaded(uri, false);
								} else {
									if (cached.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (cacheEnabled && owner.isCachedFilePresent(cached.fileName))
										owner.audioCacheService.setDownloaded(uri, true);
									else
										owner.audioCacheService.updateStatus(uri, CacheItem.CacheState.NONE);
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
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
            // A cancelled task leaves the list untouched.
            if (isCancelled())
                return;
			if (changed.booleanValue() && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {
            // Nothing to do here
		}
	}

	/**
	 * Receives SetRingtoneService's result broadcasts while the activity is started; both actions
	 * are matched and nothing else is done.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
    /**
     * Turns player broadcasts into control updates, but only while the service plays this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If we're not playing the current show, ignore these messages.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.quavero.ringtoneherovoiceml.savagee.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.quavero.ringtoneherovoiceml.savagee.extra.STATE");
                intent.getIntExtra("com.quavero.ringtoneherovoiceml.savagee.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Playing: {
                        refreshControls();
	                    updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
	                    updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    // On stop the bar is reset and the title blanked, unless it already shows
                    // no_track.
                    case Stopped: {
	                    if (seekBar == null)
                		    seekBar = (SeekBar) findViewById(R.id.seekbar);
                	    if (seekBar != null)
                	        seekBar.setProgress(0);
	                    setCurrentTime("0:00");
	                    updatePlayPauseButtons(false);
	                    stopBlinking();
                	    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        	setTrackTitle("");
	                    break;
                    }
                }
	            // Every state change redraws the list so row status marks follow the player.
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null)
		            adapter.notifyDataSetChanged();
            } else if ("com.quavero.ringtoneherovoiceml.savagee.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.quavero.ringtoneherovoiceml.savagee.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    String timeString = TimeFormatter.format(progress);
                    setCurrentTime(timeString);
                }
            } else if ("com.quavero.ringtoneherovoiceml.savagee.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.quavero.ringtoneherovoiceml.savagee.extra.NOW_PLAYING_TEXT");
	            // An empty now-playing text shows no_track; a text arriving after the player
	            // stopped blanks the title instead, unless it shows no_track.
	            if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.quavero.ringtoneherovoiceml.savagee.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.quavero.ringtoneherovoiceml.savagee.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.quavero.ringtoneherovoiceml.savagee.extra.ERROR_MESSAGE");
                if (errorMessage != null)
	                setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces the current one, a
     * missing saved playlist triggers expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    if ("com.quavero.ringtoneherovoiceml.savagee.Audio352241.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		        // Decided before the playlist field is replaced, so it compares the service's list
		        // with the old playlist: the service takes the new list if it had none or the same
		        // one.
		        boolean playerLoadingPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			    // The loaded list gets the saved repeat and shuffle modes before syncing, so the
			    // adapter, indicators and saved copy all use them.
			    Playlist loaded = Audio352241_PlaylistManager.getCurrentPlaylist();
			    if (loaded != null) {
				    playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
			        refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (playerLoadingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();
			        if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
					    startBlinking();
			    }
		    } else if ("com.quavero.ringtoneherovoiceml.savagee.Audio352241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			    // With no usable saved playlist, the list is rebuilt from the resource arrays.
			    expandPlaylist();
		    } else if ("com.quavero.ringtoneherovoiceml.savagee.Audio352241.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerLoadingPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
		        // Same steps as a load, except no save request is sent here, because
		        // expandPlaylist already asked the manager to save after expanding.
		        Playlist loaded = Audio352241_PlaylistManager.getCurrentPlaylist();
		        if (loaded != null) {
			        playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
	                syncPlaylist(playlist);
		            refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playerLoadingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
		        }
			    stopRefreshAnimation();
		    } else if ("com.quavero.ringtoneherovoiceml.savagee.Audio352241.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		    } else if ("com.quavero.ringtoneherovoiceml.savagee.Audio352241.PlaylistManager.broadcast.ERROR".equals(action)) {
			    String statusMessage = intent.getStringExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.STATUS");
			    if (statusMessage != null) {
				    // valueOf throws if the status extra is not a PlaylistStatus name; only
				    // ERROR_EXPANDING stops the animation.
				    PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
				    if (status == PlaylistStatus.ERROR_EXPANDING)
					    stopRefreshAnimation();
			    }
		    }
	    }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
