/*
 * Reads the tags of a bundled audio file from the descriptor passed in and hands the result to the
 * listener in onPostExecute. A runtime failure while reading gives null instead. On every path the
 * retriever is released and the descriptor closed, so the descriptor belongs to the task once it
 * is passed in.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the title, artist, album and year tags of a bundled track.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor is read; any others passed in are ignored.
        AssetFileDescriptor afd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return MetadataFetcher.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            MetadataFetcher.release(retriever);
            try {
                afd.close();
            } catch (java.io.IOException e) {
                // Nothing more to do with it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
