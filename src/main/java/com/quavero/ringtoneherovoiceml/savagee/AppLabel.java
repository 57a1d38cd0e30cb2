package com.quavero.ringtoneherovoiceml.savagee;

import android.content.Context;

/**
 * Looks up the app's label, the name shared text falls back to.
 */
final class AppLabel {

    private AppLabel() {
    }

    static int getResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * A resId of 0 means the label is not a resource, so it is loaded from the application info.
     */
    static String getText(Context context, int resId) {
        if (resId != 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
