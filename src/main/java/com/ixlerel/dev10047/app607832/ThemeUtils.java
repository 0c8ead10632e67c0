/*
 * Resolves theme attributes to resource ids and colours. A caller resolves a theme resource, wraps
 * a context in it, then reads text colours from that themed context. Each colour read falls back
 * to a given value when the attribute is unset.
 */
package com.ixlerel.dev10047.app607832;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of the control bar, read from the toolbar theme and the screen's theme. */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The theme resource an attribute points to, or 0 when it is unset. */
    static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true flag follows attribute references to the final value, so resourceId names the
        // real resource and not an intermediate attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour: the active control colour. */
    static int getToolbarTextColor(Context themed) {
        // The fallback 0xff000000 is opaque black, used when the theme gives no primary text
        // colour.
        return getColor(themed, android.R.attr.textColorPrimary, 0xff000000);
    }

    /** The theme's secondary text colour, or the active colour when the theme has none. */
    static int getTintColor(Context themed, int activeColor) {
        return getColor(themed, android.R.attr.textColorSecondary, activeColor);
    }

    static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // A TypedArray comes from a shared pool and must be recycled; the finally block does so
        // even when getColor throws.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
