/*
 * Runs for Audioplayer_1582379128_2afa7aaa1f, filling the track fields from the audio item alone
 * and opening dialog 2.
 */
package com.ixlerel.dev10047.app607832;

/**
 * Shows only the audio item's own title and description, with the other fields empty.
 */
final class Audioplayer_1582379128_2afa7aaa1f_TrackInfoFallbackTask implements Runnable {
    final Audioplayer_1582379128_2afa7aaa1f activity;
    final AudioItem audioItem;

    Audioplayer_1582379128_2afa7aaa1f_TrackInfoFallbackTask(final Audioplayer_1582379128_2afa7aaa1f activity,
                                                            final AudioItem audioItem) {
        this.audioItem = audioItem;

        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        activity.hideLoadingState();

        // Runs here before the fields are set, unlike the lookup callback, which calls it
        // afterwards.
        activity.resetTrackInfo();

        // Title and description come from the item; the four others are set to empty strings, so
        // values from an earlier item cannot remain.
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;

        activity.updateTrackInfoViews();

        // Set before showDialog(2), so anything that runs while the dialog is shown reads it as
        // true.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
