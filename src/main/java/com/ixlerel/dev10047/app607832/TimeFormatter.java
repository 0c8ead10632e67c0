/*
 * Formats milliseconds as minutes and zero-padded seconds, truncating: 125500 gives 2:05.
 */
package com.ixlerel.dev10047.app607832;

/** Playback time text, m:ss. */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
