/*
 * Callback that removes dialog 3, fills the player's track fields from the item and the received
 * info, and then shows dialog 2.
 */
package com.ixlerel.dev10047.app607832;

final class TrackInfoLoadCallback implements TrackInfoCallback {

  TrackInfoLoadCallback(final Audioplayer_1582293779_c55ec19a3a player, final AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo info) {
    player.removeDialog(3);
    player.clearTrackInfo();
    player.trackTitle = item.title;
    // A null info still opens the dialog, with artist, album and year set to empty strings rather
    // than null.
    if (info != null) {
      player.trackArtist = info.artist;
      player.trackAlbum = info.album;
      player.trackYear = info.year;
    } else {
      player.trackArtist = "";
      player.trackAlbum = "";
      player.trackYear = "";
    }
    player.trackShoutcast = "";
    player.trackDescription = item.description;
    player.updateTrackInfoViews();
    player.showingTrackInfo = true;
    // Unlike the fallback task, the dialog is prepared only after the fields are set and the views
    // are updated.
    player.prepareTrackInfoDialog();
    player.showDialog(2);
  }

  private final Audioplayer_1582293779_c55ec19a3a player;
  private final AudioItem item;
}
