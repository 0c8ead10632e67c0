package com.ixlerel.dev10047.app607832;

final class Audioplayer_1582381895_d4e2ed708d_MetadataLookupListener implements StreamMetadataTask.TrackLookupListener {
	final /*synthetic*/ Audioplayer_1582381895_d4e2ed708d this$0;
	final /*synthetic*/ AudioItem val$audioItem;

	Audioplayer_1582381895_d4e2ed708d_MetadataLookupListener(Audioplayer_1582381895_d4e2ed708d audioplayer_1582381895_d4e2ed708d, AudioItem audioItem) {
		this.this$0 = audioplayer_1582381895_d4e2ed708d;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void onLookupSucceeded(ShoutcastMetadata loadResult) {
		this.this$0.showTrackInfo(this.val$audioItem, loadResult);
	}

	@Override
	public final void onLookupFailed(String str, int i) {
		// Only error codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
		if (i == -3 || i == -1) {
			this.this$0.lastBadHtml = str;
		}
	}
}
