/*
 * Tests the Audio352226 screen under Robolectric without Robolectric's menu dialogs: context and
 * options menus are built by hand and their items passed straight to the screen's selection
 * callbacks. setUp runs AsyncTask work inline, registers a 1000 ms duration for each of the three
 * bundled tones keyed by asset offset, and binds one AudioService that stays for the whole test,
 * even across reopened screens. open reaches the screen through the launcher list. deliver passes
 * started service intents to AudioService or runs SetRingtoneService, then idles once. The tests
 * cover the list, modes kept between screens, toasts, track info, playback that rolls over to the
 * next tone, ringtone permissions, sharing and rotation.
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
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio352226Test {
    private static final String FOLDER = "Audio352226/playlist_823202_714185_352226/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created in setUp and kept for the whole test, so every opened screen binds to this same
     * player.
     */
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        // Background tasks run at once; their results still arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // An asset's file descriptor is known by its offset in the package, as a device knows the file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each of the three tones gets a 1000 ms duration, short enough for a test to play one to
        // its end.
        for (String tone : new String[]{"tone_a.wav", "tone_c.wav", "tone_e.wav"}) {
            ShadowMediaPlayer.addMediaInfo(asset(tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        player = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.onBind(null));
    }

    /** The launcher, then a tap on this screen's row. */
    private ActivityController<Audio352226> open() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        int row = Arrays.asList(app.getResources().getStringArray(R.array.home_screen_titles))
                .indexOf(app.getString(R.string.Audio352226_activity_title));
        ((ListView) home.findViewById(R.id.home_list)).performItemClick(null, row, row);
        ActivityController<Audio352226> screen =
                Robolectric.buildActivity(Audio352226.class, shadowOf(home).getNextStartedActivity()).setup();
        idle();
        return screen;
    }

    /** Hands the services the intents the screen started, as the system does, and lets them run. */
    private void deliver() {
        // Only AudioService and SetRingtoneService intents are acted on; any other is drained and
        // dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(AudioService.class.getName())) {
                player.onStartCommand(i, 0, 1);
            } else if (i.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class, i).create().handleIntent();
            }
        }
        // Idles once after the queue is empty, so intents started while idling wait for the next
        // deliver.
        idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a row and picks the context menu entry with the given title. */
    private static void contextItem(Audio352226 screen, int row, int title) {
        // The row fills a context menu built off screen, and the matching item goes straight to
        // onContextItemSelected, so no menu dialog is shown.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no entry " + screen.getString(title));
    }

    /** The options menu as the screen builds and prepares it. */
    private static Menu options(Audio352226 screen) {
        // onCreateOptionsMenu runs before onPrepareOptionsMenu, so checked items reflect the
        // screen's current modes.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void option(Audio352226 screen, int id) {
        // Each pick builds and prepares a fresh menu first.
        screen.onOptionsItemSelected(options(screen).findItem(id));
    }

    /** A text of the latest dialog, or null when its row is hidden. */
    private static String shown(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private DataSource asset(String name) throws Exception {
        try (AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + name)) {
            // The descriptor and offset pass through the transform set in setUp, so the key is
            // asset@ plus the offset.
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    @Test
    public void opensWithItsTitleAndTracks() {
        Audio352226 screen = open().get();
        assertEquals("Battle Cries", screen.getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Tone C", ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void modesAreSetFromMenuAndButtonsAndKept() {
        Audio352226 screen = open().get();
        // Shuffle is turned on from the menu and repeat first by its indicator, which shows the
        // repeating-current-song toast, then set to all from the menu.
        option(screen, R.id.shuffle_mode_on);
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        option(screen, R.id.repeat_mode_all);
        // A second screen, opened on the same player, shows both modes checked.
        Menu menu = options(open().get());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // Taps on the first screen's indicators turn shuffle and repeat off, which a third
        // screen's menu then shows.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        menu = options(open().get());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        // With nothing playing, go-to-current-track shows the no-current-track toast.
        option(screen, R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheTagsAfterTheProgressDialog() throws Exception {
        DataSource tone = asset("tone_a.wav");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kai");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio352226 screen = open().get();
        contextItem(screen, 0, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The background task ran inline but its result waits on the main looper, so the progress
        // dialog is still showing; the idle below lets the info dialog appear.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        idle();
        assertEquals("Tone A", shown(R.id.title_text));
        assertEquals("Kai", shown(R.id.artist_text));
        // No album tag was registered, so that row is hidden.
        assertNull(shown(R.id.album_text));
        assertEquals("1999", shown(R.id.year_text));
        assertEquals("A short tone in A", shown(R.id.description_text));
    }

    @Test
    public void unreadableTagsShowTheItemsOwnText() throws Exception {
        // Reading the tags of Tone C throws, so the dialog shows the item's own title and
        // description and hides the artist row.
        ShadowMediaMetadataRetriever.addException(asset("tone_c.wav"), new IllegalArgumentException());
        Audio352226 screen = open().get();
        contextItem(screen, 1, R.string.audio_context_menu_track_info);
        idle();
        assertEquals("Tone C", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertEquals("A short tone in C", shown(R.id.description_text));
    }

    @Test
    public void playsFromTheRowAndTheControls() {
        Audio352226 screen = open().get();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        deliver();
        assertEquals("Tone C", text(screen, R.id.track_title));
        // 1000 ms shows as 0:01, and the pause button is the visible one while playing.
        assertEquals("0:01", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Simulates the user dragging to 600 ms; both the player and the bar land on 600.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
        idle();
        assertEquals(600, player.getPosition());
        assertEquals(600, bar.getProgress());
        // Advancing 1000 ms runs past the 400 ms left in Tone C, so it completes and Tone E starts
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Tone C ended and Tone E plays; the bar follows it.
        assertEquals("Tone E", text(screen, R.id.track_title));
        assertTrue(bar.getProgress() > 0);
        screen.findViewById(R.id.pause).performClick();
        deliver();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        deliver();
        assertTrue(player.isPlaying());
        // From Tone E, prev returns to Tone C and next moves on to Tone E again.
        screen.findViewById(R.id.prev).performClick();
        deliver();
        assertEquals("Tone C", text(screen, R.id.track_title));
        screen.findViewById(R.id.next).performClick();
        deliver();
        assertEquals("Tone E", text(screen, R.id.track_title));
        option(screen, R.id.goto_current_track);
        // No toast was shown at any point in this test, so go-to-current-track with a track
        // playing stays silent.
        assertEquals(0, ShadowToast.shownToastCount());
        // The foreground notification's content intent opens this screen again.
        Intent back = shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio352226.class.getName(), back.getComponent().getClassName());
        option(screen, R.id.stop);
        deliver();
        // Stop resets the elapsed time to 0:00 and shows the play button.
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void setsARingtoneThroughThePermissionFlows() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        // Write settings start refused, so confirming sends the screen to the system settings page
        // first.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio352226 screen = open().get();
        contextItem(screen, 0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the positive button's handler, which starts the settings activity for a result.
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Allowing access and returning from settings makes the screen ask for storage permission.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Answers with the screen's own request code and permissions, all granted.
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // deliver runs SetRingtoneService, which must set the default ringtone.
        deliver();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void sharesATrackFromTheRowAndTheMenu() {
        Audio352226 screen = open().get();
        contextItem(screen, 2, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Sharing from row 2's context menu names Tone E.
        assertEquals("Listening to Tone E", sent.getStringExtra(Intent.EXTRA_TEXT));
        option(screen, R.id.share);
        // With nothing playing, the options menu share names Tone A, the first track.
        assertEquals("Listening to Tone A", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theInfoDialogSurvivesARotation() throws Exception {
        // Only Tone E gets a tag, an album, so after rotation that row shows the tags came back
        // along with the item's own text.
        ShadowMediaMetadataRetriever.addMetadata(asset("tone_e.wav"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Pack");
        ActivityController<Audio352226> screen = open();
        contextItem(screen.get(), 2, R.string.audio_context_menu_track_info);
        // Idles so the info task's result shows the dialog before the screen is recreated.
        idle();
        screen.recreate();
        // Robolectric's activity shadow keeps no managed dialogs; reopen dialog 2 as a device's
        // Activity.restoreManagedDialogs does after a rotation.
        screen.get().showDialog(2);
        // The reopened dialog still has Tone E's title and album.
        assertEquals("Tone E", shown(R.id.title_text));
        assertEquals("Pack", shown(R.id.album_text));
    }
}
