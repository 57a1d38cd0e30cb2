package com.quavero.ringtoneherovoiceml.savagee;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells the listener whether it went.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteListener {
        void onDeleted(boolean deleted);
    }

    private final FileDeleteListener listener;

    FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false when the file is missing or could not
        // be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread, so the listener may touch views.
        listener.onDeleted(deleted);
    }
}
