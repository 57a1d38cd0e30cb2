/*
 * Runs each intent in turn on the IntentService worker thread. onHandleIntent reads the item, the
 * asset folder and the sound type from extras, and open picks a source stream. save writes that
 * stream into the type's public folder through MediaStore, and the returned uri becomes the system
 * default for the type. On Q and later the bytes go through the inserted uri; before Q they are
 * written to the file path and the row points at it. The outcome is broadcast locally as PREFIX
 * plus RINGTONE_SET or ERROR.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (a bundled asset, the cached file or the remote file) into the public
 * Ringtones, Notifications or Alarms folder, registers it with MediaStore and makes it the
 * default sound of that type. Replies RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Shared by the extra keys and the reply actions, e.g. the success reply's action is this
     * prefix followed by "RINGTONE_SET".
     */
    private static final String PREFIX = "com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            InputStream in = open(item, folder);
            try {
                // save returns only after the row is inserted and the bytes are written, so the
                // default is set only to a complete copy.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, save(in, item, type));
            } finally {
                // The source stream is closed here whether save succeeds or throws; copy closes
                // only its output.
                in.close();
            }
        } catch (IOException | SecurityException e) {
            // IOException covers a failed read or write and a rejected insert; SecurityException
            // covers storage or settings access that is not allowed.
            result = "ERROR";
        }
        Intent reply = new Intent(PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset())
            return getAssets().open(folder != null && folder.length() > 0 ? folder + '/' + item.url : item.url);
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // A cached copy is preferred, so the network is used only for tracks not in the cache.
        if (cache != null && cache.isInCache(item.url))
            return new FileInputStream(cache.getFilePath(item.url));
        return new URL(item.url).openStream();
    }

    /**
     * Writes the track into the type's public folder in place of an earlier copy of the same
     * name, and returns its new MediaStore uri.
     */
    private Uri save(InputStream in, AudioItem item, int type) throws IOException {
        // Notification maps to Notifications, alarm to Alarms, and any other type to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The url's last segment, e.g. "tone_a.wav", serves as the file name, the MIME guess and
        // the key for finding earlier copies.
        String name = Uri.parse(item.url).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // guessContentTypeFromName gives null for an extension it does not know.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Sets the one flag that matches the type, so MediaStore lists the file as that kind of
        // sound.
        values.put(type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                : type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM
                : MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        String selection;
        String[] args;
        // From Q, rows are matched by relative path and display name in the shared audio table.
        // Before Q, they are matched by absolute path in the table for that path's volume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            selection = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
            args = new String[]{directory + "/", name};
        } else {
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            selection = MediaStore.MediaColumns.DATA + "=?";
            args = new String[]{file.getAbsolutePath()};
        }
        // the old rows go first, as deleting a row also deletes its file
        Cursor rows = resolver.query(table, new String[]{BaseColumns._ID}, selection, args, null);
        if (rows != null) {
            while (rows.moveToNext())
                resolver.delete(ContentUris.withAppendedId(table, rows.getLong(0)), null, null);
            rows.close();
        }
        // Before Q the file must exist before its row is inserted, since the row's DATA column
        // names it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            file.getParentFile().mkdirs();
            copy(in, new FileOutputStream(file));
        }
        Uri uri = resolver.insert(table, values);
        // A refused insert becomes an IOException, so onHandleIntent replies ERROR.
        if (uri == null)
            throw new IOException("MediaStore did not take " + name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            copy(in, resolver.openOutputStream(uri));
        return uri;
    }

    /**
     * Copies 16 KiB chunks until read returns -1, then closes the output even on failure; the
     * input stays open for its caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) >= 0; )
                out.write(buffer, 0, n);
        } finally {
            out.close();
        }
    }
}
