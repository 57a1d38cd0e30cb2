/*
 * Exercises AudioService's playback controls with Robolectric's ShadowMediaPlayer, which plays
 * nothing and knows only the durations or exceptions registered for each data source. setUp
 * registers the Audio351692 screen's bundled tracks as 1000 ms long and creates the service. It
 * also records the service's state, now-playing and error broadcasts into three lists. Each test
 * builds a Playlist and hands commands to onStartCommand through send. send idles the main looper,
 * so prepare and completion callbacks and broadcasts arrive before the lists and getters are
 * checked.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Package prefix shared by the screen class, the broadcast actions and the extra names.
     */
    private static final String P = "com.quavero.ringtoneherovoiceml.savagee.";
    /**
     * Class name of the screen activity; it serves as the playlist id and as the expected target
     * of the notification.
     */
    private static final String SCREEN = P + "Audio351692";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * STATE extras of the STATE_CHANGED broadcasts, in the order they arrived.
     */
    private final List<String> states = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        // The bundled tones, 1 s long each, are told apart by their offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String file : app.getResources().getStringArray(R.array.Audio351692_track_files)) {
            try (AssetFileDescriptor afd = app.getAssets().openFd("Audio351692/playlist_823202_714185_351692/" + file)) {
                // MediaInfo(1000, 0) gives the track a 1000 ms duration and no preparation delay.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                        new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
        }
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // An intent matches only when the filter lists each of its categories, so broadcasts
        // carrying the default category still get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Actions are told apart by suffix; anything that is neither a state change nor an
                // error is the now-playing text.
                if (intent.getAction().endsWith("STATE_CHANGED")) {
                    states.add(intent.getStringExtra(P + "extra.STATE"));
                } else if (intent.getAction().endsWith("ERROR")) {
                    errors.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
                } else {
                    texts.add(intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
                }
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    private Playlist screenPlaylist() {
        // Builds the playlist as the screen would: the key is the asset folder the tracks are
        // opened from, the id is the screen class, and the tracks come from four parallel resource
        // arrays.
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(app);
        e.key = "Audio351692/playlist_823202_714185_351692";
        e.id = SCREEN;
        return e.withResources(app, R.array.Audio351692_track_files, R.array.Audio351692_track_titles,
                R.array.Audio351692_track_descriptions, R.array.Audio351692_track_types).build();
    }

    private void send(String action, Intent extras) {
        // The extras are copied onto an explicit intent for AudioService and delivered straight to
        // onStartCommand; the idle then lets the shadow player prepare and the broadcasts arrive.
        service.onStartCommand(new Intent(action, null, app, AudioService.class).putExtras(extras), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent track(int index) {
        return new Intent().putExtra(P + "extra.TRACK_INDEX", index);
    }

    @Test
    public void playPauseNextPreviousStop() {
        Playlist playlist = screenPlaylist();
        String[] titles = app.getResources().getStringArray(R.array.Audio351692_track_titles);
        service.setPlaylist(playlist);

        // Playing index 1 passes through Preparing before Playing, and the first text broadcast is
        // that track's title.
        send(service.getPlayAction(), track(1));
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(titles[1], texts.get(0));
        assertTrue(service.hasTrack());
        assertEquals(1000, service.getDuration());
        // The foreground notification's content intent must reopen the screen and flag that it
        // came from the notification.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(SCREEN, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), new Intent());
        assertTrue(service.isPaused());
        // Play on the paused track resumes it: Paused is followed by Playing with no new
        // Preparing.
        send(service.getPlayAction(), track(1));
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);

        // Next and previous move the playlist's current index by one, from 1 to 2 and back, and
        // playback goes on.
        send(service.getNextAction(), new Intent());
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(titles[2], service.getNowPlayingText());
        send(service.getPrevAction(), new Intent());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Stop releases the track, reports position -1 and takes the service out of the
        // foreground.
        send(service.getStopAction(), new Intent());
        assertEquals("Stopped", states.get(states.size() - 1));
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theLastTrackEndingStopsWithRepeatOff() {
        service.setPlaylist(screenPlaylist());
        send(service.getPlayAction(), track(2));
        // Idling 1100 ms lets the 1000 ms track finish; track 2 is the last one, so with repeat
        // off the service stops instead of moving on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), states);
    }

    @Test
    public void aRemoteTrackStreamsAndAFailingOneReportsAnError() {
        // Remote sources are registered by URL: a.mp3 plays for 1000 ms, while b.mp3 fails with an
        // IOException.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/a.mp3"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/b.mp3"), new IOException("gone"));
        // Both tracks have http URLs, which the service streams instead of opening from the
        // package.
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(SCREEN, "");
        service.setPlaylist(e.expand(new String[] {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3"},
                new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"file", "file"}).build());

        send(service.getPlayAction(), track(0));
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        // Moving on to b.mp3 broadcasts error_playing_track filled with its title, B, and leaves
        // the service stopped.
        send(service.getNextAction(), new Intent());
        assertEquals(Arrays.asList(app.getString(R.string.error_playing_track, "B")), errors);
        assertTrue(service.isStopped());
    }

    @Test
    public void aCacheAutoPlayWaitsForItsPlaylist() {
        // A play that names a playlist id and carries a load PendingIntent: the service shows the
        // given title, fires the load intent and stays stopped until that playlist arrives.
        Intent load = new Intent(app, AudioService.class).setAction("load");
        Intent play = track(2).putExtra(P + "extra.PLAYLIST_ID", SCREEN).putExtra(P + "extra.TITLE", "Downloaded")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0));
        send(service.getPlayAction(), play);
        assertEquals("Downloaded", service.getNowPlayingText());
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // A loaded playlist with another screen's id must not start the waiting play.
        Playlist other = screenPlaylist();
        other.id = P + "Audio352141";
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());

        // The matching playlist starts the waiting track, index 2.
        Playlist playlist = screenPlaylist();
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(2, playlist.getCurrentIndex());
    }
}
