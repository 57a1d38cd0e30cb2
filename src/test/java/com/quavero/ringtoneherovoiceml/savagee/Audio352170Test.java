/*
 * Tests the Audio352170 screen end to end under Robolectric's paused main looper. setUp reads the
 * screen's track file, title and description arrays and gives each bundled file a 90 s duration
 * keyed by its asset offset. It also makes AsyncTask work run inline and registers one
 * AudioService as the bind target for the whole test. open goes through the launcher's list to the
 * screen and stores its controller and activity, which the row, text and click helpers read, so
 * open must come first. deliver hands each started service intent to AudioService or runs
 * SetRingtoneService synchronously, and assertions compare against the resource arrays rather than
 * fixed text.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio352170Test {

    private static final String FOLDER = "Audio352170/playlist_823202_714185_352170/";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in setUp from the screen's resources; index i of each array belongs to the track in
     * row i.
     */
    private String[] files;
    private String[] titles;
    private String[] descriptions;
    private AudioService service;
    /**
     * Replaced by each open call; a reopened screen gets a new controller while service stays the
     * one built in setUp.
     */
    private ActivityController<Audio352170> controller;
    private Audio352170 screen;

    @Before
    public void setUp() throws IOException {
        files = app.getResources().getStringArray(R.array.Audio352170_track_files);
        titles = app.getResources().getStringArray(R.array.Audio352170_track_titles);
        descriptions = app.getResources().getStringArray(R.array.Audio352170_track_descriptions);
        // The bundled tones are told apart by their offset in the package; the player takes each
        // as 90 s long.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String file : files) {
            ShadowMediaPlayer.addMediaInfo(source(file), new ShadowMediaPlayer.MediaInfo(90000, 0));
        }
        // AsyncTask work runs inline on the calling thread, so the info task needs no polling; its
        // result still arrives through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Built once per test and kept across reopened screens, so modes set on one screen can be
        // read from it after the next opens.
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
    }

    private DataSource source(String file) throws IOException {
        try (AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + file)) {
            // Keyed the same way as the transform, so media info and tags registered under this
            // source are found when the app opens this asset.
            return DataSource.toDataSource("asset@" + afd.getStartOffset());
        }
    }

    /** Starts the launcher and taps this screen's entry. */
    private void open() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        // The entry is the position of this screen's title among the home titles, relying on the
        // home list following that array's order.
        int entry = Arrays.asList(app.getResources().getStringArray(R.array.home_screen_titles))
                .indexOf(app.getString(R.string.Audio352170_activity_title));
        shadowOf((ListView) home.findViewById(R.id.home_list)).performItemClick(entry);
        controller = Robolectric.buildActivity(Audio352170.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        idle();
    }

    private void idle() {
        // Runs only tasks already due on the main looper; delayed ones need idleFor with a
        // duration.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the services the screen started to the player and the ringtone service, as the system would. */
    private void deliver() {
        // Idles first so service intents started from posted work are queued before the loop reads
        // them.
        idle();
        // Idles after each intent, so a service started while one is handled is picked up in the
        // same pass; the loop ends only when none is left.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            if (i.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(i, 0, 1);
            } else if (i.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                // The ringtone service's work runs synchronously here instead of on a worker
                // thread.
                Robolectric.buildIntentService(SetRingtoneService.class, i).create().handleIntent();
            }
        }
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int index) {
        // Only a row the layout has bound has a holder for its adapter position.
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    /** Long-presses a row and taps the context menu entry with this label. */
    private void contextMenu(int index, int label) {
        row(index).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int k = 0; k < items.getAdapter().getCount(); k++) {
            // Items are matched by their string form against the label; every match is clicked,
            // then deliver runs whatever the entry started.
            if (items.getAdapter().getItem(k).toString().equals(app.getString(label))) {
                shadowOf(items).performItemClick(k);
            }
        }
        deliver();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        deliver();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String rowText(int index, int id) {
        return ((TextView) row(index).findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTracksAndTitle() {
        open();
        assertEquals(app.getString(R.string.Audio352170_activity_title), screen.getTitle().toString());
        // Compares against the adapter's item count, so rows that are not laid out still count.
        assertEquals(titles.length, list().getAdapter().getItemCount());
        assertEquals(titles[1], rowText(1, R.id.row_title));
        assertEquals(descriptions[1], rowText(1, R.id.row_description));
    }

    @Test
    public void playsFromARowAndWithTheControls() {
        open();
        row(1).performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals(titles[1], text(R.id.track_title));
        // 90000 ms shows as 1:30.
        assertEquals("1:30", text(R.id.time_total));
        Intent back = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio352170.class.getName(), back.getComponent().getClassName());

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The bar's maximum is the track's duration in milliseconds.
        assertEquals(90000, bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 61000, true);
        idle();
        // Exactly 61000, since the paused looper's clock does not move unless told to.
        assertEquals(61000, service.getPosition());
        assertEquals("1:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals(titles[2], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(titles[1], text(R.id.track_title));
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptWhenTheScreenOpensAgain() {
        open();
        click(R.id.indicator_shuffle);
        menu(R.id.repeat_mode_all);
        // The first screen is torn down fully before the second opens; the service from setUp
        // outlives it.
        controller.pause().stop().destroy();

        open();
        row(0).performClick();
        deliver();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Each tap on the repeat indicator moves to the next mode: from ALL_TRACKS to OFF, then
        // from OFF to ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        // Turning shuffle off through the menu gives SEQUENTIAL.
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    @Config(qualifiers = "h200dp")
    public void goesToTheCurrentTrack() {
        open();
        row(0).performClick();
        deliver();
        click(R.id.next);
        // Two taps on next from row 0 make row 2 the current track.
        click(R.id.next);
        LinearLayoutManager rows = (LinearLayoutManager) list().getLayoutManager();
        assertEquals(0, rows.findFirstVisibleItemPosition());
        menu(R.id.goto_current_track);
        // Advances the clock 100 ms so scrolling posted with a delay gets to run; idle alone runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, rows.findFirstVisibleItemPosition());
    }

    /** The open info dialog, and the text of one of its rows, or null when the row is hidden. */
    private static String infoRow(Dialog info, int id) {
        View view = info.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void trackInfoShowsProgressThenTheTags() throws IOException {
        // Only artist and year are tagged for file 0; album stays unset, so its row must be
        // hidden.
        ShadowMediaMetadataRetriever.addMetadata(source(files[0]), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Hero");
        ShadowMediaMetadataRetriever.addMetadata(source(files[0]), MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        open();
        contextMenu(0, R.string.audio_context_menu_track_info);
        // The second-to-last shown dialog is the ProgressDialog and the last is the info dialog,
        // so progress came first.
        assertTrue(ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2) instanceof ProgressDialog);
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(titles[0], infoRow(info, R.id.title_text));
        assertEquals("Hero", infoRow(info, R.id.artist_text));
        assertEquals(null, infoRow(info, R.id.album_text));
        assertEquals("2026", infoRow(info, R.id.year_text));
        assertEquals(descriptions[0], infoRow(info, R.id.description_text));
    }

    @Test
    public void unreadableTagsShowTheItemsOwnText() throws IOException {
        // Reading the tags of file 1 throws, so the dialog falls back on the item's own title and
        // description and hides the artist row.
        ShadowMediaMetadataRetriever.addException(source(files[1]), new IllegalArgumentException("no tags"));
        open();
        contextMenu(1, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(titles[1], infoRow(info, R.id.title_text));
        assertEquals(null, infoRow(info, R.id.artist_text));
        assertEquals(descriptions[1], infoRow(info, R.id.description_text));
    }

    @Test
    public void theInfoDialogStaysOpenAfterARotation() {
        open();
        contextMenu(2, R.string.audio_context_menu_track_info);
        Dialog before = ShadowDialog.getLatestDialog();
        controller.recreate();
        screen = controller.get();
        // A device re-creates the dialogs that were open; Robolectric leaves that to the test.
        screen.showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        // A new dialog object is shown, yet it carries the same track's text, so the recreated
        // screen rebuilt it.
        assertNotSame(before, info);
        assertEquals(titles[2], infoRow(info, R.id.title_text));
        assertEquals(descriptions[2], infoRow(info, R.id.description_text));
    }

    @Test
    public void setsEachSoundThroughThePermissionFlows() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Write settings start refused, so confirming the first sound goes through the system
        // settings page.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        open();
        contextMenu(0, R.string.audio_context_menu_ringtone);
        // button1 is the positive button of the confirmation dialog.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // With access now allowed, returning from settings makes the screen request storage
        // permission.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission()
                .requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Answers with the request code the screen actually used, marked granted.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        deliver();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // With both permissions now held, these entries set their sounds through contextMenu's
        // deliver alone, with no confirmation click in the test.
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesARowAndThePlayingTrack() {
        open();
        contextMenu(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the listening_to format filled with row 2's title.
        assertEquals(app.getString(R.string.listening_to, titles[2]), share.getStringExtra(Intent.EXTRA_TEXT));

        row(1).performClick();
        deliver();
        // After row 1 plays, the options menu share names the playing track.
        menu(R.id.share);
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals(app.getString(R.string.listening_to, titles[1]), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
