/*
 * Ends a failed track lookup of Audioplayer_1582381895_d4e2ed708d: dialog 3 is discarded and a
 * long toast shown, with no track field touched.
 */
package com.ixlerel.dev10047.app607832;

import android.widget.Toast;

final class Audioplayer_1582381895_d4e2ed708d_TrackInfoErrorTask implements Runnable {
	final Audioplayer_1582381895_d4e2ed708d player;

	Audioplayer_1582381895_d4e2ed708d_TrackInfoErrorTask(Audioplayer_1582381895_d4e2ed708d player) {
		this.player = player;
	}

	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
