/*
 * Runs as a Robolectric JUnit test, and main runs that same test from the command line. The test
 * starts the activity named by the launch intent. If launch.tap is set, it taps the home row with
 * that title and starts the activity the tap requested. It then lays the window out at 480 by 800
 * pixels, prints every TextView's text indented by depth, and draws the window into a PNG.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as a launcher would, prints the texts on screen and writes
 * target/screenshot.png. Run it with the README's start command. With -Dlaunch.tap=TITLE it then taps
 * that row of the home screen and shows the screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    public static void main(String[] args) {
        // runClasses honours the @RunWith annotation, so Robolectric sets up the app just as in a
        // normal test run.
        Result r = JUnitCore.runClasses(Launch.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // Exit code 0 on success and 1 on any failure, so a script can tell them apart.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Intent i = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quavero.ringtoneherovoiceml.savagee");
        // The activity class is loaded from the class name the launch intent carries.
        Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(c, i).setup().get();
        String tap = System.getProperty("launch.tap");
        if (tap != null) {
            // Binding reaches the real service, as on a device
            Application app = RuntimeEnvironment.getApplication();
            // A bindService to AudioService gets the binder of a service Robolectric has already
            // set up, so the opened screen can use it.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                    Robolectric.setupService(AudioService.class).onBind(null));
            ListView list = (ListView) a.findViewById(R.id.home_list);
            // Clicks every row whose adapter item equals the property value; the comparison is
            // String.equals, so the property must match the row title exactly.
            for (int row = 0; row < list.getAdapter().getCount(); row++) {
                if (tap.equals(list.getAdapter().getItem(row))) {
                    list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
                }
            }
            // The activity the click asked for is built from that same intent, so it sees the same
            // extras.
            Intent next = shadowOf(a).getNextStartedActivity();
            a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            // Lets work posted during setup run before the window is measured.
            ShadowLooper.idleMainLooper();
        }
        View v = a.getWindow().getDecorView();
        // Exact measure specs force a 480 by 800 layout, the same size as the bitmap, so the whole
        // window fits in the image.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
        print(v, "");
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode on the class is what lets this draw real pixels into the
        // bitmap.
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect; the path is relative
            // to the working directory.
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("screenshot: target/screenshot.png");
    }

    /**
     * Depth-first walk: a TextView's text is printed with one more space of indent per level, and
     * a ViewGroup's children follow in child order.
     */
    static void print(View v, String ind) {
        if (v instanceof TextView) {
            System.out.println(ind + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                print(((ViewGroup) v).getChildAt(k), ind + " ");
            }
        }
    }
}
