/*
 * Posted through the player's handler when openFd fails for an asset row; it writes the player's
 * fields directly and opens dialog 2.
 */
package com.ixlerel.dev10047.app607832;

/**
 * Shows the track info from the item alone, when its asset cannot be opened.
 */
final class Audioplayer_1582175146_0ce42f64c9_TrackInfoFallbackTask implements Runnable {

    final AudioItem item;

    final Audioplayer_1582175146_0ce42f64c9 player;

    Audioplayer_1582175146_0ce42f64c9_TrackInfoFallbackTask(Audioplayer_1582175146_0ce42f64c9 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    /**
     * Runs the same steps as the track info callback with no info, except that
     * prepareTrackInfoDialog runs before the fields are reset and before infoReady is set.
     */
    @Override
    public final void run() {
        player.removeDialog(3);
        player.hideProgressDialog();

        player.prepareTrackInfoDialog();

        player.trackUri = item.uri;
        // A blank title lets updateTrackInfoViews show the uri instead.
        player.trackTitle = "";
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackShoutcast = "";
        player.trackDuration = item.duration;
        player.updateTrackInfoViews();

        player.infoReady = true;

        // onPrepareDialog now sees infoReady as true and refreshes dialog 2 from these fields.
        player.showDialog(2);
    }

}
