/*
 * Static helpers that read the current configuration and display metrics.
 */
package com.ixlerel.dev10047.app607832;

import android.content.Context;

/**
 * Display measures for the grid layouts.
 */
public class DisplayUtils {

    /** A layout is wide from 600dp of screen width on. */
    public static boolean isWideLayout(Context context) {
        // E.g. 600dp is wide and 599dp is not.
        return context.getResources().getConfiguration().screenWidthDp >= 600;
    }

    /** The width the grid may fill, in px. */
    public static int getGridWidth(Context context) {
        // The whole display width, not the width of any view.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
