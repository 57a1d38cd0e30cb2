package com.quavero.ringtoneherovoiceml.savagee;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cached files, keyed by their remote URI. Every change is passed to the status listener,
 * which marks the cache dirty.
 */
class AudioCacheMap {

    interface DeleteCallback {
        void onDelete(String fromuri, String path, boolean deleted);
    }

    /** A shared empty map, for no cache. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int FILE_VERSION = 1;

    StatusListener statusListener;
    DeleteCallback deleteCallback;

    final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * The live item for a URI, or an empty one that is not tracked; never null.
     */
    synchronized CacheItem getItem(String fromuri) {
        CacheItem item = items.get(fromuri);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean isTracked(String fromuri) {
        return items.containsKey(fromuri);
    }

    synchronized boolean isInCache(String fromuri) {
        CacheItem item = items.get(fromuri);
        return item != null && item.downloaded;
    }

    synchronized CacheItem.CacheState getState(String fromuri) {
        CacheItem item = items.get(fromuri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    synchronized void updateStatus(String fromuri, CacheItem.CacheState state) {
        // track() adds an entry for an unknown URI, so any update makes that URI tracked, and it
        // is written on the next save.
        track(fromuri).state = state;
        changed(fromuri);
    }

    synchronized void updateProgress(String fromuri, int progress) {
        track(fromuri).progress = progress;
        changed(fromuri);
    }

    synchronized void setDownloaded(String fromuri, boolean downloaded) {
        track(fromuri).downloaded = downloaded;
        changed(fromuri);
    }

    synchronized void setPath(String fromuri, String path) {
        // Only the name is kept, and getFilePath rebuilds the path in the cache folder. E.g.
        // "/x/y/1a2b.mp3" is stored as "1a2b.mp3".
        track(fromuri).fileName = new File(path).getName();
        changed(fromuri);
    }

    /**
     * The path of a tracked URI's file; for anything else, the key is taken as a file name in
     * the cache folder.
     */
    synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return getCacheDir() + "/" + (item != null && item.fileName != null ? item.fileName : key);
    }

    String getCacheDir() {
        return Environment.getExternalStorageDirectory()
                + "/Android/data/com.quavero.ringtoneherovoiceml.savagee/cache/audio";
    }

    /**
     * A new path in the cache folder for a URI: its hash, with the URI's extension.
     */
    String createFilePath(String fromuri) {
        String name = fromuri.substring(fromuri.lastIndexOf('/') + 1);
        int q = name.indexOf('?');
        if (q >= 0) {
            name = name.substring(0, q);
        }
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        return getCacheDir() + "/" + Integer.toHexString(fromuri.hashCode()) + extension;
    }

    /**
     * Copies the other map's items in; where both have a URI, the other's wins.
     */
    synchronized void mergeFrom(AudioCacheMap other) {
        // The locks are taken on this map first, then on the other, so callers must not merge two
        // maps into each other at the same time.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * Reads a cache file (int version, int count, then per item its uri, file name, state,
     * downloaded flag and progress; no file name is written as "") into this map. Items already
     * in memory are kept, since they are newer than the file.
     */
    synchronized void read(DataInputStream in) throws IOException {
        // The version is skipped; only the layout that follows it is read.
        in.readInt();
        for (int n = in.readInt(); n > 0; n--) {
            String fromuri = in.readUTF();
            CacheItem item = new CacheItem();
            String fileName = in.readUTF();
            item.fileName = fileName.length() > 0 ? fileName : null;
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
            if (!items.containsKey(fromuri)) {
                items.put(fromuri, item);
            }
        }
    }

    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName != null ? item.fileName : "");
            // States are stored by name, so renaming a CacheState constant makes older files fail
            // to load with IllegalArgumentException.
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
        }
        out.flush();
    }

    private CacheItem track(String fromuri) {
        CacheItem item = items.get(fromuri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromuri, item);
        }
        return item;
    }

    private void changed(String fromuri) {
        if (statusListener != null) {
            // This runs with the map's lock held, so the listener is called inside it.
            statusListener.updateStatus(fromuri, items.get(fromuri).state);
        }
    }
}
