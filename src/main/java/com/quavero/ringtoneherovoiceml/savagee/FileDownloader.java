/*
 * Downloads one URL per request intent on the service's worker thread into a .part file beside the
 * target. Each stage is reported as a local broadcast named BROADCAST_PREFIX plus DOWNLOADED,
 * CANCELLED, DOWNLOADING, PROGRESS or ERROR, and each broadcast carries all the request's extras.
 * Cancel intents are recorded per URI in cancelTimes on the main thread. onHandleIntent checks
 * that map before the transfer and before writing each chunk, so a cancel also reaches a download
 * that is already running.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH + ".part" and renames it to TO_PATH when complete.
 * Every broadcast echoes the request's extras. A CANCEL stops the requests for its URI that were
 * made before it.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.quavero.ringtoneherovoiceml.savagee.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.quavero.ringtoneherovoiceml.savagee.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.quavero.ringtoneherovoiceml.savagee.extra.";
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** Cancel times by URI; onStartCommand writes them on the main thread. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread as each intent arrives, before the queued ones are handled, so a
     * cancel takes effect mid-download. The cancel itself is still queued, which is why
     * onHandleIntent skips it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (fromUri != null)
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        File target = new File(toPath);
        // Unless OVERWRITE is set, an existing target counts as downloaded and no connection is
        // made.
        if (!intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false) && target.exists()) {
            send(reply("DOWNLOADED", intent));
            return;
        }
        // A request whose URI already has a later cancel ends here without touching the network.
        if (isCancelled(intent)) {
            send(reply("CANCELLED", intent));
            return;
        }
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            InputStream in = connection.getInputStream();
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // The type is checked after the response arrives but before any byte is written. A
            // listed prefix such as text/html matches text/html; charset=utf-8 and leads to ERROR.
            if (contentType != null && unacceptable != null)
                for (String type : unacceptable)
                    if (contentType.startsWith(type))
                        throw new IOException("Unacceptable content type " + contentType + " for " + fromUri);
            send(reply("DOWNLOADING", intent));
            // getContentLength gives -1 when the server sends no length, and TOTAL_BYTES then
            // carries that -1.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            boolean cancelled = false;
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // The check comes before the write, so the chunk read when the cancel is seen
                    // is dropped along with the part file.
                    if (cancelled = isCancelled(intent))
                        break;
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // Since lastProgress starts at 0, the first chunk always sends PROGRESS; later
                    // chunks send it at most once per 500 ms.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        Intent progress = reply("PROGRESS", intent);
                        progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            } finally {
                out.close();
            }
            if (cancelled) {
                part.delete();
                send(reply("CANCELLED", intent));
            } else if (part.renameTo(target)) {
                send(reply("DOWNLOADED", intent));
            } else {
                throw new IOException("Unable to rename " + part + " to " + target);
            }
        } catch (IOException e) {
            // Any IOException, including a malformed URL, a failed connection or the rejected
            // type, removes the part file and sends ERROR with the message.
            part.delete();
            Intent error = reply("ERROR", intent);
            error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage());
            send(error);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private boolean isCancelled(Intent request) {
        // Compares timestamps per URI: a request stamped 1000 stops for a cancel stamped 2000, but
        // one stamped 3000 still runs.
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        return cancelTime != null && request.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0) < cancelTime;
    }

    /** The named reply broadcast, carrying the request's extras. */
    private static Intent reply(String name, Intent request) {
        Intent reply = new Intent(BROADCAST_PREFIX + name);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        return reply;
    }

    private void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
