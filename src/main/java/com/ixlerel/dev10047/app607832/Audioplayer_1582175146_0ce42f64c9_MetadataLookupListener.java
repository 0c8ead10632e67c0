/*
 * Receives a StreamMetadataTask's outcome for one live-stream row and writes it back to the player
 * through package-private members. The row is fixed when the listener is made.
 */
package com.ixlerel.dev10047.app607832;

/**
 * Shows a live stream's status from its status page, or keeps the page text of a failed lookup.
 */
final class Audioplayer_1582175146_0ce42f64c9_MetadataLookupListener implements StreamMetadataTask.TrackLookupListener {

    final AudioItem item;

    final Audioplayer_1582175146_0ce42f64c9 player;

    Audioplayer_1582175146_0ce42f64c9_MetadataLookupListener(Audioplayer_1582175146_0ce42f64c9 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    /**
     * Forwards the result together with the item captured when the listener was made.
     */
    @Override
    public final void onLookupSucceeded(ShoutcastMetadata result) {
        // The result is passed on unchecked; a null or empty() result shows only the row's title.
        player.onMetadataResolved(item, result);
    }

    @Override
    public final void onLookupFailed(String html, int error) {
        // Only -3 and -1 store the page text. Any other value leaves lastBadHtml unchanged.
        switch (error) {
            case -3:
            case -1:
                player.lastBadHtml = html;
        }
    }

}
