/*
 * Runs on the IntentService worker thread, one intent at a time. It fills the map through the
 * static load, which AudioCacheUpdater also calls, registers the map with AudioCacheService and
 * broadcasts the outcome locally.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the private files dir into the map registered under its name, or into
 * a new map that it then registers, and replies LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.quavero.ringtoneherovoiceml.savagee.extra.FILENAME";
    /**
     * Not used here: it is echoed in the reply, false when absent, for the receiver to act on.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.quavero.ringtoneherovoiceml.savagee.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // A registered map is filled in place, and read keeps its items, so entries from the
            // file never replace newer ones.
            if (cache == null)
                cache = new AudioCacheMap(null);
            load(this, filename, cache);
            AudioCacheService.registerCache(filename, cache);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.quavero.ringtoneherovoiceml.savagee.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    static void load(Context context, String filename, AudioCacheMap cache) throws IOException {
        // A missing file throws FileNotFoundException here, which gives FILE_NOT_FOUND. The
        // finally block closes the stream even when read fails.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            cache.read(in);
        } finally {
            in.close();
        }
    }
}
