package com.quavero.ringtoneherovoiceml.savagee;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in another cache file than the service's current one: takes that file's
 * map (registered, or read from the file), marks the item downloaded at its path and saves it.
 * SAVED echoes every extra it was given.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.quavero.ringtoneherovoiceml.savagee.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.quavero.ringtoneherovoiceml.savagee.extra.KEY";
    private static final String EXTRA_PATH = "com.quavero.ringtoneherovoiceml.savagee.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        Intent reply = new Intent("com.quavero.ringtoneherovoiceml.savagee.AudioCacheUpdater.broadcast.SAVED");
        try {
            // A registered map is changed in place, so its other users see the change too.
            // Otherwise the file's contents are read into a map that is never registered.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(null);
                try {
                    AudioCacheLoader.load(this, filename, cache);
                } catch (FileNotFoundException e) {
                    // a cache file not saved yet starts empty
                }
            }
            cache.setPath(key, intent.getStringExtra(EXTRA_PATH));
            cache.setDownloaded(key, true);
            cache.updateStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, cache);
            // putExtras copies every extra of the request, so listeners get the key, the path and
            // the cache file name back, along with any others.
            reply.putExtras(intent);
        } catch (IOException | IllegalArgumentException e) {
            reply.setAction("com.quavero.ringtoneherovoiceml.savagee.AudioCacheUpdater.broadcast.ERROR");
            // The error reply carries only the key.
            reply.putExtra(EXTRA_KEY, key);
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
