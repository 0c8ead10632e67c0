/*
 * Callback of a tag task for one row of Audioplayer_1582381895_d4e2ed708d. It writes the title and
 * description from the item and the artist, album and year from the tags, then opens dialog 2.
 */
package com.ixlerel.dev10047.app607832;

final class Audioplayer_1582381895_d4e2ed708d_TrackInfoLoadCallback implements TrackInfoCallback {
	final Audioplayer_1582381895_d4e2ed708d player;
	final AudioItem item;

	Audioplayer_1582381895_d4e2ed708d_TrackInfoLoadCallback(Audioplayer_1582381895_d4e2ed708d player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields are filled. A null trackInfo leaves artist, album
		// and year blank, and the Shoutcast field is always cleared.
		player.removeDialog(3);
		player.clearTrackInfo();
		// The title comes from the item even when the tags carry one.
		player.trackInfoTitle = item.title;
		if (trackInfo != null) {
			// Tag values are copied as they are, null included.
			player.trackInfoArtist = trackInfo.artist;
			player.trackInfoAlbum = trackInfo.album;
			player.trackInfoYear = trackInfo.year;
		} else {
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.updateTrackInfoViews();
		player.showingTrackInfo = true;
		// The dialog is prepared only after the fields and views are updated, just before dialog 2
		// is shown.
		player.prepareTrackInfoDialog();
		player.showDialog(2);
	}
}
