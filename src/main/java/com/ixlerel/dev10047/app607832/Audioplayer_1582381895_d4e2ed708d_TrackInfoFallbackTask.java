package com.ixlerel.dev10047.app607832;

final class Audioplayer_1582381895_d4e2ed708d_TrackInfoFallbackTask implements Runnable {
	final /*synthetic*/ Audioplayer_1582381895_d4e2ed708d this$0;
	final /*synthetic*/ AudioItem val$audioItem;

	Audioplayer_1582381895_d4e2ed708d_TrackInfoFallbackTask(Audioplayer_1582381895_d4e2ed708d audioplayer_1582381895_d4e2ed708d, AudioItem audioItem) {
		this.this$0 = audioplayer_1582381895_d4e2ed708d;
		this.val$audioItem = audioItem;
	}

	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		// Unlike the loaded-info path, the dialog is prepared here before the fields are set.
		// Artist, album, year and Shoutcast are always blank.
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
