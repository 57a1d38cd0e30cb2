/*
 * Static helpers that look up attributes in a context's theme, or in a fresh theme built from one
 * style, returning resource ids or colours with a fallback when the attribute is absent.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads theme attributes: the toolbar's style and its text colours.
 */
final class ThemeAttributes {

    private ThemeAttributes() {
    }

    /**
     * The resource id an attribute refers to, or 0 when the theme does not set it.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId is the final resource rather than an
        // attribute reference.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Resources.Theme obtainTheme(Context context, int styleId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Passing force true makes the style's values replace any already in the theme.
        theme.applyStyle(styleId, true);
        return theme;
    }

    static int getPrimaryTextColor(Resources.Theme theme) {
        // The fallback -1 is 0xFFFFFFFF as ARGB, which is opaque white.
        return readColor(theme, android.R.attr.textColorPrimary, -1);
    }

    static int getSecondaryTextColor(Resources.Theme theme, int fallback) {
        return readColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    private static int readColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            // Recycling in finally returns the array even if getColor throws.
            a.recycle();
        }
    }

    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // The lookup's result is not checked, so an absent attribute yields the fresh TypedValue's
        // data, 0.
        return value.data;
    }
}
