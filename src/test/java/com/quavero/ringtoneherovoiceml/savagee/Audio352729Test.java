/*
 * Tests the Audio352729 screen under Robolectric the way a user reaches it: a tap on its row in
 * HomeActivity, found by class name in R.array.home_screen_classes. A single AudioService is made
 * in setUp and bound for the whole test, so reopening the screen talks to the same service, and
 * deliver() passes it only the AudioService intents the screen started. AsyncTasks run inline but
 * post their results to the main looper, so a progress dialog stays up until the looper idles.
 * Each tone lasts 1000 ms and only the first carries tags. The rotation tests show dialogs again
 * by id: 2 for the info dialog, 3 for the progress dialog.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of the screen Audio352729, reached from the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio352729Test {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read for each test instance; index i here is the i that tone(i) takes, and index 0 is the
     * track that row 0 shows as Tone A.
     */
    private final String[] files = app.getResources().getStringArray(R.array.Audio352729_track_files);
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        // The host's player and tag reader know the bundled tones (1 s each) by their offset in
        // the package; the first tone carries an artist and a year.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Only tone 0 gets tags, an artist and a year; the other tones have none registered.
        ShadowMediaMetadataRetriever.addMetadata(tone(0), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(tone(0), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        for (int i = 0; i < files.length; i++) {
            // 1000 ms each, so the total reads 0:01 and the seek bar's max is 1000.
            ShadowMediaPlayer.addMediaInfo(tone(i), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // Background tasks run at once; their results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Binding reaches the real service, as on a device.
        service = Robolectric.setupService(AudioService.class);
        // Every bind to AudioService gets this one service's binder, shared by every open() in the
        // test.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
    }

    /**
     * Builds the key the transform gives the player for this asset; throws if i is past the end of
     * files.
     */
    private DataSource tone(int i) throws IOException {
        try (AssetFileDescriptor afd = app.getAssets().openFd("Audio352729/playlist_823202_714185_352729/" + files[i])) {
            return DataSource.toDataSource("asset@" + afd.getStartOffset());
        }
    }

    /**
     * Drops the controller; openController() is needed where the screen must be recreated.
     */
    private Audio352729 open() {
        return openController().get();
    }

    /** Home screen, then a tap on this screen's row: the screen the launcher starts. */
    private ActivityController<Audio352729> openController() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        ListView list = (ListView) home.findViewById(R.id.home_list);
        // The row is found by class name, not by title; indexOf gives -1 if the class is not
        // listed.
        int row = Arrays.asList(app.getResources().getStringArray(R.array.home_screen_classes))
                .indexOf(Audio352729.class.getName());
        list.performItemClick(list.getChildAt(row), row, row);
        ActivityController<Audio352729> screen =
                Robolectric.buildActivity(Audio352729.class, shadowOf(home).getNextStartedActivity()).setup();
        // Lets the work the screen posted during setup run before the test touches it.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** Hands what the screen started to the service, as the system would. */
    private void deliver() {
        // Drains the whole queue and drops intents for any other service, such as
        // SetRingtoneService, so setSound() must read its intent before any deliver().
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(i.getComponent().getClassName())) {
                service.onStartCommand(i, 0, 1);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static RecyclerView list(Audio352729 screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // measure(0, 0) passes an UNSPECIFIED spec, then the 480x800 layout makes the RecyclerView
        // create its row views; without a layout getChildAt can return null.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private static void rowMenu(Audio352729 screen, int row, String entry) {
        list(screen).getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Compares each item's toString() with the literal entry text, so these tests depend
            // on the English strings.
            if (entry.equals(items.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + entry);
    }

    private static String text(View root, int id) {
        TextView v = (TextView) root.findViewById(id);
        // Null for a hidden view, so assertNull means the field is hidden; the id must name a
        // TextView under root.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    private static String text(Dialog d, int id) {
        return text(d.getWindow().getDecorView(), id);
    }

    @Test
    public void opensWithItsTitleAndTracks() {
        Audio352729 screen = open();
        assertEquals("Classic Tones", screen.getTitle().toString());
        RecyclerView recycler = list(screen);
        // Three rows after layout, with Tone C in row 1.
        assertEquals(3, recycler.getChildCount());
        assertEquals("Tone C", text(recycler.getChildAt(1), R.id.row_title));
    }

    @Test
    public void playsFromARowAndTheControls() {
        Audio352729 screen = open();
        View controls = screen.findViewById(R.id.music_controls);
        list(screen).getChildAt(1).performClick();
        deliver();
        assertEquals("Tone C", text(controls, R.id.track_title));
        // 1000 ms shows as 0:01, and while the track plays the play button is gone.
        assertEquals("0:01", text(controls, R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(1000, seekBar.getMax());
        // A user seek to 600 ms must reach the service and stay on the bar after the looper idles.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        ShadowLooper.idleMainLooper();
        assertEquals(600, service.getPosition());
        assertEquals(600, seekBar.getProgress());
        // The notification returns to this screen.
        Intent back = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio352729.class.getName(), back.getComponent().getClassName());

        screen.findViewById(R.id.pause).performClick();
        deliver();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        deliver();
        assertTrue(service.isPlaying());
        screen.findViewById(R.id.next).performClick();
        deliver();
        assertEquals("Tone E", text(controls, R.id.track_title));
        // Two taps queue two intents, delivered in order: from Tone E back to Tone C, then to Tone
        // A.
        screen.findViewById(R.id.prev).performClick();
        screen.findViewById(R.id.prev).performClick();
        deliver();
        assertEquals("Tone A", text(controls, R.id.track_title));
        // Stop brings the current time back to 0:00 and shows play again.
        shadowOf(screen).clickMenuItem(R.id.stop);
        deliver();
        assertTrue(service.isStopped());
        assertEquals("0:00", text(controls, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playModesAreKeptAndTheCurrentTrackFound() {
        Audio352729 screen = open();
        // Shuffle goes on at the indicator, then off and on in the menu, ending on; repeat goes
        // from off to the current track at the indicator, then off and all in the menu, ending on
        // all.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // Nothing has played yet, so there is no current track to go to.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        Audio352729 again = open();
        // The reopened screen shares the same service; the menu is rebuilt and the looper idled so
        // the checked items show the kept modes.
        again.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        android.view.Menu menu = shadowOf(again).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        list(again).getChildAt(2).performClick();
        deliver();
        // Playing a row hands the kept repeat mode to the service.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Toasts are cleared so the check below shows that going to a track that now exists raises
        // none.
        ShadowToast.reset();
        shadowOf(again).clickMenuItem(R.id.goto_current_track);
        assertNull(ShadowToast.getLatestToast());
    }

    /** Runs the SetRingtoneService the screen started, as the system would. */
    private void setSound() {
        Intent i = shadowOf(app).getNextStartedService();
        // Skips other started services; if no SetRingtoneService intent was started, i becomes
        // null and the loop throws a NullPointerException.
        while (!SetRingtoneService.class.getName().equals(i.getComponent().getClassName())) {
            i = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildIntentService(SetRingtoneService.class, i).create().handleIntent();
    }

    private void allowWriteSettings(int mode) {
        // Sets the WRITE_SETTINGS app op, named by its string form, for this process's uid and
        // package.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setsSoundsThroughThePermissionFlows() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Denied at first, so the screen explains and goes through system settings before it can
        // set a sound.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        Audio352729 screen = open();
        rowMenu(screen, 1, "Set as ringtone");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button on the explanation dialog leads to a settings screen started for a
        // result.
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Allowed before the result comes back, so the screen finds the grant and then asks for
        // storage.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(Arrays.asList(storage), Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(storage);
        // The permission result is handed to the screen directly, with the request code it used.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, storage,
                new int[] {PackageManager.PERMISSION_GRANTED});
        setSound();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // With both grants in place, the next two entries start SetRingtoneService with no further
        // prompt.
        rowMenu(screen, 2, "Set as alarm sound");
        setSound();
        rowMenu(screen, 0, "Set as notification sound");
        setSound();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void sharesATrack() {
        Audio352729 screen = open();
        // Row 2 shares Tone E; the options menu share, with nothing playing, names Tone A.
        rowMenu(screen, 2, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone E", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone A", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTagsOrElseTheItemsOwnText() throws IOException {
        Audio352729 screen = open();
        rowMenu(screen, 0, "Track info");
        // The task already ran inline, but its result waits on the looper, so the progress dialog
        // is still the latest.
        assertEquals("Getting track info…", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ShadowLooper.idleMainLooper();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("The Tones", text(info, R.id.artist_text));
        assertNull(text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals("A short tone in A", text(info, R.id.description_text));

        // Reading Tone E's tags now throws; a new screen opens on the same service, and its dialog
        // must fall back to the row's own title and description.
        ShadowMediaMetadataRetriever.addException(tone(2), new IllegalArgumentException("unreadable"));
        rowMenu(open(), 2, "Track info");
        ShadowLooper.idleMainLooper();
        info = ShadowDialog.getLatestDialog();
        assertEquals("Tone E", text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));
        assertNull(text(info, R.id.year_text));
        assertEquals("A short tone in E", text(info, R.id.description_text));
    }

    @Test
    public void rotationKeepsTheInfoDialog() {
        ActivityController<Audio352729> controller = openController();
        rowMenu(controller.get(), 0, "Track info");
        ShadowLooper.idleMainLooper();
        // Recreated as on rotation, with the info dialog shown before the turn.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        // The host keeps dialogs in its own shadow and does not save them with the state, so the
        // test restores the showing dialog as the platform does: created and prepared anew.
        controller.get().showDialog(2);
        // Id 2 is the info dialog; prepared anew, it still carries Tone A's tags.
        Dialog info = shadowOf(controller.get()).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("The Tones", text(info, R.id.artist_text));
    }

    @Test
    public void rotationWhileTheListLoadsStillFetchesTheInfo() {
        ActivityController<Audio352729> controller = openController();
        // the fetch is still running, and the playlist manager loading the list, when the screen turns
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // Under the swallowing executor this fetch never runs.
        rowMenu(controller.get(), 0, "Track info");
        // Marks the screen's playlist manager as loading in its own preferences file before the
        // turn.
        app.getSharedPreferences("com.quavero.ringtoneherovoiceml.savagee.Audio352729.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        // Tasks the recreated screen starts run inline again.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.recreate();
        // The progress dialog is restored as the platform does: created and prepared anew.
        controller.get().showDialog(3);
        ShadowLooper.idleMainLooper();
        // The first fetch was dropped, so these tags can only come from a fetch the recreated
        // screen starts itself.
        assertEquals("The Tones", text(shadowOf(controller.get()).getDialogById(2), R.id.artist_text));
    }
}
