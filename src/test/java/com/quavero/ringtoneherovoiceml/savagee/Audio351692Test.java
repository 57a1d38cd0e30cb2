package com.quavero.ringtoneherovoiceml.savagee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

    private static final String FOLDER = "Audio351692/playlist_823202_714185_351692/";

    private AudioService service;

    /** The system's part: the bound audio service is the app's own, as on a device. */
    @Before
    public void bindTheAudioService() {
        service = Robolectric.setupService(AudioService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(null));
    }

    /** The host's tag reader knows the tags of tone_a.wav, as a device reading the file would. */
    @Before
    public void tagTheFirstTone() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        long offset;
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + "tone_a.wav")) {
            offset = afd.getStartOffset();
        }
        ShadowMediaMetadataRetriever.addMetadata("apk@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Artist");
        ShadowMediaMetadataRetriever.addMetadata("apk@" + offset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata("apk@" + offset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
    }

    /** Home screen, then a tap on this screen's row, as a user reaches it. */
    private ActivityController<Audio351692> open() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quavero.ringtoneherovoiceml.savagee");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        ListView list = (ListView) home.findViewById(R.id.home_list);
        int row = java.util.Arrays.asList(home.getResources().getStringArray(R.array.home_screen_classes))
                .indexOf(Audio351692.class.getName());
        list.performItemClick(null, row, row);
        Intent started = shadowOf(home).getNextStartedActivity();
        ActivityController<Audio351692> c = Robolectric.buildActivity(Audio351692.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static TextView rowTitle(Audio351692 a, int i) {
        RecyclerView r = (RecyclerView) a.findViewById(R.id.recycler);
        r.measure(0, 0);
        r.layout(0, 0, 480, 800);
        return (TextView) r.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title);
    }

    /** Long press on a row and pick the entry with this title from its context menu. */
    private static void contextMenu(Audio351692 a, int row, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        rowTitle(a, row);
        ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int k = 0; k < menu.size(); k++) {
            if (menu.getItem(k).getTitle().toString().equals(a.getString(title))) {
                a.onContextItemSelected(menu.getItem(k));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + a.getString(title));
    }

    private static String shown(Dialog d, int id) {
        View v = d.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
    }

    @Test
    public void opensWithItsTracksUnderItsTitle() {
        Audio351692 a = open().get();
        assertEquals(a.getString(R.string.Audio351692_activity_title), a.getTitle().toString());
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone A", rowTitle(a, 0).getText().toString());
    }

    @Test
    public void trackInfoShowsTagsOrTheItemsOwnText() {
        Audio351692 a = open().get();
        contextMenu(a, 0, R.string.audio_context_menu_track_info);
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
        assertNull(shown(d, R.id.artist_text));
        assertNull(shown(d, R.id.year_text));
        assertEquals("A short tone in C", shown(d, R.id.description_text));
    }

    @Test
    public void rotationKeepsTheInfoDialog() {
        ActivityController<Audio351692> c = open();
        contextMenu(c.get(), 0, R.string.audio_context_menu_track_info);
        RuntimeEnvironment.setQualifiers("+land");
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Tone A", shown(d, R.id.title_text));
        assertEquals("Ann Artist", shown(d, R.id.artist_text));
    }
}
