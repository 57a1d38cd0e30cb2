/*
 * Drives the Audio<number>_PlaylistManager intent services with load, expand, save and cancel
 * intents, and checks the broadcasts they send. listen collects those broadcasts for all ten
 * managers into one list. Most tests use the Audio352141 manager through its constants. The
 * Manager helper rebuilds action and extra names from each manager's prefix, so the same checks
 * can loop over several managers. Each run builds a fresh instance, handles the intent on the test
 * thread and idles the main looper before asserting. The Audio352141 manager's static loaded
 * playlist is shared state that listen clears before each test.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/**
 * The playlist manager driven by its own intents, as a screen drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Playlist file name in the app's files directory, used by every manager here.
     */
    private static final String FILE = "Audio352141_playlist.json";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every matching broadcast in arrival order; last and statuses read from it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    /** A playlist manager, with the prefix of its actions and broadcasts and that of its extras. */
    private static final class Manager {
        final Class<? extends IntentService> type;
        final String prefix;
        /**
         * Prefix of the extra keys, derived from the action prefix.
         */
        final String extra;

        Manager(Class<? extends IntentService> type, String prefix) {
            this.type = type;
            this.prefix = prefix;
            // The extras are named after the same package as the actions, without the screen.
            this.extra = prefix.replaceFirst("Audio\\d+\\.PlaylistManager\\.$", "PlaylistManager.extra.");
        }

        Intent intent(Context context, String action) {
            // An explicit intent for this manager's class whose action is the prefix, then
            // action., then the name, e.g. prefix + action.LOAD.
            return new Intent(prefix + "action." + action, null, context, type);
        }
    }

    /**
     * The managers expose their prefix under different getter names, so each one is read through
     * its own method.
     */
    private static final Manager M351692 = new Manager(Audio351692_PlaylistManager.class, Audio351692_PlaylistManager.getNamePrefix());
    private static final Manager M352141 = new Manager(Audio352141_PlaylistManager.class, Audio352141_PlaylistManager.getActionPrefix());
    private static final Manager M352170 = new Manager(Audio352170_PlaylistManager.class, Audio352170_PlaylistManager.getActionPrefix());
    private static final Manager M352226 = new Manager(Audio352226_PlaylistManager.class, Audio352226_PlaylistManager.getActionPrefix());
    private static final Manager M352237 = new Manager(Audio352237_PlaylistManager.class, Audio352237_PlaylistManager.getPrefix());
    private static final Manager M352241 = new Manager(Audio352241_PlaylistManager.class, Audio352241_PlaylistManager.getActionPrefix());
    private static final Manager M352381 = new Manager(Audio352381_PlaylistManager.class, Audio352381_PlaylistManager.getActionPrefix());
    private static final Manager M352660 = new Manager(Audio352660_PlaylistManager.class, Audio352660_PlaylistManager.getActionPrefix());
    private static final Manager M352722 = new Manager(Audio352722_PlaylistManager.class, Audio352722_PlaylistManager.getActionPrefix());
    private static final Manager M352729 = new Manager(Audio352729_PlaylistManager.class, Audio352729_PlaylistManager.getPrefix());
    private static final Manager[] ALL = {M351692, M352141, M352170, M352226, M352237, M352241, M352381, M352660, M352722, M352729};

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (Manager m : ALL) {
            // Five broadcast kinds for each of the ten managers put 50 actions into one filter, so
            // a single receiver sees them all.
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(m.prefix + "broadcast." + b);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The static loaded playlist outlives service instances, so whatever an earlier test left
        // there is cleared.
        Audio352141_PlaylistManager.setLoadedPlaylist(null);
    }

    private Audio352141_PlaylistManager run(Intent intent) {
        // create gives the service its context; onHandleIntent is then called directly on the test
        // thread, and the idle delivers its broadcasts.
        Audio352141_PlaylistManager manager = Robolectric.buildIntentService(Audio352141_PlaylistManager.class, intent)
                .create().get();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    /** Hands the intent to a new instance of the manager, which first takes a cancel if asked. */
    private void run(Manager m, Intent intent, boolean cancelFirst) {
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(m.type, intent).create();
        if (cancelFirst) {
            // The cancel reaches the same instance through onStartCommand before handleIntent
            // runs, the way the system delivers a cancel while an earlier intent is still queued.
            controller.get().onStartCommand(m.intent(context, "CANCEL"), 0, 1);
        }
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The statuses that the manager's broadcasts of this kind carried, in order. */
    private List<String> statuses(Manager m, String broadcast) {
        List<String> statuses = new ArrayList<>();
        for (Intent b : broadcasts) {
            if (b.getAction().equals(m.prefix + "broadcast." + broadcast)) {
                // Reads STATUS under this manager's extra prefix; a broadcast without that extra
                // adds null.
                statuses.add(b.getStringExtra(m.extra + "STATUS"));
            }
        }
        return statuses;
    }

    private String last() {
        Intent b = broadcasts.get(broadcasts.size() - 1);
        // Strips the Audio352141 manager's broadcast prefix, leaving a name such as
        // PLAYLIST_LOADED; the last broadcast must come from that manager.
        return b.getAction().substring(Audio352141_PlaylistManager.BROADCAST_PREFIX.length());
    }

    /**
     * maxAgeMillis is how old the saved file may be before the load calls it stale.
     */
    private Intent load(long maxAgeMillis) {
        return Audio352141_PlaylistManager.createLoadIntent(context, FILE)
                .putExtra(Audio352141_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
    }

    private Intent load(Manager m) {
        // The same load built from raw names, with a maximum age of 0.
        return m.intent(context, "LOAD").putExtra(m.extra + "FILENAME", FILE).putExtra(m.extra + "MAX_AGE_MILLISECS", 0L);
    }

    private Intent expand(Manager m) {
        // The four Audio352141 resource arrays, so every manager expands the same three tracks.
        return m.intent(context, "EXPAND")
                .putExtra(m.extra + "FILES_RES_ID", R.array.Audio352141_track_files)
                .putExtra(m.extra + "TITLES_RES_ID", R.array.Audio352141_track_titles)
                .putExtra(m.extra + "DESCRIPTIONS_RES_ID", R.array.Audio352141_track_descriptions)
                .putExtra(m.extra + "TRACK_TYPES_RES_ID", R.array.Audio352141_track_types);
    }

    /** The screen's playlist before its tracks are expanded into it: it has none. */
    private Playlist parked() {
        // Only the asset folder and the screen id are set, so the built playlist holds no tracks.
        Playlist.PlaylistExpander parked = new Playlist.PlaylistExpander(context);
        parked.key = "Audio352141/playlist_823202_714185_352141";
        parked.id = "com.quavero.ringtoneherovoiceml.savagee.Audio352141";
        return parked.build();
    }

    /** Expands the screen's resource arrays into the parked playlist and saves the result. */
    private void expandAndSave() {
        // The parked playlist is installed as the loaded one before the expand;
        // SAVE_AFTER_EXPANDING makes the same intent also write FILE.
        Audio352141_PlaylistManager.setLoadedPlaylist(parked());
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
        // The expand broadcast comes first and the save broadcast last.
        assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0).getAction().substring(Audio352141_PlaylistManager.BROADCAST_PREFIX.length()));
        assertEquals("PLAYLIST_SAVED", last());
        // With the loaded playlist cleared, the load below has to read FILE back.
        Audio352141_PlaylistManager.setLoadedPlaylist(null);

        // With a maximum age of 60000 ms, a file saved moments ago loads, and the status read
        // afterwards is FRESH.
        run(load(60000L));
        assertEquals("PLAYLIST_LOADED", last());
        Playlist p = Audio352141_PlaylistManager.getLoadedPlaylist();
        assertEquals(3, p.size());
        // Index 1 is the second of the three expanded tracks.
        assertEquals("Tone C", p.getItem(1).title);
        assertEquals("Audio352141/playlist_823202_714185_352141", p.folder);
        assertEquals(PlaylistStatus.FRESH, Audio352141_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void oldSavedPlaylistIsStale() throws Exception {
        expandAndSave();
        // Sleeping 20 ms makes the file older than the 1 ms maximum age, so the load reports STALE
        // and keeps nothing.
        Thread.sleep(20);
        run(load(1L));
        assertEquals("PLAYLIST_NOT_LOADED", last());
        assertEquals("STALE", broadcasts.get(broadcasts.size() - 1).getStringExtra(Audio352141_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void missingFileIsNotFound() {
        // Nothing wrote FILE in this test, so the first broadcast reports NOT_FOUND.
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
        // The cancel reaches the instance before onHandleIntent runs the load, which must then
        // broadcast ERROR with CANCELLED_LOADING and leave no loaded playlist.
        manager.onStartCommand(new Intent(Audio352141_PlaylistManager.ACTION_CANCEL, null, context,
                Audio352141_PlaylistManager.class), 0, 1);
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ERROR", last());
        assertEquals("CANCELLED_LOADING", broadcasts.get(broadcasts.size() - 1).getStringExtra(Audio352141_PlaylistManager.EXTRA_STATUS));
        assertNull(Audio352141_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void anUnreadableFileIsAnErrorLoading() throws Exception {
        // Overwrites FILE with text that does not parse as a playlist.
        try (OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // Each listed manager must send exactly one PLAYLIST_NOT_LOADED, with status
        // ERROR_LOADING; the prefix in the message names the manager that failed.
        for (Manager m : new Manager[] {M351692, M352141, M352170, M352226, M352237, M352241, M352381, M352722, M352729}) {
            run(m, load(m), false);
            assertEquals(m.prefix, Arrays.asList("ERROR_LOADING"), statuses(m, "PLAYLIST_NOT_LOADED"));
        }
    }

    @Test
    public void anExpandAfterACancelReportsTheCancelOnce() throws Exception {
        // Saves the empty parked playlist as FILE, so each load finds a playlist with no tracks.
        new Playlist.PlaylistLoader(parked()).save(context, FILE);
        for (Manager m : new Manager[] {M351692, M352141, M352170, M352226, M352237, M352722, M352729}) {
            run(m, load(m), false);
            // statuses keeps only broadcasts with this manager's prefix, so entries that earlier
            // managers left in the shared list do not count toward the single CANCELLED_EXPANDING.
            run(m, expand(m), true);
            assertEquals(m.prefix, Arrays.asList("CANCELLED_EXPANDING"), statuses(m, "ERROR"));
        }
    }

    @Test
    public void theAudioServiceGetsTheExpandedPlaylist() throws Exception {
        new Playlist.PlaylistLoader(parked()).save(context, FILE);
        for (Manager m : ALL) {
            run(m, load(m), false);
            // A cache auto-play waits for the playlist; its track is past the end, so nothing plays.
            AudioService service = Robolectric.buildService(AudioService.class).create().get();
            // The service is created and asked to play before the expand, so the size check shows
            // that the expand's three-track result reached it.
            service.onStartCommand(new Intent(service.getPlayAction())
                    .putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.PLAYLIST_ID", parked().id)
                    .putExtra("com.quavero.ringtoneherovoiceml.savagee.extra.TRACK_INDEX", 9), 0, 1);
            run(m, expand(m), false);
            assertEquals(m.prefix, 3, service.getPlaylist().size());
        }
    }

    @Test
    public void expandingEntryBecomesItsTracks() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // A small M3U list: an #EXTINF line with a title, an absolute http URL, a blank line
            // and a relative entry.
            byte[] body = "#EXTM3U\n#EXTINF:3,First\nhttp://127.0.0.1/a.mp3\n\nb.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
            // The asset entry stays one item; the playlist-typed entry is fetched and replaced by
            // its two tracks, which gives three.
            Playlist p = new Playlist.PlaylistExpander("id", "folder")
                    .expand(new String[] {"x.wav", url}, new String[] {"X", "List"}, new String[] {"", "d"},
                            new String[] {"asset", "playlist"})
                    .build();
            assertEquals(3, p.size());
            assertEquals("X", p.getItem(0).title);
            assertEquals("First", p.getItem(1).title);
            // The absolute URL is kept as written, and the #EXTINF title replaces the entry's own
            // title.
            assertEquals("http://127.0.0.1/a.mp3", p.getItem(1).url);
            assertEquals(url.replace("list.m3u", "b.mp3"), p.getItem(2).url);
            // The resolved remote track counts as downloadable.
            assertEquals(true, p.getItem(2).isDownloadable());
        } finally {
            server.stop(0);
        }
    }
}
