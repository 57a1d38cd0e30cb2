/*
 * Robolectric tests for the two background loaders that report track details to a listener. The
 * stream loader is pointed at a local HTTP server whose single page stands in for the stream's
 * status page. Its callbacks fill the loaded and errors lists, so each test reads the first entry
 * after a load. The asset loader gets tags registered on the shadow metadata retriever for one
 * asset file and hands back a TrackInfo.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private HttpServer server;
    private final List<StreamMetadata> loaded = new ArrayList<>();
    /**
     * Error codes from onError, in call order; the tests below expect -3 for a page that is not a
     * status page and -1 for an HTTP 404.
     */
    private final List<Integer> errors = new ArrayList<>();

    private final MetadataLoadTask.DownloadListener listener = new MetadataLoadTask.DownloadListener() {
        @Override
        public void onMetadataLoaded(StreamMetadata metadata) {
            loaded.add(metadata);
        }

        @Override
        public void onError(String url, int code) {
            errors.add(code);
        }
    };

    /** Serves one page at /7.html, with the given HTTP status, and returns the stream's url. */
    private String serve(int status, String page) throws Exception {
        // Port 0 lets the system pick a free port, which is then read back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            // Giving the body length fixes Content-Length, so the client sees the end of the body
            // when the exchange closes.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Returns the /stream URL, not /7.html, so a test passes only if the loader derives the
        // status page's path from the stream's host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void load(String url) throws Exception {
        MetadataLoadTask task = new MetadataLoadTask(listener);
        task.execute(url);
        // get() waits for the background work; idling the main looper then delivers the listener
        // callbacks posted from it.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageGivesTheStreamFiguresAndTitle() throws Exception {
        // The body holds six comma-separated numbers followed by the title; the expected title
        // keeps its own comma, so everything after the sixth comma counts as title.
        load(serve(200, "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>"));
        StreamMetadata m = loaded.get(0);
        assertEquals(12, m.currentListeners);
        assertEquals(1, m.status);
        assertEquals(40, m.peakListeners);
        assertEquals(100, m.maxListeners);
        assertEquals(9, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Artist - Song, Live", m.getSongTitle());
        assertEquals(0, errors.size());
    }

    @Test
    public void pageThatIsNotAStatusPageGivesTheEmptyResult() throws Exception {
        load(serve(200, "<html><body>Welcome</body></html>"));
        // assertSame checks that the loader reports the single shared empty instance, which it
        // also does for a 404.
        assertSame(StreamMetadata.empty(), loaded.get(0));
        assertEquals(Integer.valueOf(-3), errors.get(0));
    }

    @Test
    public void missingStatusPageGivesTheEmptyResult() throws Exception {
        load(serve(404, "Not found"));
        assertSame(StreamMetadata.empty(), loaded.get(0));
        assertEquals(Integer.valueOf(-1), errors.get(0));
    }

    @Test
    public void assetTagsReachTheListener() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio351692/playlist_823202_714185_351692/tone_a.wav");
        // The shadow retriever returns tags only for an equal data source, so file descriptor,
        // offset and length must match what the task passes to the retriever.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Hero");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholders");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        List<TrackInfo> infos = new ArrayList<>();
        // The listener is the list's add method, so each reported TrackInfo is collected in order.
        AssetInfoTask task = new AssetInfoTask(infos::add);
        task.execute(afd);
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        TrackInfo info = infos.get(0);
        assertEquals("Tone A", info.title);
        assertEquals("Hero", info.artist);
        assertEquals("Placeholders", info.album);
        assertEquals("2026", info.year);
    }
}
