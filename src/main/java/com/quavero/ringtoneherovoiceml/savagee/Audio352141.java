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
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    int infoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    volatile String lastHtml;
    private boolean playlistExpandable;
    private boolean playFirstOnLoad;
    private boolean stateRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private boolean progressPending;
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheConnectionHandle cacheHandle;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int colorIndex;
    private int pendingType;
    private int pendingItem;
    private PlayerType playerType;
    private Toast toast;
    private int primaryColor;
    private int secondaryColor;
    private boolean serviceBound;
    private boolean bindRequested;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    private boolean blinkVisible;
    private final Handler handler;
    private int lastRotation;
    private int autoPlayTrack;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkTimer;
    private Runnable progressTicker;


    public Audio352141() {
        this.colorIndex = -1;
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
        this.audioConnection = new ServiceConnection(){

            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder holds only a reference to the service, so audioService may be null
                // here. Every later use in this method checks for that.
                Audio352141.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
                Audio352141.this.serviceBound = true;
                Audio352141.this.updateControls();
                if (Audio352141.this.audioService != null && Audio352141.this.isPlayingThisPlaylist() && Audio352141.this.audioService.getState() == AudioService.PlayerState.Paused) {
                    if (Audio352141.this.blinkTimer != null) {
                        Audio352141.this.blinkTimer.start();
                    }
                }
                // If the service already holds an equivalent playlist, the service's instance is
                // adopted so both sides share one queue. If it holds none, this activity's
                // playlist is handed to it.
                if (Audio352141.this.playlist != null && Audio352141.this.audioService != null) {
                    Playlist playlist = Audio352141.this.audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        if (Audio352141.this.playlist.isSameAs(playlist)) {
                            Audio352141.this.playlist = playlist;
                            // startIndex is reset to 0 and autoplay turned off whenever the
                            // service playlist is set from here, so setting a playlist does not
                            // start playback on its own.
                            Audio352141.this.audioService.startIndex = 0;
                            Audio352141.this.audioService.setAutoPlay(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio352141.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        Audio352141.this.audioService.setPlaylist(Audio352141.this.playlist);
                        Audio352141.this.audioService.startIndex = 0;
                        Audio352141.this.audioService.setAutoPlay(false);
                    }
                    // A track requested through the AutoPlayTrack extra takes priority over
                    // playing the first track. Both flags are cleared so the autoplay fires only
                    // once.
                    if (Audio352141.this.autoPlayTrack >= 0) {
                        Audio352141.this.playTrack(Audio352141.this.autoPlayTrack);
                        Audio352141.this.autoPlayTrack = -1;
                        Audio352141.this.playFirstOnLoad = false;
                    } else if (Audio352141.this.playFirstOnLoad) {
                        Audio352141.this.playTrack(0);
                        Audio352141.this.playFirstOnLoad = false;
                    }
                }
                // The indicators are refreshed after binding because, with no playlist,
                // getShuffleMode and getRepeatMode may fall back to the service's modes.
                Audio352141.this.updateShuffleIndicator(Audio352141.this.getShuffleMode());
                Audio352141.this.updateRepeatIndicator(Audio352141.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio352141.this.serviceBound = false;
            }

        };

        this.cacheConnection = new ServiceConnection(){

            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Audio352141.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
                Audio352141.this.cacheBound = true;
                // The current cache file is set first, then the per-activity file is loaded and
                // merged into it.
                Audio352141.this.cacheService.setCurrentFile("audio_cache.dat");
                Audio352141.this.cacheService.loadAndMerge("Audio352141_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Drops the handle along with the binding so it is not reused after a disconnect.
                Audio352141.this.cacheBound = false;
                Audio352141.this.cacheHandle = null;
            }

        };

        // Blinks the elapsed time while playback is paused.
        this.blinkTimer = new BlinkTimer(new Runnable(){

            @Override
            public final void run() {
                if (Audio352141.this.timeCurrentView != null) {
                    TextView textView = Audio352141.this.timeCurrentView;
                    // Visibility 0 is VISIBLE and 4 is INVISIBLE. INVISIBLE keeps the layout
                    // space, so the row does not jump while blinking.
                    int n = Audio352141.this.blinkVisible ? 0 : 4;
                    textView.setVisibility(n);
                    Audio352141.this.blinkVisible = !Audio352141.this.blinkVisible;
                }
            }

        });
        // The ticker reschedules itself every 1000 ms only while the service is playing. It stops
        // on its own on pause or stop.
        this.progressTicker = new Runnable(){

            @Override
            public final void run() {
                if (Audio352141.this.audioService != null) {
                    if (Audio352141.this.seekBar != null) {
                        int n = Audio352141.this.audioService.getPosition();
                        // A position of -1 means unknown. The bar then gets -1 and the time shows
                        // 0:00.
                        if (n != -1) {
                            Audio352141.this.seekBar.setProgress(n);
                            Audio352141.this.setCurrentTime(TimeFormatter.format(n));
                        } else {
                            Audio352141.this.seekBar.setProgress(n);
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
     * Builds the share text. For example, title "Song" with album "A" and year "1999" gives "Song
     * (A, 1999)", and a remote item then gets " " plus its URL appended. With no title, only the
     * URL is used.
     */
    private String describeItem(AudioItem audioItem) {
        String object = "";
        if (audioItem != null) {
            String string = audioItem.title;
            if (string != null && string.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean bl = album != null && album.length() > 0;
                boolean bl2 = artist != null && artist.length() > 0;
                boolean bl3 = year != null && year.length() > 0;
                if (bl || bl2 || bl3) {
                    String string2 = string + " (";
                    if (bl) {
                        string2 = string2 + album;
                        if (bl2) {
                            string2 = string2 + ", " + artist;
                        }
                        if (bl3) {
                            string2 = string2 + ", " + year;
                        }
                    } else if (!bl2) {
                        if (bl3) {
                            string2 = string2 + year;
                        }
                    } else {
                        string2 = string2 + artist;
                        if (bl3) {
                            string2 = string2 + ", " + year;
                        }
                    }
                    string = string2 + ")";
                }
                object = audioItem.isRemote() ? (string.length() > 0 ? string + " " : string) + audioItem.url : string;
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    object = audioItem.url;
                }
            }
        }
        // Even when nothing is known the template is still filled, with an empty string. Callers
        // check the result's length, so a template with other text is never treated as empty
        // there.
        return this.getString(R.string.listening_to, object);
    }

    /**
     * Records the pending type and item first so the permission result, or the rationale dialog,
     * can finish the job later. Both are reset to -1 once the job runs or is declined.
     */
    private void setAsWithPermission(int n, int n2) {
        this.pendingType = n;
        this.pendingItem = n2;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int n3) {
                        // -2 is the negative (cancel) button and -1 the positive (OK) button. Any
                        // other value also clears the pending request.
                        switch (n3) {
                            case -2: {
                                Audio352141.this.pendingType = -1;
                                Audio352141.this.pendingItem = -1;
                                return;
                            }
                            case -1: {
                                // The pending type (1, 2 or 3) is used as the permission request
                                // code. onRequestPermissionsResult switches on that same code to
                                // decide which sound type to set.
                                ActivityCompat.requestPermissions(Audio352141.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio352141.this.pendingType);
                                return;
                            }
                        }
                        Audio352141.this.pendingType = -1;
                        Audio352141.this.pendingItem = -1;
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio352141.this.pendingType = -1;
                        Audio352141.this.pendingItem = -1;
                    }

                });
                return;
            }
            // As above, the request code is the pending type, so it must stay 1, 2 or 3 for the
            // result to be handled.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, n);
            return;
        }
        // Menu types 1, 2 and 3 map to sound types 1, 2 and 4; alarm is 4, not 3. getTypeName
        // accepts only 1, 2 and 4 and throws on anything else.
        switch (n) {
            case 1: {
                this.setRingtone(n2, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtone(n2, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtone(n2, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        this.pendingType = -1;
        this.pendingItem = -1;
    }

    private void startPlaylistLoad(long l) {
        Intent intent = new Intent("com.quavero.ringtoneherovoiceml.savagee.Audio352141.PlaylistManager.action.LOAD", null, this, Audio352141_PlaylistManager.class);
        intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.FILENAME", "Audio352141_playlist.json");
        intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        this.startService(intent);
    }

    /**
     * Fills the info dialog fields from stream metadata when present. Artist, album and year are
     * the item's tags, blank until they have been read.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamMetadata streamMetadata) {
        String string;
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
            String string2 = System.getProperty("line.separator");
            // With a stream name, the title becomes the item title, two line breaks, then the
            // stream name.
            this.trackInfoTitle = streamMetadata.getSongTitle().length() > 0 ? audioItem.title + string2 + string2 + streamMetadata.getSongTitle() : audioItem.title;
            string = this.getString(streamMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + string2
                    + this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamMetadata.currentListeners), Integer.valueOf(streamMetadata.uniqueListeners)) + string2
                    + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamMetadata.peakListeners)) + string2
                    + this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamMetadata.maxListeners)) + string2
                    + this.getString(R.string.metadata_bitrate, Integer.valueOf(streamMetadata.bitrate));
        } else {
            this.trackInfoTitle = audioItem.title;
            string = "";
        }
        this.trackInfoShoutcast = string;
        this.trackInfoArtist = audioItem.artist;
        this.trackInfoAlbum = audioItem.album;
        this.trackYear = audioItem.year;
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the task and the pending item before posting, so a rotation restarts no fetch. The
     * progress dialog (3) is then swapped for the info dialog (2) on the UI thread.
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

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int n;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    n = this.secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    n = this.primaryColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(n, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String string) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when it is not the same queue as this activity's
            // list, which was already shuffled above. This keeps a shared queue from being
            // shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !playlist.hasSameContent(this.playlist) : true)) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (string != null && string.length() > 0) {
            this.showToast(string);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int n;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    n = this.secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    n = this.primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    n = this.primaryColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(n, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String string) {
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
        if (string != null && string.length() > 0) {
            this.showToast(string);
        }
    }

    private void showConfirmDialog(String string, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(string).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayButtons(boolean bl) {
        boolean bl2 = bl && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (bl2) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (bl2) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }

    }

    private boolean isCachedFileAvailable(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
    }

    /**
     * Compares the URL with the last fetched response text held in lastHtml. A null URL never
     * needs metadata.
     */
    private boolean needsMetadata(String string) {
        return string != null && !string.equals(this.lastHtml);
    }

    /**
     * Stores the request, then sends the user to the system write-settings screen. The answer
     * comes back through onActivityResult with request code 50.
     */
    private void requestWriteSettings(int n, int n2) {
        this.pendingType = n;
        this.pendingItem = n2;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int n3) {
                switch (n3) {
                    case -2: {
                        Audio352141.this.pendingType = -1;
                        Audio352141.this.pendingItem = -1;
                        return;
                    }
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.quavero.ringtoneherovoiceml.savagee"));
                        // Request code 50 must match the check in onActivityResult.
                        Audio352141.this.startActivityForResult(intent, 50);
                        return;
                    }
                }
                Audio352141.this.pendingType = -1;
                Audio352141.this.pendingItem = -1;
            }

        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio352141.this.pendingType = -1;
                Audio352141.this.pendingItem = -1;
            }

        });
    }

    // Moves the service onto the freshly loaded playlist, keeping the current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist playlist = this.audioService.getPlaylist();
            if (playlist != null) {
                Playlist.prepare();
                if (!playlist.isEqualTo(this.playlist)) {
                    if (!playlist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int n = playlist.getCurrentIndex();
                    // The stored index is trusted only when it still points at the item the
                    // service is playing. Otherwise the item is searched for again, and -1 means
                    // not found.
                    if (n == -1 || !AudioItem.areSameTrack(playlist.getItem(n), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            n = newPlaylist.indexOf(audioItem);
                            if (n == -1) {
                                n = newPlaylist.indexOfUrl(audioItem.url);
                            }
                        } else {
                            n = -1;
                        }
                    }
                    // hasIndex rejects -1 and out-of-range values, so the new list keeps its own
                    // current index when no match is found.
                    if (newPlaylist.isValidIndex(n)) {
                        newPlaylist.setCurrentIndex(n);
                    }
                }
                // The player state is copied to the new list even when the indices were not
                // touched.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private void showToast(String string) {
        if (string != null && string.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(string);
                this.toast.show();
            }
        }
    }

    private void applyToolbarTheme(int n) {
        if (n == -1) {
            int themeId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                n = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.obtainTheme(this, themeId));
                this.primaryColor = n;
            }
        } else {
            this.primaryColor = n;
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
     * are refused, and so is the ringtone type (1) on devices without phone service.
     */
    private void setRingtone(int n, int n2) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(n)) {
                    audioItem = this.playlist.getItem(n);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(n2)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasPhoneService() && n2 == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.RINGTONE_TYPE", n2);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(n2)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String string) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(string);
        }
    }

    private void playTrack(int n) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        boolean bl = (playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(n) : null) != null;
        if (bl && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.TRACK_INDEX", n);
            this.startService(intent);
            // Clearing titleView forces updateControls to look the view up again and to reset the
            // title from the service.
            this.titleView = null;
            // If the service is not yet bound, the play intent is also used to bind it. Controls
            // are refreshed later by onServiceConnected.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateControls();
            }
        }
    }

    private void setCurrentTime(String string) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(string);
        }
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound type codes 1, 2 and 4 to display names. Any other code throws
     * IllegalArgumentException.
     */
    private String getTypeName(int n) {
        int resId;
        if (n != 4) {
            switch (n) {
                case 1: {
                    resId = R.string.ringtone;
                    break;
                }
                case 2: {
                    resId = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: " + n);
                }
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    private void setTrackTitle(String string) {
        this.statusText = string;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(string);
        }
    }

    private void startExpandPlaylist() {
        Intent intent = new Intent("com.quavero.ringtoneherovoiceml.savagee.Audio352141.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio352141_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio352141/playlist_823202_714185_352141";
        playlistExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.id = this.getClass().getName();
        // The manager reads the playlist from this static field, so it must be set before
        // startService.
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
            // The saved first visible row is restored on every adapter refresh, defaulting to 0.
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean bl = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Auto-play runs when the service is stopped, or when it is paused on a different
                // playlist. A paused service on this same playlist is left alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !bl) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // The early return leaves playFirstOnLoad set, so the first track can still play
                // after a later refresh.
                if (!this.playFirstOnLoad) {
                    return;
                }
                boolean bl = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !bl) {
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

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (sharedPreferences != null) {
            // valueOf throws IllegalArgumentException on an unknown stored name. The null fallback
            // below is reached only when getPrefs returns null.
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

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (sharedPreferences != null) {
            // Same rule as getRepeatMode: an unknown stored name throws, and the default applies
            // only when no preferences object exists.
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

    private void saveListIndex() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible. In that case 0 is stored, so the list returns to
            // the top.
            int n = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (n == -1) {
                n = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", n);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service. Phone type 0 (PHONE_TYPE_NONE)
     * means a device without telephony.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    // Without a menu item yet, the spin is remembered and started once the menu exists.
    private void startRefreshSpin() {
        boolean bl;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            bl = false;
        } else {
            bl = true;
        }
        this.progressPending = bl;
    }

    private void stopRefreshSpin() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    /**
     * seekBar is looked up again on every call because onStop clears it. Controls are enabled only
     * when the service is playing this activity's playlist.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is overwritten from the service only if there is no title view, no
                    // status text, or the title still shows the no-track text. This keeps a live
                    // now-playing text from being replaced.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int n = this.audioService.getPosition();
                    if (n != -1) {
                        this.seekBar.setProgress(n);
                        this.setCurrentTime(TimeFormatter.format(n));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    n = this.audioService.getDuration();
                    if (n != -1) {
                        this.setTotalTime(TimeFormatter.format(n));
                    } else {
                        this.setTotalTime("0:00");

                    }
                    // Starts the one-second progress ticker. It keeps running only while playback
                    // continues.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressTicker, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int n, boolean bl) {
                        // Only seeks made by the user are passed to the service, and only for this
                        // playlist. The time label follows the drag either way.
                        if (bl && Audio352141.this.audioService != null) {
                            if (Audio352141.this.isPlayingThisPlaylist()) {
                                Audio352141.this.audioService.seekTo(n);
                            }
                            Audio352141.this.setCurrentTime(TimeFormatter.format(n));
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
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void requestSave() {
        Intent intent = new Intent("com.quavero.ringtoneherovoiceml.savagee.Audio352141.PlaylistManager.action.SAVE", null, this, Audio352141_PlaylistManager.class);
        intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.FILENAME", "Audio352141_playlist.json");
        // The playlist is handed to the manager through a static field before the SAVE intent
        // starts, because the intent carries only the file name.
        Audio352141_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The time view is always left visible after the blink stops, so it cannot freeze in its
     * hidden state.
     */
    private void stopBlink() {
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int n) {
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        Audio352141.getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            AudioItem audioItem = this.playlist.getItem(n);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasPhoneService()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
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

    @Override
    protected boolean isParentReachable() {
        return Audio352141.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int n, int n2, Intent intent) {
        // 50 is the write-settings request started from requestWriteSettings.
        if (n == 50) {
            if (this.canWriteSettings()) {
                // Re-enters setAsWithPermission, which next checks the storage permission, so one
                // action can pass through two permission steps.
                if (this.pendingType != -1 && this.pendingItem != -1) {
                    this.setAsWithPermission(this.pendingType, this.pendingItem);
                }
            } else {
                this.pendingType = -1;
                this.pendingItem = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int n = menuItem.getItemId();
        // -1 is an item with no id. Those go straight to the superclass.
        if (n == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group ids match the context menu: 1 is ringtone, 2 notification, 3 alarm, 4 share and 6
        // track info. Groups 11 to 19 are handled here but are not added by
        // onCreateItemContextMenu.
        switch (groupId) {
            case 6: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(n);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        this.trackInfoItem = audioItem;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setAsWithPermission(1, n);
                        return true;
                    }
                    this.requestWriteSettings(1, n);
                }
                return true;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setAsWithPermission(2, n);
                        return true;
                    }
                    this.requestWriteSettings(2, n);
                }
                return true;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setAsWithPermission(3, n);
                        return true;
                    }
                    this.requestWriteSettings(3, n);
                }
                return true;
            }
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(n);
                        if (audioItem != null) {
                            String string = this.describeItem(audioItem);
                            // If the description is empty, the fallback names the app, whose label
                            // resource colorIndex holds.
                            String text = string.length() == 0 ? this.getString(R.string.listening_to, AppLabel.getText(this, this.colorIndex)) : string;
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
            case 11: {
                if (this.playlist == null) return true;
                AudioItem audioItem = this.playlist.getItem(n);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.source.isLive()) return true;
                // Two separate ids are drawn so the autoplay and load PendingIntents do not
                // replace each other.
                int n3 = IdGenerator.next();
                Playlist currentPlaylist = this.playlist;
                String string = audioItem.title;
                Intent intent = new Intent("com.quavero.ringtoneherovoiceml.savagee.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.TRACK_INDEX", n);
                intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.PLAYLIST_MANAGER_PREFIX", Audio352141_PlaylistManager.getActionPrefix());
                if (string != null && !string.isEmpty()) {
                    intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.TITLE", string);
                }
                Intent loadIntent = Audio352141_PlaylistManager.createLoadIntent(this, "Audio352141_playlist.json");
                // Carries an intent that lets the service reload this playlist from its file when
                // it needs to.
                intent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, n3, intent, 0);
                if (pendingIntent != null) {
                    if (this.cacheService != null) {
                        this.cacheService.enqueueDownload(audioItem.url, false, true, pendingIntent);
                        // break, rather than return, lets this reach the analytics calls after the
                        // switch.
                        break;
                    }
                    Intent downloadIntent = new Intent("com.quavero.ringtoneherovoiceml.savagee.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.FROM_URI", audioItem.url);
                    downloadIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.AUTOPLAY_INTENT", pendingIntent);
                    this.startService(downloadIntent);
                    break;
                }
                // Reached only when PendingIntent.getService returned null.
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
            }
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(n);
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
                    AudioItem audioItem = this.playlist.getItem(n);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                this.playTrack(n);
                break;
            }
            case 16: {
                // Pause (16) and stop (17) act only when this playlist is the one playing and the
                // index is selectable.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(n)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return true;
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(n)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return true;
                }
                return true;
            }
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // Rewinds the service only when the item belongs to the playing playlist.
                    // Otherwise only the cached progress is reset, and only if the cache service
                    // is bound.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(n)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.updateProgress(this.playlist.getUrl(n), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.updateProgress(this.playlist.getUrl(n), 0);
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
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(n);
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
        // Only cases that break, not those that return, reach these analytics calls.
        Audio352141.getEventName();
        this.getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio352141_activity_title);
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
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.colorIndex == -1) {
            this.colorIndex = AppLabel.getResId(this);
        }
        boolean bl;
        if (bundle != null) {
            // From here on, bl is true if the info dialog was showing or an info fetch was still
            // in progress when state was saved. It decides the max age passed to the playlist load
            // below.
            bl = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = bl;
            this.lastHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                bl = true;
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
            bl = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstOnLoad = false;
        // While the playlist manager is already loading or expanding, the playlist is not built
        // here. It arrives later through the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
        if (!Audio352141_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio352141_track_types, R.array.Audio352141_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // Max age is 86400000 ms, which is 24 hours. It drops to 0 when a track info
                // dialog or an unfinished info fetch is being restored.
                this.startPlaylistLoad(!this.showingTrackInfo && !bl ? 86400000L : 0L);
            } else {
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
            // Only on a fresh start are the expandable and refresh flags recomputed. After a
            // restart they come from the saved bundle instead.
            if (bundle == null) {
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
            this.lastRotation = display.getRotation();
        }
        this.applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int n) {
        switch (n) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int n) {
                        Audio352141.this.showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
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
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running fetch and drops the pending item, so it is
                        // not restored on rotation.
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
                return super.onCreateDialog(n);
            }
        }
    }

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
        // The refresh item exists only while a refresh is needed. A spin requested before the menu
        // was built is started now.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean bl;
        switch (menuItem.getItemId()) {
            // Scrolls the list to the current track, or says there is none.
            case R.id.goto_current_track: {
                if (this.playlist != null && this.playlist.isValidIndex(this.playlist.getCurrentIndex())) {
                    this.layoutManager.scrollToPositionWithOffset(this.playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                bl = true;
                break;
            }
            case R.id.refresh: {
                this.saveListIndex();
                this.startExpandPlaylist();
                Audio352141.getEventName();
                this.getActivityTitleForAnalytics();
                bl = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    bl = true;
                    break;
                }
                bl = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    bl = true;
                    break;
                }
                bl = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    bl = true;
                    break;
                }
                bl = false;
                break;
            }
            case R.id.share: {
                String string = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        string = this.getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (string.length() > 0) {
                            string = string + " ";
                        }
                        string = string + audioItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    string = this.describeItem(this.playlist.getCurrentItem());
                }
                // Same fallback as the context-menu share when no current track can be described.
                String text = string.length() == 0 ? this.getString(R.string.listening_to, AppLabel.getText(this, this.colorIndex)) : string;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                bl = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Returning false passes the item on to the superclass as well.
                bl = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                bl = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                bl = true;
                break;
            }
            default: {
                bl = false;
                break;
            }
        }
        if (bl) {
            return true;
        }
        if (super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.saveListIndex();
        this.stateRetained = false;
    }

    @Override
    protected void onPrepareDialog(int n, Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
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
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    // The scroll is posted so it runs after the description text
                                    // has been laid out.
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
        } else if (n == 3) {
            // Dialog 3 is the progress dialog. The info fetch starts here in onPrepareDialog, so
            // re-showing the dialog starts a new fetch.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    // For live items, no fetch is started when needsMetadata is false. The dialog
                    // then opens with empty stream metadata.
                    if (this.needsMetadata(audioItem.url)) {
                        this.trackInfoItem = audioItem;
                        MetadataLoadTask.DownloadListener metadataFetchListener = new MetadataLoadTask.DownloadListener(){

                            @Override
                            public final void onError(String string, int n) {
                                if (string != null && string.length() > 0) Audio352141.this.lastHtml = string;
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
                TrackInfoListener metadataFetchListener = new TrackInfoListener(){

                    @Override
                    public final void onTrackInfo(TrackInfo n) {
                        Audio352141.this.trackInfoTask = null;
                        if (n != null) { audioItem.artist = n.artist; audioItem.album = n.album; audioItem.year = n.year; }
                        Audio352141.this.showTrackInfo(audioItem, StreamMetadata.empty());
                    }

                };
                // Asset items are read from the APK. For example, folder "sounds" and URL "a.mp3"
                // open "sounds/a.mp3", and with no folder the URL alone is opened.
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
                MetadataFetcher metadataFetcher = new MetadataFetcher(metadataFetchListener);
                this.trackInfoTask = metadataFetcher;
                metadataFetcher.execute(new String[]{audioItem.url});
                return;
            }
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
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

    @Override
    public void onRequestPermissionsResult(int n, String[] arrstring, int[] arrn) {
        switch (n) {
            case 1: {
                // A grant is accepted only if the results array is non-empty and its first entry
                // is 0, which is PERMISSION_GRANTED.
                if (arrn.length > 0 && arrn[0] == 0) {
                    this.setRingtone(this.pendingItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (arrn.length > 0 && arrn[0] == 0) {
                    this.setRingtone(this.pendingItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (arrn.length > 0 && arrn[0] == 0) {
                    this.setRingtone(this.pendingItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, arrstring, arrn);
                break;
            }
        }
        // The pending request is cleared after every result, whether granted, denied or not ours.
        this.pendingType = -1;
        this.pendingItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.checkPendingAd();
            PlaylistStatus playlistStatus = Audio352141_PlaylistManager.readStatus(this);
            // EXPANDED means expansion should be run again. SAVED reloads from the file if it is
            // no more than 24 hours old (86400000 ms).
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change. onPause resets this flag.
        this.stateRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // Scroll position is saved only while the info dialog is showing and inflated.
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

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind from being started while the first connection is still
        // pending.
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

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the playlist on stop only when it is expandable and no save or expansion is
        // already running.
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

    @Override
    protected void onToolbarSwatchReady(int n, int n2) {
        if (n != -1) {
            this.toolbarColor = n;
            LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(n2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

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

    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quavero.ringtoneherovoiceml.savagee.Audio352141.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced, because afterwards
                // isSameAs would compare the new list with itself.
                boolean bl = Audio352141.this.audioService != null && (Audio352141.this.audioService.getPlaylist() == null || Audio352141.this.audioService.getPlaylist().isSameAs(Audio352141.this.playlist));
                Playlist.RepeatMode repeatMode = Audio352141.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio352141.this.getShuffleMode();
                Playlist playlist = Audio352141_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio352141.this.playlist = playlist;
                    Audio352141.this.playlist.repeatMode = repeatMode;
                    Audio352141.this.playlist.shuffleMode = shuffleMode;
                    Audio352141.this.syncServicePlaylist(Audio352141.this.playlist);
                    Audio352141.this.refreshPlaylistAdapter();
                    Audio352141.this.updateShuffleIndicator(Audio352141.this.getShuffleMode());
                    Audio352141.this.updateRepeatIndicator(Audio352141.this.getRepeatMode());
                    // A newly loaded playlist is saved straight back through the manager. The
                    // expanded branch below does not do this.
                    Audio352141.this.requestSave();
                    if (bl) {
                        Audio352141.this.audioService.setPlaylist(Audio352141.this.playlist);
                        Audio352141.this.audioService.startIndex = 0;
                    }
                    Audio352141.this.updateControls();
                    if (Audio352141.this.audioService != null && Audio352141.this.isPlayingThisPlaylist() && Audio352141.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        if (Audio352141.this.blinkTimer != null) {
                            Audio352141.this.blinkTimer.start();
                        }
                    }
                }
                return;
            }
            // When no saved playlist exists, the manager is asked to expand one from the
            // resources.
            if ("com.quavero.ringtoneherovoiceml.savagee.Audio352141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio352141.this.startExpandPlaylist();
                return;
            }
            if ("com.quavero.ringtoneherovoiceml.savagee.Audio352141.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean bl = Audio352141.this.audioService != null && (Audio352141.this.audioService.getPlaylist() == null || Audio352141.this.audioService.getPlaylist().isSameAs(Audio352141.this.playlist));
                Playlist.RepeatMode repeatMode = Audio352141.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio352141.this.getShuffleMode();
                Playlist playlist = Audio352141_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio352141.this.playlist = playlist;
                    Audio352141.this.playlist.repeatMode = repeatMode;
                    Audio352141.this.playlist.shuffleMode = shuffleMode;
                    Audio352141.this.syncServicePlaylist(Audio352141.this.playlist);
                    Audio352141.this.refreshPlaylistAdapter();
                    Audio352141.this.updateShuffleIndicator(Audio352141.this.getShuffleMode());
                    Audio352141.this.updateRepeatIndicator(Audio352141.this.getRepeatMode());
                    if (bl) {
                        Audio352141.this.audioService.setPlaylist(Audio352141.this.playlist);
                        Audio352141.this.audioService.startIndex = 0;
                    }
                }
                // The refresh spin stops even when no playlist was delivered.
                Audio352141.this.stopRefreshSpin();
                return;
            }
            // Only the ERROR action reaches the status switch. PLAYLIST_SAVED and any other action
            // fall through with nothing done.
            if (!"com.quavero.ringtoneherovoiceml.savagee.Audio352141.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.quavero.ringtoneherovoiceml.savagee.Audio352141.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.quavero.ringtoneherovoiceml.savagee.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status string is not a
                    // PlaylistStatus name.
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

    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist,
            // because the service is shared with other playlists.
            if (!Audio352141.this.isPlayingThisPlaylist()) {
                return;
            }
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
            if ("com.quavero.ringtoneherovoiceml.savagee.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio352141.this.seekBar != null) {
                    int position = intent.getIntExtra("com.quavero.ringtoneherovoiceml.savagee.extra.SEEK_POSITION", 0);
                    Audio352141.this.seekBar.setProgress(position);
                    Audio352141.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.quavero.ringtoneherovoiceml.savagee.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.quavero.ringtoneherovoiceml.savagee.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // If the player is stopped, now-playing text is replaced by an empty title,
                    // unless the title already shows the no-track text.
                    if (Audio352141.this.audioService != null && Audio352141.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio352141.this.statusText != null && !Audio352141.this.statusText.equals(Audio352141.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    // Null or empty now-playing text shows the no-track string.
                    text = Audio352141.this.getString(R.string.no_track);
                }
                Audio352141.this.setTrackTitle(text);
                return;
            }
            // Only ERROR updates the title, and only when a message is present. TRACK_CHANGED
            // takes no action here.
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
     * Reconciles cache records with the files on disk and with the service state. Returns true if
     * any record changed, so the list is redrawn.
     */
    final class CacheSyncTask
    extends AsyncTask {
        Audio352141 activity;

        @Override
        protected final Object doInBackground(Object[] arrobject) {
            Playlist playlist = this.activity.playlist;
            boolean bl = false;
            if (playlist != null && this.activity.cacheService != null) {
                boolean bl2 = CacheSettings.isCacheEnabled();
                boolean bl3 = CacheSettings.isAutoDownload();
                if (this.activity.audioService != null) {
                    boolean bl4 = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = bl4 ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = this.activity.playlist.size();
                    bl = false;
                    // Cancellation is checked before every item, so a cancelled sync stops partway
                    // through.
                    for (int i = 0; i < n && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String string = audioItem.url;
                        boolean bl5 = audioItem.isSameTrack(currentItem);
                        if (this.activity.cacheService.isTracked(string)) {
                            CacheItem cacheItem = this.activity.cacheService.getItem(string);
                            if (cacheItem.downloaded) {
                                // A record marked available loses that mark when caching is off or
                                // its file is gone.
                                if (!(bl2 && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    this.activity.cacheService.setDownloaded(string, false);
                                    bl = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (bl2 && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    this.activity.cacheService.setDownloaded(string, true);
                                } else {
                                    this.activity.cacheService.updateStatus(string, CacheItem.CacheState.NONE);
                                }
                                bl = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, QUEUED downloadable, non-live items start
                            // downloading.
                            if (bl3 && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                    this.activity.cacheService.downloadFile(audioItem.url);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!bl4 || !bl5)) {
                                this.activity.cacheService.updateStatus(string, CacheItem.CacheState.STOPPED);
                                bl = true;
                            }
                        }
                        // The current item's state is set from the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused, and unchanged otherwise.
                        if (bl4 && bl5) {
                            CacheItem.CacheState cacheState;
                            if (this.activity.audioService.isPlaying()) {
                                cacheState = this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!this.activity.audioService.isPaused()) continue;
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            this.activity.cacheService.updateStatus(string, cacheState);
                            bl = true;
                        }
                    }
                } else {
                    // Without a bound audio service, only the file checks run and no play state is
                    // touched.
                    int n = this.activity.playlist.size();
                    bl = false;
                    for (int i = 0; i < n && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String string = audioItem.url;
                        if (!this.activity.cacheService.isTracked(string)) continue;
                        CacheItem cacheItem = this.activity.cacheService.getItem(string);
                        if (cacheItem.downloaded) {
                            if (bl2 && this.activity.isCachedFileAvailable(cacheItem.fileName)) continue;
                            this.activity.cacheService.setDownloaded(string, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (bl2 && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                this.activity.cacheService.setDownloaded(string, true);
                            } else {
                                this.activity.cacheService.updateStatus(string, CacheItem.CacheState.NONE);
                            }
                        }
                        bl = true;
                    }
                }
            }
            return new Boolean(bl);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean bl = (Boolean) object;
            // The list is refreshed only when the task was not cancelled and something changed.
            if (!this.isCancelled() && bl && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
