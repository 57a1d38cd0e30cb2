package com.quavero.ringtoneherovoiceml.savagee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist manager driven by its own intents, as a screen drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String FILE = "Audio352141_playlist.json";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(Audio352141_PlaylistManager.BROADCAST_PREFIX + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        Audio352141_PlaylistManager.setLoadedPlaylist(null);
    }

    private Audio352141_PlaylistManager run(Intent intent) {
        Audio352141_PlaylistManager manager = Robolectric.buildIntentService(Audio352141_PlaylistManager.class, intent)
                .create().get();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    private String last() {
        Intent b = broadcasts.get(broadcasts.size() - 1);
        return b.getAction().substring(Audio352141_PlaylistManager.BROADCAST_PREFIX.length());
    }

    private Intent load(long maxAgeMillis) {
        return Audio352141_PlaylistManager.createLoadIntent(context, FILE)
                .putExtra(Audio352141_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
    }

    /** Expands the screen's resource arrays into the parked playlist and saves the result. */
    private void expandAndSave() {
        Playlist.PlaylistExpander parked = new Playlist.PlaylistExpander(context);
        parked.key = "Audio352141/playlist_823202_714185_352141";
        parked.id = "com.quavero.ringtoneherovoiceml.savagee.Audio352141";
        Audio352141_PlaylistManager.setLoadedPlaylist(parked.build());
        run(new Intent(Audio352141_PlaylistManager.ACTION_EXPAND_PLAYLIST, null, context, Audio352141_PlaylistManager.class)
                .putExtra(Audio352141_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio352141_track_files)
                .putExtra(Audio352141_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio352141_track_titles)
                .putExtra(Audio352141_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio352141_track_descriptions)
                .putExtra(Audio352141_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio352141_track_types)
                .putExtra(Audio352141_PlaylistManager.EXTRA_FILENAME, FILE)
                .putExtra(Audio352141_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    @Test
    public void expandsFromTheResourceArraysSavesAndLoadsBackFresh() {
        expandAndSave();
        assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0).getAction().substring(Audio352141_PlaylistManager.BROADCAST_PREFIX.length()));
        assertEquals("PLAYLIST_SAVED", last());
        Audio352141_PlaylistManager.setLoadedPlaylist(null);

        run(load(60000L));
        assertEquals("PLAYLIST_LOADED", last());
        Playlist p = Audio352141_PlaylistManager.getLoadedPlaylist();
        assertEquals(3, p.size());
        assertEquals("Tone C", p.getItem(1).title);
        assertEquals("Audio352141/playlist_823202_714185_352141", p.folder);
        assertEquals(PlaylistStatus.FRESH, Audio352141_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void oldSavedPlaylistIsStale() throws Exception {
        expandAndSave();
        Thread.sleep(20);
        run(load(1L));
        assertEquals("PLAYLIST_NOT_LOADED", last());
        assertEquals("STALE", broadcasts.get(broadcasts.size() - 1).getStringExtra(Audio352141_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void missingFileIsNotFound() {
        run(load(0L));
        assertEquals("PLAYLIST_NOT_LOADED", last());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(Audio352141_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void cancelStopsTheLoad() {
        expandAndSave();
        Audio352141_PlaylistManager.setLoadedPlaylist(null);
        Intent load = load(0L);
        Audio352141_PlaylistManager manager = Robolectric.buildIntentService(Audio352141_PlaylistManager.class, load)
                .create().get();
        manager.onStartCommand(new Intent(Audio352141_PlaylistManager.ACTION_CANCEL, null, context,
                Audio352141_PlaylistManager.class), 0, 1);
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ERROR", last());
        assertEquals("CANCELLED_LOADING", broadcasts.get(broadcasts.size() - 1).getStringExtra(Audio352141_PlaylistManager.EXTRA_STATUS));
        assertNull(Audio352141_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void expandingEntryBecomesItsTracks() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            byte[] body = "#EXTM3U\n#EXTINF:3,First\nhttp://127.0.0.1/a.mp3\n\nb.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
            Playlist p = new Playlist.PlaylistExpander("id", "folder")
                    .expand(new String[] {"x.wav", url}, new String[] {"X", "List"}, new String[] {"", "d"},
                            new String[] {"asset", "playlist"})
                    .build();
            assertEquals(3, p.size());
            assertEquals("X", p.getItem(0).title);
            assertEquals("First", p.getItem(1).title);
            assertEquals("http://127.0.0.1/a.mp3", p.getItem(1).url);
            assertEquals(url.replace("list.m3u", "b.mp3"), p.getItem(2).url);
            assertEquals(true, p.getItem(2).isDownloadable());
        } finally {
            server.stop(0);
        }
    }
}
