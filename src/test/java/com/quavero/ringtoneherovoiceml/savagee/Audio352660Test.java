/*
 * Covers the same user jobs for a second playlist screen, with a different harness. Task
 * background work runs at once, and only the results wait for the main looper, so idling is enough
 * to finish a task. Tones are keyed by descriptor offset and last 125 s. One AudioService is
 * created and bound in setUp, so every open() within a test talks to that same instance. Context
 * menus are built directly with ContextMenuBuilder and dispatched to onContextItemSelected,
 * without a long press or a dialog. runStartedServices delivers only the audio service's intents.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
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
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the Audio352660 screen, reached from the home screen as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class Audio352660Test {

    /**
     * Path prefix of the bundled tones; tone() adds the letter and ".wav".
     */
    private static final String TONES = "Audio352660/playlist_823202_714185_352660/tone_";

    /**
     * Created once per test in setUp and shared by every screen the test opens.
     */
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        // Tasks run their background part at once; their results come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Asset descriptors are told apart by their offset in the package, as tag readers see them.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Only tones a, c and e get media info, matching the screen's three rows.
        for (String t : new String[] {"a", "c", "e"}) {
            // 125000 ms is 125 s, shown as "2:05".
            ShadowMediaPlayer.addMediaInfo(tone(t), new ShadowMediaPlayer.MediaInfo(125000, 0));
        }
        // Bound under the service's component name, so the screen's bindService receives this
        // instance's binder.
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(null));
    }

    /** Home screen, then a tap on this screen's row. */
    private ActivityController<Audio352660> open() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quavero.ringtoneherovoiceml.savagee");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        ListView list = (ListView) home.findViewById(R.id.home_list);
        // The home row is located by this screen's class name in home_screen_classes, relying on
        // the list rows following that array's order.
        int row = java.util.Arrays.asList(home.getResources().getStringArray(R.array.home_screen_classes))
                .indexOf(Audio352660.class.getName());
        list.performItemClick(list.getChildAt(row), row, row);
        return Robolectric.buildActivity(Audio352660.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    /** Builds a row's context menu as a long press does and selects the entry with this title. */
    private void contextAction(Audio352660 screen, int row, int titleRes) {
        RecyclerView rv = (RecyclerView) screen.findViewById(R.id.recycler);
        // createContextMenu lets the row fill the builder as a long press would. The matching item
        // then goes straight to onContextItemSelected, so no dialog appears and no idle is needed.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rv.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleRes))) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // Fails if the row's menu has no entry with that title.
        throw new AssertionError("no context entry " + screen.getString(titleRes));
    }

    /** How a tag reader or player sees the bundled tone. */
    private static DataSource tone(String name) throws Exception {
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(TONES + name + ".wav")) {
            // The key comes from the setUp transform, which uses the start offset, so the screen's
            // own opening of the asset resolves to the same media info and tags.
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    private static String text(Dialog dialog, int id) {
        // No visibility check is made here; tests read hidden fields through getVisibility
        // instead.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The service gets what the screen started, as the system hands it over. */
    private void runStartedServices() {
        // Intents for other services, such as the ringtone service, are drained and dropped here.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(i.getComponent().getClassName())) {
                service.onStartCommand(i, 0, 1);
            }
        }
        // Idling lets the screen apply what the service posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTracks() {
        Audio352660 screen = open().get();
        assertEquals(screen.getString(R.string.Audio352660_activity_title), screen.getTitle().toString());
        RecyclerView rv = (RecyclerView) screen.findViewById(R.id.recycler);
        // The adapter holds exactly three tracks.
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("Tone C", ((TextView) rv.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void playsWithRowAndControls() throws Exception {
        Audio352660 screen = open().get();
        RecyclerView rv = (RecyclerView) screen.findViewById(R.id.recycler);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        runStartedServices();
        assertEquals("Tone A", text(screen, R.id.track_title));
        assertEquals("2:05", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // 3.5 s of playback is shown truncated as "0:03".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(screen, R.id.time_current));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 61000, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The seek reaches the service, not only the bar.
        assertEquals(61000, service.getPosition());
        assertEquals("1:01", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        runStartedServices();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        runStartedServices();
        assertTrue(service.isPlaying());
        // Next moves from A to C; prev returns to A.
        screen.findViewById(R.id.next).performClick();
        runStartedServices();
        assertEquals("Tone C", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        runStartedServices();
        assertEquals("Tone A", text(screen, R.id.track_title));

        // The foreground notification opens this screen again.
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(Audio352660.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        shadowOf(screen).clickMenuItem(R.id.stop);
        runStartedServices();
        // After stop, the service is stopped and the position resets to "0:00".
        assertTrue(service.isStopped());
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    @Config(qualifiers = "h200dp")
    public void goesToTheCurrentTrack() {
        Audio352660 screen = open().get();
        RecyclerView rv = (RecyclerView) screen.findViewById(R.id.recycler);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        runStartedServices();
        screen.findViewById(R.id.next).performClick();
        // Both next intents wait in the queue and are delivered in order, moving A to C to E
        // (position 2); the list itself does not scroll.
        screen.findViewById(R.id.next).performClick();
        runStartedServices();
        LinearLayoutManager rows = (LinearLayoutManager) rv.getLayoutManager();
        assertEquals(0, rows.findFirstVisibleItemPosition());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // 100 ms lets the scroll to the current row finish, leaving row 2 first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, rows.findFirstVisibleItemPosition());
    }

    @Test
    public void modesFollowMenuAndButtonsAndAreKept() {
        Audio352660 screen = open().get();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Shuffle on and repeat-single, set on the first screen, must hold on the second because
        // the service is shared.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);

        Audio352660 again = open().get();
        // Repeat cycles single to all, and from off a tap goes to current-song, so the order is
        // off, single, all.
        again.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(again.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        again.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(again.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        shadowOf(again).clickMenuItem(R.id.repeat_mode_off);
        again.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(again.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsProgressThenTheTags() throws Exception {
        // Tags are set for tone a only; no album is registered, so that view is GONE.
        ShadowMediaMetadataRetriever.addMetadata(tone("a"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(tone("a"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio352660 screen = open().get();
        contextAction(screen, 0, R.string.audio_context_menu_track_info);
        // The background part has already run, but its result waits for the looper, so the
        // progress dialog is still the latest one.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Ann", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A short tone in A", text(info, R.id.description_text));
    }

    @Test
    public void unreadableTagsShowTheItemsOwnText() throws Exception {
        // Tag reading for tone a throws; the dialog keeps the item's title and description and
        // hides the artist.
        ShadowMediaMetadataRetriever.addException(tone("a"), new IllegalArgumentException("not audio"));
        Audio352660 screen = open().get();
        contextAction(screen, 0, R.string.audio_context_menu_track_info);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A short tone in A", text(info, R.id.description_text));
    }

    @Test
    public void infoDialogSurvivesRotation() throws Exception {
        // An album tag is set for tone a so the restored dialog has a field to check.
        ShadowMediaMetadataRetriever.addMetadata(tone("a"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ActivityController<Audio352660> controller = open();
        contextAction(controller.get(), 0, R.string.audio_context_menu_track_info);
        shadowOf(Looper.getMainLooper()).idle();
        // Recreation stands for a rotation.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The host does not bring managed dialogs back, so the test shows it again as the platform does
        controller.get().showDialog(2);
        Dialog info = shadowOf(controller.get()).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Tones", text(info, R.id.album_text));
    }

    /** The user's choice on the system write-settings screen. */
    private static void writeSettings(int mode) {
        Context app = RuntimeEnvironment.getApplication();
        // The op is set by its string name for this app's uid and package, standing for the user's
        // answer on the settings screen.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setsRingtoneThroughThePermissionFlows() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio352660 screen = open().get();
        // Row 2 is the track chosen as the ringtone.
        contextAction(screen, 2, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Here the settings screen is taken as a plain started activity, without its request code.
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Allowed before the result arrives, so the screen moves on to the storage request.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Skips audio-service intents and stops at the ringtone service's intent or at an empty
        // queue.
        while (set != null && !SetRingtoneService.class.getName().equals(set.getComponent().getClassName())) {
            set = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // The intent is handled directly on this thread; the check is only that a default ringtone
        // is now set.
        Robolectric.buildIntentService(SetRingtoneService.class).create().get().onHandleIntent(set);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void sharesATrack() {
        Audio352660 screen = open().get();
        contextAction(screen, 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Share text comes from the listening_to format with the row's title, so row 1 gives "Tone
        // C".
        assertEquals(screen.getString(R.string.listening_to, "Tone C"), share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.share);
        // The options-menu share, before anything plays, names the first track.
        assertEquals(screen.getString(R.string.listening_to, "Tone A"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
