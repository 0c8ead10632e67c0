/*
 * Runs on the failure path of Audioplayer_1582379128_2afa7aaa1f's track lookup and leaves every
 * track field and showingTrackInfo as they were.
 */
package com.ixlerel.dev10047.app607832;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a toast. Dialog 2 is not opened on this path.
 */
final class Audioplayer_1582379128_2afa7aaa1f_TrackInfoErrorTask implements Runnable {
    final Audioplayer_1582379128_2afa7aaa1f activity;

    Audioplayer_1582379128_2afa7aaa1f_TrackInfoErrorTask(
            final Audioplayer_1582379128_2afa7aaa1f activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The next showDialog(3) creates a new wait dialog.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
