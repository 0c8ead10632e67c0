/*
 * Callback of a file or asset tag task for one row of Audioplayer_1582379128_2afa7aaa1f. It closes
 * the wait dialog, writes the activity's trackInfo fields from the item and the tags, sets
 * showingTrackInfo and opens dialog 2.
 */
package com.ixlerel.dev10047.app607832;

final class Audioplayer_1582379128_2afa7aaa1f_TrackInfoLoadCallback implements TrackInfoCallback {
    final Audioplayer_1582379128_2afa7aaa1f activity;
    /**
     * The row chosen when the lookup started.
     */
    final AudioItem audioItem;

    Audioplayer_1582379128_2afa7aaa1f_TrackInfoLoadCallback(final Audioplayer_1582379128_2afa7aaa1f activity,
                                                            final AudioItem audioItem) {
        this.audioItem = audioItem;

        this.activity = activity;
    }

    /**
     * Title and description always come from the audio item. Artist, album and year come from the
     * lookup when it has a result.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is closed first, so it goes even when the tags are null.
        activity.removeDialog(3);

        activity.hideLoadingState();

        activity.trackInfoTitle = audioItem.title;

        if (trackInfo != null) {
            // Tag values are copied as they are, null or empty included.
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            // Cleared so values from an earlier item are not shown.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // Cleared because this path has no stream metadata.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;

        activity.updateTrackInfoViews();

        activity.showingTrackInfo = true;

        // Runs after the views are updated and before dialog 2 is shown.
        activity.resetTrackInfo();

        activity.showDialog(2);
    }
}
