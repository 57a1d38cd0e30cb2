package com.quavero.ringtoneherovoiceml.savagee;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: it loads no ad and hides the ad slot.
 */
final class AdHelper {

    private AdHelper() {
    }

    /**
     * A null layout is skipped. Otherwise the ad slot is hidden, so it takes no space in the
     * screen.
     */
    static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    static void checkPendingAd() {
    }
}
