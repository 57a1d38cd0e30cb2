package com.quavero.ringtoneherovoiceml.savagee;

import android.os.AsyncTask;

/**
 * A task that gets a track's info in the background; a screen keeps the one running so it can
 * cancel it.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
