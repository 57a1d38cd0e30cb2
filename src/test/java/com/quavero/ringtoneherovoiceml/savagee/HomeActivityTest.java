/*
 * Checks that the package's launch intent opens HomeActivity, and that the set-up activity's home
 * list has one row for each entry of the home_screen_titles array.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void launcherShowsTheHomeList() {
        // Robolectric resolves the launcher activity from the app's manifest.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quavero.ringtoneherovoiceml.savagee");
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs the activity through create, start, resume and visible, so the list adapter
        // is filled before it is counted.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        ListView list = (ListView) home.findViewById(R.id.home_list);
        assertNotNull(list);
        assertEquals(home.getResources().getStringArray(R.array.home_screen_titles).length,
                list.getAdapter().getCount());
    }
}
