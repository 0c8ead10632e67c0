/*
 * Ties a StreamMetadataTask's outcome to one row of Audioplayer_1582381895_d4e2ed708d. Success
 * goes to showTrackInfo with that row, and a failure may store the page text.
 */
package com.ixlerel.dev10047.app607832;

final class Audioplayer_1582381895_d4e2ed708d_MetadataLookupListener implements StreamMetadataTask.TrackLookupListener {
	final Audioplayer_1582381895_d4e2ed708d player;
	final AudioItem item;

	Audioplayer_1582381895_d4e2ed708d_MetadataLookupListener(Audioplayer_1582381895_d4e2ed708d player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onLookupSucceeded(ShoutcastMetadata info) {
		// The metadata is passed on unchecked.
		player.showTrackInfo(item, info);
	}

	@Override
	public final void onLookupFailed(String html, int error) {
		// Only error codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
		if (error == -3 || error == -1) {
			player.lastBadHtml = html;
		}
	}
}
