/*
 * Static lookups only; the context argument is accepted but never read.
 */
package com.ixlerel.dev10047.app607832;

import android.content.Context;

/** Player settings of the screens. */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** STREAM is the only player type there is. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
