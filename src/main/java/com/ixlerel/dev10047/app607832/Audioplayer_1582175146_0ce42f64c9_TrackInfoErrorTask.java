/*
 * Posted through the player's handler when no row is pending, so it runs after dialog 3 has been
 * shown.
 */
package com.ixlerel.dev10047.app607832;

import android.widget.Toast;

/**
 * Reports that the track info could not be loaded
 */
final class Audioplayer_1582175146_0ce42f64c9_TrackInfoErrorTask implements Runnable {

    final Audioplayer_1582175146_0ce42f64c9 player;

    Audioplayer_1582175146_0ce42f64c9_TrackInfoErrorTask(Audioplayer_1582175146_0ce42f64c9 player) {
        this.player = player;
    }

    /**
     * Dismisses dialog 3 and shows a long toast. Track fields and infoReady are left as they were.
     */
    @Override
    public final void run() {
        // Discarding dialog 3 makes the next lookup create it anew.
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
