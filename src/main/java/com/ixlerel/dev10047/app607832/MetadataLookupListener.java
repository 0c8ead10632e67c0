package com.ixlerel.dev10047.app607832;

/**
 * Listens for {@link StreamMetadataTask} results,
 * showing the track info if the query succeeded,
 * or storing the returned HTML on certain errors.
 */
final class MetadataLookupListener implements StreamMetadataTask.TrackLookupListener {

  MetadataLookupListener(final Audioplayer_1582293779_c55ec19a3a player, final AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onLookupSucceeded(final ShoutcastMetadata info) {
    // Metadata lookup successful. Show it to the user.
    player.showTrackInfo(item, info);
  }

  @Override
  public final void onLookupFailed(String html, int error) {
    // Only error codes -3 and -1 keep the returned HTML. Any other failure leaves lastBadHtml
    // unchanged and shows nothing.
    if (error == -3 ||
        error == -1)
      player.lastBadHtml = html;
  }

  private final Audioplayer_1582293779_c55ec19a3a player;
  private final AudioItem item;
}
