package com.ixlerel.dev10047.app607832;

final class Audioplayer_1582381895_d4e2ed708d_TrackInfoLoadCallback implements TrackInfoCallback {
	final /*synthetic*/ Audioplayer_1582381895_d4e2ed708d this$0;
	final /*synthetic*/ AudioItem val$audioItem;

	Audioplayer_1582381895_d4e2ed708d_TrackInfoLoadCallback(Audioplayer_1582381895_d4e2ed708d audioplayer_1582381895_d4e2ed708d, AudioItem audioItem) {
		this.this$0 = audioplayer_1582381895_d4e2ed708d;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields are filled. A null trackInfo leaves artist, album
		// and year blank, and the Shoutcast field is always cleared.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		// The dialog is prepared only after the fields and views are updated, just before dialog 2
		// is shown.
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
	}
}
