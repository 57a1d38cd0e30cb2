package com.quavero.ringtoneherovoiceml.savagee;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the audio screens. It sets the screen's layout and title and answers whether the
 * screen has a parent to go Up to.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether one of the screen's parent classes can be started.
     */
    public static class ParentChecker {
        /**
         * True when some listed parent class loads and is an Activity. A null array, or no such
         * class, gives false. The style argument is not read.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            String[] names = activity.getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            for (String name : names) {
                // Null entries and this screen's own class are skipped, so a screen never counts
                // as its own parent.
                if (name == null || name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // Class.forName throws for a name not in this build. That entry is then passed
                    // over and the rest are still tried.
                    if (Activity.class.isAssignableFrom(Class.forName(name))) {
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                    // Not in this build
                }
            }
            return false;
        }
    }

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set here, right after the platform onCreate, so subclass onCreate code
        // that runs after super finds its views.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The Up arrow shows only when a parent class is reachable.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes this screen instead of starting the parent, so the screen below it comes back.
        finish();
        return true;
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The inflater and search flag are not read. The platform result for this menu is returned.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when ads may be loaded. There is no ad network, so nothing happens here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the toolbar's colours; -1 means none.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int controlColor) {
    }
}
