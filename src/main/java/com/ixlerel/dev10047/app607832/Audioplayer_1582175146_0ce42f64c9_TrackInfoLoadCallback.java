/*
 * Handed to a file or asset tag task for one row. When the result arrives, it closes the wait
 * dialog, fills the player's fields and opens dialog 2.
 */
package com.ixlerel.dev10047.app607832;

/**
 * Fills the track info from the tags a FileMetadataTask or AssetMetadataTask has read.
 */
final class Audioplayer_1582175146_0ce42f64c9_TrackInfoLoadCallback implements TrackInfoCallback {

    final AudioItem item;

    final Audioplayer_1582175146_0ce42f64c9 player;

    Audioplayer_1582175146_0ce42f64c9_TrackInfoLoadCallback(Audioplayer_1582175146_0ce42f64c9 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        player.removeDialog(3);
        player.hideProgressDialog();

        // Stored so that a missing tag title falls back to the uri.
        player.trackUri = item.uri;
        // A null trackInfo clears title, artist and album to empty strings. The stream status
        // is always cleared, and duration always comes from the item.
        if (trackInfo != null) {
            // Tag values may be null or empty; updateTrackInfoViews then hides their rows or shows
            // the uri.
            player.trackTitle = trackInfo.title;
            player.trackArtist = trackInfo.artist;
            player.trackAlbum = trackInfo.album;
        } else {
            player.trackTitle = "";
            player.trackArtist = "";
            player.trackAlbum = "";
        }
        player.trackShoutcast = "";
        player.trackDuration = item.duration;
        player.updateTrackInfoViews();

        // infoReady is set only after every track field has been assigned.
        player.infoReady = true;
        player.prepareTrackInfoDialog();

        // Its onPrepareDialog refreshes the view, which matters the first time, when trackInfoView
        // did not yet exist.
        player.showDialog(2);
    }

}
