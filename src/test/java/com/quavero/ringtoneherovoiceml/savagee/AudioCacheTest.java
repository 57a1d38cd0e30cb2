/*
 * Drives AudioCacheService under Robolectric against a local HttpServer that serves one fixed byte
 * array at two paths: /tone.wav sends it all at once, and /slow.wav sends it in two parts held
 * apart by a latch. Each test starts the service with startCache and asks it for a download,
 * delete or save. It then finds the intent the service started for its helper IntentService with
 * started, and runs that helper with run. run also idles the main looper, so the helper's posted
 * results reach the cache before the assertions. The latch, the server and the map registered for
 * audio_cache.dat are shared state that stop resets after each test.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import com.quavero.ringtoneherovoiceml.savagee.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The cache service with its downloader, saver and loader; a server on 127.0.0.1 is the remote
 * side.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Body served by both paths; the tests compare the cached file with it byte for byte, and its
     * length is sent as the Content-Length.
     */
    private static final byte[] TONE = "RIFF....WAVEfmt a short tone".getBytes();

    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it, while the test thread may set it
     * before starting a download.
     */
    private volatile String contentType = "audio/wav";
    /**
     * Accept header of the last /tone.wav request, written on the server thread and read by the
     * test once the download has run.
     */
    private volatile String accept;
    /**
     * Holds back the rest of /slow.wav until the test counts it down; it starts at one, so a
     * single countDown releases it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private ServiceController<AudioCacheService> controller;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which url reads back; a backlog of 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.wav", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The length sent is the full body, so the client sees the body as complete only after
            // every byte has arrived.
            exchange.sendResponseHeaders(200, TONE.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(TONE);
            }
        });
        // sends half the tone, then waits for the test before sending the rest
        server.createContext("/slow.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, TONE.length);
            try (OutputStream body = exchange.getResponseBody()) {
                // The first 8 bytes are flushed at once, so the client can write them into its
                // .part file while the rest is held back.
                body.write(TONE, 0, 8);
                body.flush();
                // Waits 10 seconds at most, so a test that never counts down still lets the
                // handler end.
                release.await(10, TimeUnit.SECONDS);
                body.write(TONE, 8, TONE.length - 8);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    @After
    public void stop() {
        // Only set once a test has called startCache.
        if (controller != null)
            controller.destroy();
        // Registers null under the cache file name, so the next test does not find this test's
        // map.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Releases any /slow.wav handler still blocked on the latch before the server is stopped
        // with no grace delay.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The cache service as a screen starts it. */
    private AudioCacheService startCache() {
        // create runs only onCreate; setCurrentFile then names audio_cache.dat as the file the
        // cache map belongs to.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        controller.get().setCurrentFile("audio_cache.dat");
        return controller.get();
    }

    /** The next intent the app started for the given helper service. */
    private Intent started(Class<?> service) {
        // Drains the app's queue of started services and skips intents for other services. Each
        // match uses up one intent, so asking twice for the same helper needs two starts.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(service.getName()))
                return i;
        throw new AssertionError("not started: " + service.getSimpleName());
    }

    /** Runs the helper service on the intent the app gave it, then delivers its broadcasts. */
    private <T extends IntentService> void run(Class<T> service) {
        // handleIntent runs onHandleIntent on the test thread, so the helper's work is done when
        // it returns. The looper idle then delivers whatever it posted to the main thread.
        Robolectric.buildIntentService(service, started(service)).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aDownloadLandsInTheCacheAndADeleteRemovesIt() throws Exception {
        AudioCacheService cache = startCache();
        String uri = url("/tone.wav");
        // downloadFile only starts FileDownloader here; nothing is fetched until run executes it.
        assertTrue(cache.downloadFile(uri));
        run(FileDownloader.class);
        assertEquals("audio/*", accept);
        assertEquals(CacheState.DOWNLOADED, cache.getItem(uri).state);
        File file = new File(cache.getFilePath(uri));
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
        // The bytes go into a .part file first; a finished download leaves only the final file.
        assertFalse(new File(file + ".part").exists());
        // Once the download is done, the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
        // asked again, the cached file answers at once and leaves no download notification behind
        assertTrue(cache.downloadFile(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Makes AsyncTask work run on the calling thread, so the delete happens inside
        // deleteCachedFile and the idle that follows delivers its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        assertTrue(cache.deleteCachedFile(uri));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(cache.isInCache(uri));
        // The deleted entry stays in the map, back in the READY state.
        assertEquals(CacheState.READY, cache.getItem(uri).state);
    }

    @Test
    public void anUnacceptableMimeTypeIsRefusedAndLeavesNoFile() {
        // A text/html type with parameters must be refused even though the body is unchanged.
        contentType = "text/html; charset=utf-8";
        AudioCacheService cache = startCache();
        String uri = url("/tone.wav");
        cache.downloadFile(uri);
        run(FileDownloader.class);
        assertEquals(CacheState.ERROR, cache.getItem(uri).state);
        File file = new File(cache.getFilePath(uri));
        assertFalse(file.exists());
        assertFalse(new File(file + ".part").exists());
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() throws Exception {
        AudioCacheService cache = startCache();
        String uri = url("/slow.wav");
        cache.downloadFile(uri);
        Intent request = started(FileDownloader.class);
        // The downloader is only created, not run through handleIntent, so its work can run on a
        // separate thread while this thread cancels.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        File part = new File(cache.getFilePath(uri) + ".part");
        // Polls every 10 ms, about 5 seconds at most, until the first 8 bytes reach the .part
        // file, which shows the download is under way.
        for (int k = 0; k < 500 && part.length() == 0; k++)
            Thread.sleep(10);
        assertTrue(part.length() > 0);
        cache.cancelDownload(uri);
        // The second FileDownloader intent, started by cancelDownload, reaches the running
        // instance through onStartCommand with start id 2, the way the system delivers it while
        // onHandleIntent is busy.
        downloader.onStartCommand(started(FileDownloader.class), 0, 2);
        // Only now does the server send the rest, so the downloader has the cancel before the body
        // completes.
        release.countDown();
        // Waits up to 10 seconds for the worker; the idle afterwards delivers what it posted.
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheState.CANCELLED, cache.getItem(uri).state);
        assertFalse(part.exists());
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void aDownloadEndingAfterASwitchOfCacheFileIsRecordedInItsOwnFile() {
        AudioCacheService cache = startCache();
        String uri = url("/tone.wav");
        cache.downloadFile(uri);
        // The current file changes while the download is still pending, so the result has to be
        // recorded against audio_cache.dat, where it was requested.
        cache.setCurrentFile("other.dat");
        run(FileDownloader.class);
        // The finished download has started AudioCacheUpdater, which run now finds and executes.
        run(AudioCacheUpdater.class);
        AudioCacheService.registerCache("other.dat", null);
        // The entry must not show up under the current file, only in the map registered for
        // audio_cache.dat.
        assertFalse(cache.isInCache(uri));
        AudioCacheMap own = AudioCacheService.getCache("audio_cache.dat");
        assertTrue(own.isInCache(uri));
        assertTrue(new File(own.getFilePath(uri)).exists());
        // The map for audio_cache.dat has also been written to the app's files directory.
        assertTrue(cache.getFileStreamPath("audio_cache.dat").exists());
    }

    @Test
    public void theCacheMapSurvivesASaveAndALoad() {
        AudioCacheService cache = startCache();
        // Fills one entry by hand for a URL that is never fetched; .invalid is a reserved
        // top-level domain.
        cache.setDownloaded("http://example.invalid/a.mp3", true);
        cache.updateStatus("http://example.invalid/a.mp3", CacheState.DOWNLOADED);
        cache.updateProgress("http://example.invalid/a.mp3", 1234);
        // ACTION_SAVE_CACHE makes the service start AudioCacheSaver, which run then executes to
        // write the map.
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 1);
        run(AudioCacheSaver.class);
        // With the service destroyed and its map unregistered, the restarted service can get the
        // entry back only from the saved file.
        controller.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);

        AudioCacheService restarted = startCache();
        run(AudioCacheLoader.class);
        CacheItem item = restarted.getItem("http://example.invalid/a.mp3");
        assertTrue(item.downloaded);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertEquals(1234, item.progress);
    }
}
