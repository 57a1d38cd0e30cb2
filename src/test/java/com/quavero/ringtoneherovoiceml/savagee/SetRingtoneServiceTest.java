/*
 * Robolectric tests that drive the ringtone service with one asset track per call and check both
 * its local broadcast reply and the media store afterwards. Each call starts the service with the
 * track, its asset folder and a ringtone type. Replies arrive through a receiver registered before
 * each test and removed after it, which appends every action to a list in arrival order. The
 * checks then read back the system default for each type, the bytes behind that URI and the row's
 * folder and type flag.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's extra keys and reply actions.
     */
    private static final String P = "com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.";
    private static final String FOLDER = "Audio351692/playlist_823202_714185_351692";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Actions of received replies in order, so the n-th call to setAsset produces entry n.
     */
    private final List<String> replies = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            replies.add(intent.getAction());
        }
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // An intent filter matches only if it lists every category the intent carries, so this
        // lets replies sent with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void setAsset(String url, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", new AudioItem(url, "Tone A", "", AudioItem.Source.ASSET));
        intent.putExtra(P + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // Runs the service's handler synchronously on the test thread instead of through a
        // background queue.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Local broadcasts are posted to the main looper, so it must be drained before replies
        // holds the reply.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Copies one byte at a time until read() returns -1 at end of stream; the
            // try-with-resources closes the stream passed in.
            for (int b; (b = input.read()) >= 0; ) bytes.write(b);
            return bytes.toByteArray();
        }
    }

    @Test
    public void anAssetBecomesTheDefaultSoundOfEachTypeInItsFolder() throws Exception {
        // Reference bytes straight from the asset, compared against what the media store holds
        // after each set.
        byte[] tone = read(app.getAssets().open(FOLDER + "/tone_a.wav"));
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        ContentResolver media = app.getContentResolver();
        // The three arrays are parallel: index k pairs a ringtone type with its standard directory
        // and its media store flag column.
        for (int k = 0; k < types.length; k++) {
            setAsset("tone_a.wav", types[k]);
            assertEquals(P + "RINGTONE_SET", replies.get(k));
            Uri row = RingtoneManager.getActualDefaultRingtoneUri(app, types[k]);
            assertArrayEquals(tone, read(media.openInputStream(row)));
            try (Cursor c = media.query(row, new String[]{MediaStore.MediaColumns.RELATIVE_PATH, flags[k]}, null, null, null)) {
                assertTrue(c.moveToFirst());
                // The relative path is stored with a trailing slash, for example the ringtone
                // directory followed by "/".
                assertEquals(folders[k] + "/", c.getString(0));
                assertEquals(1, c.getInt(1));
            }
        }
        // setting it again replaces the row in that folder
        setAsset("tone_a.wav", RingtoneManager.TYPE_RINGTONE);
        try (Cursor c = media.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{"tone_a.wav"}, null)) {
            // One row per folder means the second ringtone set replaced its earlier row rather
            // than adding a fourth.
            assertEquals(3, c.getCount());
        }
    }

    @Test
    public void aMissingAssetIsAnError() {
        setAsset("no_such_tone.wav", RingtoneManager.TYPE_RINGTONE);
        assertEquals(P + "ERROR", replies.get(0));
        // A failed copy must not leave any default ringtone behind.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
