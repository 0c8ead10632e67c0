package com.ixlerel.dev10047.app607832;

import android.widget.Toast;

final class Audioplayer_1582381895_d4e2ed708d_TrackInfoErrorTask implements Runnable {
	final /*synthetic*/ Audioplayer_1582381895_d4e2ed708d this$0;

	Audioplayer_1582381895_d4e2ed708d_TrackInfoErrorTask(Audioplayer_1582381895_d4e2ed708d audioplayer_1582381895_d4e2ed708d) {
		this.this$0 = audioplayer_1582381895_d4e2ed708d;
	}

	public final void run() {
		this.this$0.removeDialog(3);
		// Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
