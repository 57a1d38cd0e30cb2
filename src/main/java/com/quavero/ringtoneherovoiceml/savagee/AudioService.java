package com.quavero.ringtoneherovoiceml.savagee;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks, one MediaPlayer at a time. It is bound for its state and started with
 * its actions; it tells the screens what changed through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum PlayerState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String P = "com.quavero.ringtoneherovoiceml.savagee.";
    private static final String ACTION = P + "audio.action.";
    private static final String BROADCAST = P + "broadcast.";
    private static final String EXTRA = P + "extra.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' static hooks. */
    private static AudioService instance;

    /** Track to play once a pending playlist arrives; callers reset it to 0. */
    int startIndex;

    private Playlist playlist;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private boolean prepared;
    private boolean streaming;
    private int playingIndex = -1;
    private String nowPlayingText = "";
    /** Playlist id whose arrival plays startIndex, while autoPlay is on. */
    private String pendingPlaylistId;
    private boolean autoPlay;

    /**
     * A playlist manager loaded a fresh playlist; plays it if a cache auto-play waits for it.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        playWhenAwaited(playlist);
    }

    /**
     * A playlist manager expanded a playlist; plays it if a cache auto-play waits for it.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        playWhenAwaited(playlist);
    }

    private static void playWhenAwaited(final Playlist playlist) {
        // This is posted to the main thread, where the service changes its state, so the check
        // below reads instance, autoPlay and pendingPlaylistId on that thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService s = instance;
                // Only a playlist whose id is the one a PLAY intent waits for is played. autoPlay
                // is not cleared here, so a later load or expand of the same id plays again.
                if (s != null && s.autoPlay && playlist != null && playlist.id != null
                        && playlist.id.equals(s.pendingPlaylistId)) {
                    s.setPlaylist(playlist);
                    s.play(s.startIndex);
                }
            }
        });
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service a playlist; it plays nothing until asked.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    PlayerState getState() {
        return state;
    }

    int getDuration() {
        // Returns -1 until onPrepared, because the player is asked for its duration or position
        // only once prepared.
        return prepared ? player.getDuration() : -1;
    }

    int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
        }
    }

    boolean hasTrack() {
        return prepared;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    boolean isStreaming() {
        return streaming;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }

    String getPrevAction() {
        return ACTION + "PREVIOUS";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * START only creates the service; the other actions act on the playlist.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            // Pause is ignored unless a track is playing; while Preparing the player has not
            // started yet.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action) && playlist != null) {
            // The playlist picks the index for NEXT and PREVIOUS, and play runs even if it is the
            // same track, which restarts it.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        } else if (getPrevAction().equals(action) && playlist != null) {
            playlist.previous();
            play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of this playlist, resuming it when it is the paused track. A PLAYLIST_ID
     * of another playlist comes from a finished cache download: the service then waits for that
     * playlist, which the PLAYLIST_LOAD_INTENT has its manager load.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // No id, or this playlist's id, means the track plays here at once.
        if (id == null || (playlist != null && id.equals(playlist.id))) {
            // Only the paused current track resumes; any other index starts from the beginning.
            if (state == PlayerState.Paused && playlist != null && playlist.isCurrentIndex(index)) {
                player.start();
                setState(PlayerState.Playing);
            } else {
                play(index);
            }
            return;
        }
        // The track plays when a playlist with this id is loaded or expanded. Meanwhile its title
        // is shown as now playing.
        pendingPlaylistId = id;
        startIndex = index;
        autoPlay = true;
        String title = intent.getStringExtra(EXTRA + "TITLE");
        setNowPlayingText(title != null ? title : "");
        PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        if (load != null) {
            try {
                load.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prepares and plays the playlist's item at index: a bundled asset, the cached file of a
     * remote item, or else the remote url itself.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        release();
        playlist.setCurrentIndex(index);
        // TRACK_CHANGED is sent only when the index differs, so replaying the same track sends
        // none.
        if (index != playingIndex) {
            playingIndex = index;
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        }
        AudioItem item = playlist.getCurrentItem();
        setNowPlayingText(item.title);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // E.g. folder "tones" and url "a.mp3" open "tones/a.mp3"; a null or empty folder
                // opens "a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player needs the descriptor only during setDataSource, so it is closed right
                // after.
                afd.close();
            } else {
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // The url is streamed unless the "audio_cache.dat" map is registered and marks it
                // downloaded. Then the cached local file is played.
                streaming = cache == null || !cache.isInCache(item.url);
                player.setDataSource(streaming ? item.url : cache.getFilePath(item.url));
            }
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            // An asset or source that cannot be opened ends playback with an ERROR broadcast.
            fail(item.title);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlayerState.Playing);
    }

    /**
     * The track ended: ONE_TRACK plays it again, the others play the next one. With repeat OFF
     * the end of the list stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // This is compared with the index before advancing: with repeat OFF, an index that did not
        // move means the list has ended.
        int ended = playlist.getCurrentIndex();
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        if (playlist.repeatMode == Playlist.RepeatMode.OFF && playlist.getCurrentIndex() == ended) {
            stop();
        } else {
            play(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = getCurrentItem();
        fail(item != null ? item.title : "");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String title) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.error_playing_track, title)));
        stop();
    }

    private void stop() {
        release();
        setState(PlayerState.Stopped);
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
    }

    /**
     * Broadcasts the state, and keeps the notification up while a track is preparing or playing.
     */
    private void setState(PlayerState newState) {
        state = newState;
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
        if (state == PlayerState.Preparing || state == PlayerState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            // Paused leaves the foreground but keeps the notification; Stopped also removes it.
            stopForeground(state == PlayerState.Stopped);
        }
    }

    /**
     * Its tap opens the screen that owns the playlist: the playlist id is that screen's class name.
     */
    private android.app.Notification buildNotification() {
        // This is reached only for Preparing and Playing, which play, onPrepared and the resume in
        // onPlay reach only with a playlist set.
        Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        release();
        // Cleared only while it is still this instance, so a late onDestroy of an old service does
        // not clear a newer one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
