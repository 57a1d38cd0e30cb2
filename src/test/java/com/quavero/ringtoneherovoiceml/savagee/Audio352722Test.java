/*
 * Drives the Audio352722 screen under Robolectric along the user's path: HomeActivity is launched,
 * the home row carrying this screen's title is clicked, and the screen is built from the intent
 * Home started. Each open() creates an AudioService and hands its binder to bindService, so tests
 * can check playback on the service itself, and deliverToService feeds the screen's start intents
 * to onStartCommand. AsyncTask work waits in a list until finishBackground runs it, so a test can
 * see the progress dialog before the result. The player and tag-reader shadows know each bundled
 * tone by the asset offset it is opened at.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import static org.junit.Assert.assertEquals;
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The screen's jobs, reached as a user reaches them: the home screen, then this screen's row.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio352722Test {

    private static final String P = "com.quavero.ringtoneherovoiceml.savagee.";
    /**
     * Asset directory of this screen's tracks; tone() appends each name from
     * R.array.Audio352722_track_files to it.
     */
    private static final String FOLDER = "Audio352722/playlist_823202_714185_352722/";

    private final Application app = RuntimeEnvironment.getApplication();
    /** Background work of the screen's tasks, run when the test says so. */
    private final List<Runnable> background = new ArrayList<>();
    /**
     * Replaced on every open(), so a test that opens the screen twice talks to a new service the
     * second time, and any mode that carries over must be stored somewhere else.
     */
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        // Queued tasks never start on their own: doInBackground runs only in finishBackground, and
        // the result still waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // The bundled tones, 90 s long here, are told apart by their offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each tone gets a 90000 ms duration and no preparation delay; 90000 ms is the 1:30 the
        // controls show.
        for (String file : app.getResources().getStringArray(R.array.Audio352722_track_files)) {
            ShadowMediaPlayer.addMediaInfo(tone(file), new ShadowMediaPlayer.MediaInfo(90000, 0));
        }
    }

    /**
     * Opens the asset only to read its start offset and builds the same key the transform gives
     * the player, so these registrations match what the screen opens; the descriptor is closed on
     * return.
     */
    private DataSource tone(String file) throws IOException {
        try (AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + file)) {
            return DataSource.toDataSource("asset@" + afd.getStartOffset());
        }
    }

    private ActivityController<Audio352722> open() {
        service = Robolectric.setupService(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        Intent launch = app.getPackageManager()
                .getLaunchIntentForPackage("com.quavero.ringtoneherovoiceml.savagee");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        // The row is the position of the screen's title in R.array.home_screen_titles; indexOf
        // gives -1 if the title is absent.
        int row = Arrays.asList(home.getResources().getStringArray(R.array.home_screen_titles))
                .indexOf(home.getString(R.string.Audio352722_activity_title));
        ((ListView) home.findViewById(R.id.home_list)).performItemClick(null, row, row);
        // Built from the intent Home actually started, so whatever Home puts in it reaches the
        // screen; setup() takes it through to resumed.
        return Robolectric.buildActivity(Audio352722.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    /**
     * Runs every task now due on the paused main looper; posted UI updates land only after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the service the intents the screen started it with, as the system does. */
    private void deliverToService() {
        // Drains the started-service queue, passing each intent with flags 0 and start id 1.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(i, 0, 1);
        }
        idle();
    }

    private void finishBackground() {
        // Runs a copy, so work a runnable queues cannot disturb the loop; results posted to the
        // main looper appear after the idle below.
        for (Runnable r : new ArrayList<>(background)) {
            r.run();
        }
        background.clear();
        idle();
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private static void contextMenu(Audio352722 a, int row, int entry) {
        ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        idle();
        // After the idle the long press has shown the context menu as the latest AlertDialog.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter items = menu.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched by title against the string resource, not by position.
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(a.getString(entry))) {
                menu.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + a.getString(entry));
    }

    private static String text(Dialog d, int id) {
        View v = d.findViewById(id);
        // Hidden fields read as null, so an expected null means the field is not shown rather than
        // empty.
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
    }

    @Test
    public void opensWithItsTitleAndTracks() {
        Audio352722 a = open().get();
        assertEquals("Short Tones", a.getTitle().toString());
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        String[] titles = new String[list.getChildCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString();
        }
        assertEquals(Arrays.asList("Tone A", "Tone C", "Tone E"), Arrays.asList(titles));
    }

    @Test
    public void playsFromARowAndTheControlsAndTheViewsFollow() {
        Audio352722 a = open().get();
        TextView title = (TextView) a.findViewById(R.id.track_title);
        TextView current = (TextView) a.findViewById(R.id.time_current);
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(1).performClick();
        // The click on row 1 only starts AudioService; the playing state and title appear once the
        // intent is delivered.
        deliverToService();
        assertTrue(service.isPlaying());
        assertEquals("Tone C", title.getText().toString());
        assertEquals("1:30", ((TextView) a.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        // Advancing the clock 2100 ms lets the position updates run; 2.1 s of play reads as 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", current.getText().toString());
        // A user drag to 61000 ms seeks the player; 61 s formats as 1:01.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 61000, true);
        idle();
        assertEquals(61000, bar.getProgress());
        assertEquals("1:01", current.getText().toString());
        // The foreground notification's content intent must open this screen again.
        Intent back = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio352722.class.getName(), back.getComponent().getClassName());

        a.findViewById(R.id.pause).performClick();
        deliverToService();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        a.findViewById(R.id.play).performClick();
        deliverToService();
        assertTrue(service.isPlaying());
        a.findViewById(R.id.next).performClick();
        deliverToService();
        assertEquals("Tone E", title.getText().toString());
        a.findViewById(R.id.prev).performClick();
        deliverToService();
        assertEquals("Tone C", title.getText().toString());
        // Stop comes from the options menu; afterwards the position reads 0:00 and the play button
        // is back.
        shadowOf(a).clickMenuItem(R.id.stop);
        deliverToService();
        assertTrue(service.isStopped());
        assertEquals("0:00", current.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void modesAreKeptWhenTheScreenIsOpenedAgain() {
        Audio352722 a = open().get();
        a.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Repeat is set to single through the menu, so the indicator tap that follows moves it on
        // to all.
        shadowOf(a).clickMenuItem(R.id.repeat_mode_single);
        a.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(a.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        shadowOf(a).clickMenuItem(R.id.goto_current_track);
        assertEquals(a.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        // The second open binds a new service, yet a repeat tap goes from all to off and a shuffle
        // tap from on to off, so both modes were kept.
        Audio352722 again = open().get();
        again.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(again.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        again.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(again.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheTagsAfterTheProgressDialog() throws IOException {
        // Tags are registered on Tone C's data source before the screen opens; no album is given,
        // so its field must hide.
        DataSource tags = tone("tone_c.wav");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Artist");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Audio352722 a = open().get();
        contextMenu(a, 1, R.string.audio_context_menu_track_info);
        // The fetch is still queued, so only the progress dialog is up.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        finishBackground();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tone C", text(info, R.id.title_text));
        assertEquals("Ann Artist", text(info, R.id.artist_text));
        assertEquals(null, text(info, R.id.album_text));
        assertEquals("2001", text(info, R.id.year_text));
        assertEquals("A short tone in C", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfUnreadableTagsShowsTheItemsOwnTitleAndDescription() throws IOException {
        // Reading Tone E's tags throws, so the dialog must fall back to the row's own title and
        // description and hide the artist.
        ShadowMediaMetadataRetriever.addException(tone("tone_e.wav"),
                new IllegalArgumentException("not an audio file"));
        Audio352722 a = open().get();
        contextMenu(a, 2, R.string.audio_context_menu_track_info);
        finishBackground();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tone E", text(info, R.id.title_text));
        assertEquals(null, text(info, R.id.artist_text));
        assertEquals("A short tone in E", text(info, R.id.description_text));
    }

    @Test
    public void setsARingtoneThroughThePermissionFlows() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // WRITE_SETTINGS starts denied, so the screen first explains and sends the user to system
        // settings.
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio352722 a = open().get();
        contextMenu(a, 0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button of the explanation dialog starts the system settings screen for a
        // result.
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Allowed before the result comes back, so the screen finds the grant and moves on to the
        // storage permission.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(a).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer permission requests itself, so the grant is passed to the
        // screen by hand.
        a.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(app).getNextStartedService();
        // Skips other started services such as AudioService; if no SetRingtoneService intent was
        // started, set becomes null and the loop throws a NullPointerException.
        while (!SetRingtoneService.class.getName().equals(set.getComponent().getClassName())) {
            set = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildIntentService(SetRingtoneService.class, set).create().handleIntent();
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone URI must lead to a media row titled Tone A, the track of row 0.
        try (Cursor row = app.getContentResolver().query(ringtone, new String[] {MediaStore.MediaColumns.TITLE},
                null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Tone A", row.getString(0));
        }
    }

    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void sharesATrackFromTheContextMenuAndTheOptionsMenu() {
        Audio352722 a = open().get();
        contextMenu(a, 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone C", share.getStringExtra(Intent.EXTRA_TEXT));
        // With nothing playing, the options menu share names Tone A.
        shadowOf(a).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone A", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsTheInfoDialog() {
        ActivityController<Audio352722> screen = open();
        contextMenu(screen.get(), 0, R.string.audio_context_menu_track_info);
        finishBackground();
        // Recreate destroys the screen and creates a new one, as a rotation does; the info dialog
        // must still show row 0's data.
        screen.recreate();
        idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("A short tone in A", text(info, R.id.description_text));
    }
}
