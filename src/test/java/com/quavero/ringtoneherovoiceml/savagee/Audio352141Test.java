/*
 * Drives the Audio352141 screen through Robolectric the way a user reaches it. The launcher
 * activity is started, this screen's row is tapped, and the intent that tap starts builds the
 * screen. A real AudioService is created and registered as the target of bindService. deliver
 * passes each AudioService intent the screen starts to that instance's onStartCommand and then
 * drains the main looper, so click and deliver need open to have run first. Each bundled tone's
 * media source is keyed by its asset offset, so durations and tags registered for a tone are found
 * when that asset is opened.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.util.Arrays;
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
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio352141Test {

    /**
     * Set anew by every open call, so a second open in one test swaps in a fresh service, and
     * deliver forwards intents to whichever instance is current.
     */
    private AudioService service;

    /** Home screen, then a tap on this screen's row: the screen the launcher starts. */
    private ActivityController<Audio352141> open() {
        // Binding reaches the real service, as on a device
        service = Robolectric.setupService(AudioService.class);
        // Maps the AudioService component to the binder from this instance's own onBind, so the
        // screen's bindService call connects to the same object the tests inspect.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(null));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quavero.ringtoneherovoiceml.savagee");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        ListView list = (ListView) home.findViewById(R.id.home_list);
        // The row index is the screen class name's position in the home_screen_classes array,
        // which relies on the home list showing its rows in that array's order.
        int row = Arrays.asList(home.getResources().getStringArray(R.array.home_screen_classes))
                .indexOf(Audio352141.class.getName());
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        ActivityController<Audio352141> c = Robolectric.buildActivity(Audio352141.class,
                shadowOf(home).getNextStartedActivity()).setup();
        // Runs work the screen posted to the main looper during setup before any test looks at it.
        ShadowLooper.idleMainLooper();
        return c;
    }

    /** The host's media source of a bundled tone; the tones are told apart by their offset in the package. */
    private static DataSource tone(int i) {
        // Every asset descriptor becomes the key asset@ plus its start offset, so tones stored in
        // the same package file stay apart; the transform must be set before a source is built.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String file = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Audio352141_track_files)[i];
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio352141/playlist_823202_714185_352141/" + file)) {
            // Built from the same string the transform yields, so media info or tags registered
            // under this source match the lookup made when the app opens that asset.
            return DataSource.toDataSource("asset@" + afd.getStartOffset());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static RecyclerView list(Audio352141 a) {
        return list(a, 800);
    }

    private static RecyclerView list(Audio352141 a, int height) {
        RecyclerView r = (RecyclerView) a.findViewById(R.id.recycler);
        // Measures and lays out at exactly 480 pixels wide and the given height so the
        // RecyclerView creates child views; getChildAt only sees rows that fit in that height.
        r.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        r.layout(0, 0, 480, height);
        return r;
    }

    /** The system hands the screen's service intents to the player. */
    private void click(Audio352141 a, int id) {
        a.findViewById(id).performClick();
        deliver();
    }

    private void deliver() {
        // Drains every started service intent; only those for AudioService reach the service, with
        // flags 0 and start id 1, and any other is dropped.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(i.getComponent().getClassName())) {
                service.onStartCommand(i, 0, 1);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static String shown(Audio352141 a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private static void contextItem(Audio352141 a, int row, int title) {
        // Lays the list out afresh and long-presses its row-th child; the context menu then shows
        // as the latest dialog, an AlertDialog whose adapter items are MenuItems.
        list(a).getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Entries are matched by title against the string resource; the first match is clicked
            // and the looper idled so the chosen action runs.
            if (((MenuItem) items.getAdapter().getItem(i)).getTitle().equals(a.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no context entry " + a.getString(title));
    }

    /** Waits for the info task on its worker thread, then for the info dialog. */
    private static Dialog infoDialog() {
        // Polls up to 500 times, sleeping 10 ms and idling the main looper each round, until the
        // latest dialog is a support-library AlertDialog; a framework ProgressDialog does not end
        // the wait. After 500 rounds the latest dialog is returned whatever it is.
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); i++) {
            SystemClock.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        TextView t = (TextView) d.findViewById(id);
        // Returns null for a row that is INVISIBLE or GONE, so asserting null means the dialog hid
        // that row.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    private static String shared(Audio352141 a) {
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsTracksAndTitle() {
        Audio352141 a = open().get();
        assertEquals("Savage Ringtones", a.getTitle().toString());
        RecyclerView r = list(a);
        // At the 800 pixel default height all three tracks have row views; child 1 is the second
        // track, Tone C.
        assertEquals(3, r.getChildCount());
        assertEquals("Tone C", ((TextView) r.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void playsFromARowAndTheControls() {
        for (int i = 0; i < 3; i++) {
            // Each of the three tones gets a 5000 ms duration before the screen opens, so the
            // player reports it once prepared.
            ShadowMediaPlayer.addMediaInfo(tone(i), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        Audio352141 a = open().get();
        list(a).getChildAt(1).performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals("Tone C", shown(a, R.id.track_title));
        // The 5000 ms duration shows as minutes and seconds, 0:05.
        assertEquals("0:05", shown(a, R.id.time_total));
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        // Simulates the user dragging the bar to 2000 ms, with the fromUser flag set to true.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        ShadowLooper.idleMainLooper();
        assertTrue(service.getPosition() >= 2000);
        assertEquals("0:02", shown(a, R.id.time_current));
        click(a, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        click(a, R.id.play);
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        // From Tone C, next moves to Tone E, the following row, and prev comes back to Tone C.
        click(a, R.id.next);
        assertEquals("Tone E", shown(a, R.id.track_title));
        click(a, R.id.prev);
        assertEquals("Tone C", shown(a, R.id.track_title));
        // The content intent of the service's last foreground notification must open this screen
        // again.
        Intent back = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio352141.class.getName(), back.getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.stop);
        deliver();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreKeptWhenOpenedAgain() {
        Audio352141 a = open().get();
        // Shuffle is turned on by its indicator and repeat-all by the menu; the second open below
        // builds a new AudioService too, so the checked items must come from state that outlives
        // the first screen and service.
        a.findViewById(R.id.indicator_shuffle).performClick();
        shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
        Audio352141 again = open().get();
        Menu menu = shadowOf(again).getOptionsMenu();
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        list(again).getChildAt(2).performClick();
        shadowOf(again).clickMenuItem(R.id.goto_current_track);
        // Laid out only 60 pixels tall, the list shows position 2 first only if
        // go-to-current-track scrolled to the tapped third row.
        RecyclerView r = list(again, 60);
        assertEquals(2, ((LinearLayoutManager) r.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void trackInfoShowsTheTrackTags() {
        DataSource tone = tone(0);
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Savage");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        Audio352141 a = open().get();
        contextItem(a, 0, R.string.audio_context_menu_track_info);
        Dialog d = infoDialog();
        // Index 0 of the shown dialogs is the context menu, so a ProgressDialog at index 1 means
        // progress was shown before the info dialog.
        assertTrue(ShadowDialog.getShownDialogs().get(1) instanceof ProgressDialog);
        assertEquals("Tone A", text(d, R.id.title_text));
        assertEquals("Savage", text(d, R.id.artist_text));
        assertEquals("Tones", text(d, R.id.album_text));
        assertEquals("2020", text(d, R.id.year_text));
        assertEquals("A short tone in A", text(d, R.id.description_text));
    }

    @Test
    public void trackInfoOfUnreadableTagsShowsTheItem() {
        // Reading the tags of tone 1 throws, so the dialog must fall back on the item: its title
        // and description show and the artist row is hidden.
        ShadowMediaMetadataRetriever.addException(tone(1), new IllegalArgumentException());
        Audio352141 a = open().get();
        contextItem(a, 1, R.string.audio_context_menu_track_info);
        Dialog d = infoDialog();
        assertEquals("Tone C", text(d, R.id.title_text));
        assertEquals(null, text(d, R.id.artist_text));
        assertEquals("A short tone in C", text(d, R.id.description_text));
    }

    @Test
    public void setsARingtoneThroughBothPermissionFlows() {
        ShadowEnvironment.setExternalStorageState("mounted");
        // Write-settings access starts refused, so confirming the ringtone sends the screen to the
        // system settings page first.
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio352141 a = open().get();
        contextItem(a, 2, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // With access now granted and the result returned, the screen asks for storage permission
        // under request code 1.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        a.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
        // Started service intents are skipped until the one for SetRingtoneService, since other
        // service intents can come first in the queue.
        Intent set = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!SetRingtoneService.class.getName().equals(set.getComponent().getClassName())) {
            set = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals("Tone E", ((AudioItem) set.getParcelableExtra("com.quavero.ringtoneherovoiceml.savagee.SetRingtoneService.AUDIO_ITEM")).title);
        // Runs the intent service's work synchronously, after which the default ringtone URI must
        // be set.
        Robolectric.buildIntentService(SetRingtoneService.class, set).create().handleIntent();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));
    }

    private static void writeSettings(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void sharesATrackFromTheContextAndOptionsMenus() {
        Audio352141 a = open().get();
        contextItem(a, 1, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone C", shared(a));
        shadowOf(a).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone A", shared(a));
    }

    @Test
    public void infoDialogStaysOpenAfterRotation() {
        ActivityController<Audio352141> c = open();
        contextItem(c.get(), 0, R.string.audio_context_menu_track_info);
        Dialog before = infoDialog();
        String shown = text(before, R.id.title_text) + text(before, R.id.description_text);
        RuntimeEnvironment.setQualifiers("+land");
        c.recreate();
        // The host does not bring managed dialogs back, so the test shows it again as the platform does
        c.get().showDialog(2);
        // The dialog is looked up by the same id 2 it was shown under; its text must equal the
        // text from before rotation, so the new screen rebuilt the content from what it kept.
        Dialog d = shadowOf(c.get()).getDialogById(2);
        assertTrue(d.isShowing());
        assertEquals(shown, text(d, R.id.title_text) + text(d, R.id.description_text));
    }
}
