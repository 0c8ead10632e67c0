/*
 * Runnable that shows dialog 2 using only the audio item's own title and description, with artist,
 * album, year and Shoutcast set to empty strings.
 */
package com.ixlerel.dev10047.app607832;

final class TrackInfoFallbackTask implements Runnable {
  TrackInfoFallbackTask(final Audioplayer_1582293779_c55ec19a3a player, final AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void run() {
    player.removeDialog(3);
    player.clearTrackInfo();
    player.prepareTrackInfoDialog();
    player.trackTitle = item.title;
    player.trackArtist = "";
    player.trackAlbum = "";
    player.trackYear = "";
    player.trackShoutcast = "";
    player.trackDescription = item.description;
    // This runs after every field is assigned, so it sees the new values before showingTrackInfo
    // is set and the dialog opens.
    player.updateTrackInfoViews();
    player.showingTrackInfo = true;
    player.showDialog(2);
  }

  private final AudioItem item;
  private final Audioplayer_1582293779_c55ec19a3a player;
}
