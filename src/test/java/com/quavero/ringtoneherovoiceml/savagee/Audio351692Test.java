/*
 * Robolectric tests that drive the Audio351692 screen the way a user would: reaching it from the
 * home list, tapping rows, using context and options menus and player controls, and rotating. Two
 * @Before steps stand in for the system. The first creates the AudioService and returns it for any
 * bind. The second teaches the shadow media player and tag reader the bundled tones. The helpers
 * idle the main looper after each action so posted work, broadcasts and dialogs settle before
 * asserting. runStartedServices delivers started-service intents by hand, since Robolectric only
 * records them.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.SeekBar;
import com.android.internal.view.menu.MenuBuilder;
import java.time.Duration;
import java.util.Arrays;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio351692Test {

    /**
     * The tones' asset folder; it ends in '/' so file names can be appended directly.
     */
    private static final String FOLDER = "Audio351692/playlist_823202_714185_351692/";

    /**
     * One instance serves both the binding and runStartedServices, so the screen and the commands
     * see the same player.
     */
    private AudioService service;

    /** The system's part: the bound audio service is the app's own, as on a device. */
    @Before
    public void bindTheAudioService() {
        service = Robolectric.setupService(AudioService.class);
        // Any bindService for AudioService now gets this instance's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(null));
    }

    /**
     * The host's media player knows each tone (told apart by its offset in the package) as 5 s of
     * audio, and its tag reader knows the tags of tone_a.wav, as a device reading the files would.
     */
    @Before
    public void describeTheTones() throws Exception {
        // Runs AsyncTasks inline, so a background fetch finishes within the call that started it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Asset-backed sources become keys like "asset@" plus the start offset, the same form the
        // loop below builds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String a = null;
        // tone_a.wav comes last, so after the loop a holds its key for the tag lines.
        for (String file : new String[] {"tone_e.wav", "tone_c.wav", "tone_a.wav"}) {
            try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + file)) {
                a = "asset@" + afd.getStartOffset();
                // Duration 5000 ms with no preparation delay; TimeFormatter turns that into the
                // "0:05" checked later.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a), new ShadowMediaPlayer.MediaInfo(5000, 0));
            }
        }
        ShadowMediaMetadataRetriever.addMetadata(a, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Artist");
        ShadowMediaMetadataRetriever.addMetadata(a, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(a, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
    }

    /** Home screen, then a tap on this screen's row, as a user reaches it. */
    private ActivityController<Audio351692> open() {
        // Uses the package's launch intent, so the home screen starts as a launcher would start
        // it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quavero.ringtoneherovoiceml.savagee");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        ListView list = (ListView) home.findViewById(R.id.home_list);
        // The row to tap is the index of this screen's class name in the home array.
        int row = Arrays.asList(home.getResources().getStringArray(R.array.home_screen_classes))
                .indexOf(Audio351692.class.getName());
        list.performItemClick(null, row, row);
        Intent started = shadowOf(home).getNextStartedActivity();
        ActivityController<Audio351692> c = Robolectric.buildActivity(Audio351692.class, started).setup();
        // Lets the service connection and other posted work finish before the test uses the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static View row(Audio351692 a, int i) {
        RecyclerView r = (RecyclerView) a.findViewById(R.id.recycler);
        r.measure(0, 0);
        // Measures and lays out at 480x800 so rows exist; findViewHolderForAdapterPosition finds
        // only laid-out rows.
        r.layout(0, 0, 480, 800);
        return r.findViewHolderForAdapterPosition(i).itemView;
    }

    /** Long press on a row and pick the entry with this title from its context menu. */
    private static void contextMenu(Audio351692 a, int row, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        // Goes through the row's context-menu listener, so the entries come from the screen's
        // listener for that position.
        row(a, row).createContextMenu(menu);
        for (int k = 0; k < menu.size(); k++) {
            if (menu.getItem(k).getTitle().toString().equals(a.getString(title))) {
                a.onContextItemSelected(menu.getItem(k));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + a.getString(title));
    }

    /** The system's part: hands the services the screen started their intents. */
    private void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Drains the queue until getNextStartedService returns null, handling the intents in the
        // order they were started.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(AudioService.class.getName())) {
                // Flags 0 and startId 1 are passed straight to the shared service.
                service.onStartCommand(i, 0, 1);
            } else if (i.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                // A fresh SetRingtoneService per intent; handleIntent runs onHandleIntent
                // synchronously.
                Robolectric.buildIntentService(SetRingtoneService.class, i).create().handleIntent();
            }
            // Idling after each intent lets the service's broadcasts reach the screen before the
            // next one.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(Audio351692 a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Audio351692 a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void menu(Audio351692 a, int id) {
        shadowOf(a).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean checked(Audio351692 a, int id) {
        MenuBuilder m = new MenuBuilder(a);
        a.onCreateOptionsMenu(m);
        // Builds a fresh menu and runs both callbacks, so the checked states reflect the screen's
        // current settings.
        a.onPrepareOptionsMenu(m);
        return m.findItem(id).isChecked();
    }

    private static void layOutOneRowHigh(View list) {
        // Exactly 10 px high, so only one row fits and the first visible position names the row
        // scrolled to.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 10);
    }

    private static String shown(Dialog d, int id) {
        View v = d.findViewById(id);
        // Returns null for a hidden field, so assertNull below means the dialog hid that field.
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
    }

    @Test
    public void opensWithItsTracksUnderItsTitle() {
        Audio351692 a = open().get();
        assertEquals(a.getString(R.string.Audio351692_activity_title), a.getTitle().toString());
        // The playlist holds the three tones.
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone A", ((TextView) row(a, 0).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void trackInfoShowsTagsOrTheItemsOwnText() {
        Audio351692 a = open().get();
        contextMenu(a, 0, R.string.audio_context_menu_track_info);
        // A progress dialog appears first while the tags are fetched; the info dialog is the
        // latest one shown.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Tone A", shown(d, R.id.title_text));
        assertEquals("Ann Artist", shown(d, R.id.artist_text));
        assertEquals("Tones", shown(d, R.id.album_text));
        assertEquals("2019", shown(d, R.id.year_text));
        assertEquals("A short tone in A", shown(d, R.id.description_text));

        // A fresh screen: the host's Activity.showDialog prepares a dialog only when it creates it.
        a = open().get();
        contextMenu(a, 1, R.string.audio_context_menu_track_info);
        d = ShadowDialog.getLatestDialog();
        assertEquals("Tone C", shown(d, R.id.title_text));
        // Tone C has no registered tags, so the artist and year fields are hidden while the title
        // and description come from the item.
        assertNull(shown(d, R.id.artist_text));
        assertNull(shown(d, R.id.year_text));
        assertEquals("A short tone in C", shown(d, R.id.description_text));
    }

    @Test
    public void rotationKeepsTheInfoDialog() {
        ActivityController<Audio351692> c = open();
        contextMenu(c.get(), 0, R.string.audio_context_menu_track_info);
        // The "+land" qualifier changes the configuration, so recreate rebuilds the screen as a
        // rotation would.
        RuntimeEnvironment.setQualifiers("+land");
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Tone A", shown(d, R.id.title_text));
        assertEquals("Ann Artist", shown(d, R.id.artist_text));
    }

    @Test
    public void rotationWhileTheListLoadsStillFetchesTheInfo() {
        ActivityController<Audio351692> c = open();
        // the fetch is still running, and the playlist manager loading the list, when the screen turns
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextMenu(c.get(), 0, R.string.audio_context_menu_track_info);
        // Writes STATUS LOADING into that preferences file, which the rebuilt screen then reads.
        RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.quavero.ringtoneherovoiceml.savagee.Audio351692.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        // Back to inline execution, so any fetch started after recreate completes at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        c.recreate();
        // The host keeps no dialogs with the state; the progress dialog is restored as the platform does.
        c.get().showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ann Artist", shown(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }

    @Test
    public void playsWithTheRowAndTheControls() {
        Audio351692 a = open().get();
        row(a, 1).performClick();
        runStartedServices();
        assertEquals("Tone C", text(a, R.id.track_title));
        // 5000 ms of media formats as 0:05.
        assertEquals("0:05", text(a, R.id.time_total));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        // The foreground notification's tap intent opens this screen.
        PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
        assertEquals(Audio351692.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());

        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        // fromUser is true, so the screen treats it as a user seek to 2000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one second of playback from 2000 ms, progress past 2500 shows both that the seek
        // took hold and that time is advancing.
        assertTrue(bar.getProgress() > 2500);
        assertEquals(TimeFormatter.format(bar.getProgress()), text(a, R.id.time_current));

        // From Tone C, the second row, next goes to Tone E and prev comes back.
        click(a, R.id.next);
        runStartedServices();
        assertEquals("Tone E", text(a, R.id.track_title));
        click(a, R.id.prev);
        runStartedServices();
        assertEquals("Tone C", text(a, R.id.track_title));
        click(a, R.id.pause);
        runStartedServices();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        click(a, R.id.play);
        runStartedServices();
        assertTrue(service.isPlaying());
        assertEquals("Tone C", service.getCurrentItem().title);
        menu(a, R.id.stop);
        runStartedServices();
        assertTrue(service.isStopped());
        // Stopping resets the elapsed time to 0:00 and brings back the play button.
        assertEquals("0:00", text(a, R.id.time_current));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreKeptAndTheCurrentTrackFound() {
        Audio351692 a = open().get();
        menu(a, R.id.shuffle_mode_on);
        // The first tap on the repeat indicator announces repeating the current song, and the
        // second leaves repeat-all, as the reopened screen shows.
        click(a, R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(a, R.id.indicator_repeat);
        // A new screen has to read the modes back from what was kept.
        a = open().get();
        assertTrue(checked(a, R.id.shuffle_mode_on));
        assertTrue(checked(a, R.id.repeat_mode_all));
        // Tapping the shuffle indicator turns shuffle off.
        click(a, R.id.indicator_shuffle);
        menu(a, R.id.repeat_mode_single);
        a = open().get();
        assertTrue(checked(a, R.id.shuffle_mode_off));
        assertTrue(checked(a, R.id.repeat_mode_single));
        menu(a, R.id.repeat_mode_off);
        menu(a, R.id.shuffle_mode_on);
        a = open().get();
        assertTrue(checked(a, R.id.repeat_mode_off));
        menu(a, R.id.shuffle_mode_off);
        assertTrue(checked(a, R.id.shuffle_mode_off));

        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        // Plays the third row, so the current track lies below a one-row view.
        row(a, 2).performClick();
        runStartedServices();
        // a list one row high, scrolled to the top
        list.scrollToPosition(0);
        layOutOneRowHigh(list);
        assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        // After this menu item and a fresh layout, the current row, 2, is the first one visible.
        shadowOf(a).clickMenuItem(R.id.goto_current_track);
        layOutOneRowHigh(list);
        assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void sharesATrackFromItsRowAndFromTheMenu() {
        Audio351692 a = open().get();
        contextMenu(a, 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is "Listening to " followed by the track's title.
        assertEquals("Listening to Tone C", share.getStringExtra(Intent.EXTRA_TEXT));
        menu(a, R.id.share);
        // The options-menu share names Tone A, the first row, because nothing has played on this
        // new screen.
        assertEquals("Listening to Tone A", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsTheSoundsThroughThePermissionFlows() {
        // Mounted external storage makes the public sound folders usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings starts out denied, so the screen has to ask for it.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio351692 a = open().get();
        contextMenu(a, 0, R.string.audio_context_menu_ringtone);
        // the write-settings request, then the system screen, where the user allows it
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the system's write-settings screen is expected to start an activity for a
        // result.
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The op is now allowed, so returning from the settings screen lets the flow move on.
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        // then the storage permission
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Granting in the shadow app as well means later permission checks pass, not just this one
        // callback.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // The granted request leaves a started SetRingtoneService intent, which sets the default
        // ringtone.
        runStartedServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Both permissions are held now, so these picks reach the service with no dialogs to
        // answer.
        contextMenu(a, 1, R.string.audio_context_menu_notification_sound);
        contextMenu(a, 2, R.string.audio_context_menu_alarm_sound);
        runStartedServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
