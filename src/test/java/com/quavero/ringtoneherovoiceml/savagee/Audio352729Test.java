package com.quavero.ringtoneherovoiceml.savagee;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Audio352729Test {

    private AudioService service;

    /** Home screen, then a tap on this screen's row: the screen the launcher starts. */
    private Audio352729 open() {
        // Binding reaches the real service, as on a device.
        service = Robolectric.setupService(AudioService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(null));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quavero.ringtoneherovoiceml.savagee");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        ListView list = (ListView) home.findViewById(R.id.home_list);
        int row = java.util.Arrays.asList(home.getResources().getStringArray(R.array.home_screen_classes))
                .indexOf(Audio352729.class.getName());
        list.performItemClick(list.getChildAt(row), row, row);
        Intent started = shadowOf(home).getNextStartedActivity();
        Audio352729 screen = Robolectric.buildActivity(Audio352729.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    private static RecyclerView list(Audio352729 screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    @Test
    public void opensWithItsTitleAndTracks() {
        Audio352729 screen = open();
        assertEquals("Classic Tones", screen.getTitle().toString());
        RecyclerView recycler = list(screen);
        assertEquals(3, recycler.getChildCount());
        assertEquals("Tone C", ((TextView) recycler.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
    }
}
