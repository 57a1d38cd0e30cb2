/*
 * Fetches the status page that sits beside a stream URL and turns its comma list into a
 * StreamMetadata. doInBackground builds the page URL, reads the body and calls parse. Any failure
 * goes through failed, which reports a code to onError on the background thread and returns empty
 * metadata, so onPostExecute still calls onMetadataLoaded.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page, http://host:port/7.html, whose
 * body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
final class MetadataLoadTask extends TrackInfoTask<String, StreamMetadata> {

    interface DownloadListener {
        void onMetadataLoaded(StreamMetadata metadata);

        /**
         * The url gave no metadata: -1 when there is no status page, -3 when the page is not a
         * status page, -2 when it could not be read now.
         */
        void onError(String url, int code);
    }

    static final int ERROR_NO_STATUS_PAGE = -1;
    static final int ERROR_IO = -2;
    static final int ERROR_BAD_STATUS_PAGE = -3;

    private final DownloadListener listener;

    MetadataLoadTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        String url = urls[0];
        try {
            URL stream = new URL(url);
            // Keeps the stream's protocol, host and port and swaps only the path, so
            // host:8000/stream becomes host:8000/7.html; a port of -1 means the protocol's
            // default.
            HttpURLConnection c = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // Status pages are only served to browsers
            c.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Both limits are 10 s; running out throws an IOException, which is reported as
            // ERROR_IO.
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            try {
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return failed(url, ERROR_NO_STATUS_PAGE);
                }
                StreamMetadata m = parse(read(c.getInputStream()));
                return m != null ? m : failed(url, ERROR_BAD_STATUS_PAGE);
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            return failed(url, ERROR_IO);
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata result) {
        listener.onMetadataLoaded(result);
    }

    /**
     * The metadata in a status page, or null when it is not one.
     */
    static StreamMetadata parse(String page) {
        // Tags are stripped first, and the limit of 7 keeps commas in the title:
        // 12,1,40,100,9,128,Song, Live gives the title "Song, Live".
        String[] f = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, or a non-integer in any of the first six, marks the page as not
        // a status page.
        if (f.length != 7) {
            return null;
        }
        StreamMetadata m = new StreamMetadata();
        try {
            m.currentListeners = Integer.parseInt(f[0].trim());
            m.status = Integer.parseInt(f[1].trim());
            m.peakListeners = Integer.parseInt(f[2].trim());
            m.maxListeners = Integer.parseInt(f[3].trim());
            m.uniqueListeners = Integer.parseInt(f[4].trim());
            m.bitrate = Integer.parseInt(f[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        m.songTitle = f[6].trim();
        return m;
    }

    private StreamMetadata failed(String url, int code) {
        // Skipped once the task reports it was cancelled; the empty result is returned either way.
        if (!isCancelled()) {
            listener.onError(url, code);
        }
        return StreamMetadata.empty();
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
