/*
 * Opens dialog 2 for a row of Audioplayer_1582381895_d4e2ed708d from the item alone, after
 * discarding dialog 3.
 */
package com.ixlerel.dev10047.app607832;

final class Audioplayer_1582381895_d4e2ed708d_TrackInfoFallbackTask implements Runnable {
	final Audioplayer_1582381895_d4e2ed708d player;
	final AudioItem item;

	Audioplayer_1582381895_d4e2ed708d_TrackInfoFallbackTask(Audioplayer_1582381895_d4e2ed708d player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	public final void run() {
		player.removeDialog(3);
		player.clearTrackInfo();
		// Unlike the loaded-info path, the dialog is prepared here before the fields are set.
		// Artist, album, year and Shoutcast are always blank.
		player.prepareTrackInfoDialog();
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		// Title and description come from the item, so the dialog still names the track.
		player.trackInfoDescription = item.description;
		player.updateTrackInfoViews();
		// Set before showDialog(2), so code run while the dialog is shown sees it as true.
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
