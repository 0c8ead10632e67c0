/*
 * Created for one live-stream row of Audioplayer_1582379128_2afa7aaa1f and given to a
 * StreamMetadataTask, it hands the outcome back through the activity's package-private members.
 */
package com.ixlerel.dev10047.app607832;

import com.ixlerel.dev10047.app607832.StreamMetadataTask.TrackLookupListener;

/**
 * Forwards stream metadata to the activity and keeps some raw responses.
 */
final class Audioplayer_1582379128_2afa7aaa1f_MetadataLookupListener implements TrackLookupListener {
    final Audioplayer_1582379128_2afa7aaa1f activity;
    /**
     * Captured at creation, so the result stays tied to the row that was chosen.
     */
    final AudioItem audioItem;

    Audioplayer_1582379128_2afa7aaa1f_MetadataLookupListener(final Audioplayer_1582379128_2afa7aaa1f activity,
                                                             final AudioItem audioItem) {
        this.audioItem = audioItem;

        this.activity = activity;
    }

    @Override
    public final void onLookupSucceeded(final ShoutcastMetadata shoutcastTrackInfo) {
        // The metadata is passed on as received, null included.
        activity.showTrackInfo(audioItem, shoutcastTrackInfo);
    }

    @Override
    public final void onLookupFailed(final String html, final int error) {
        // Only these two codes store the response body. Other codes leave the previous lastBadHtml
        // in place.
        if (error == -3 || error == -1) {
            activity.lastBadHtml = html;
        }
    }
}
