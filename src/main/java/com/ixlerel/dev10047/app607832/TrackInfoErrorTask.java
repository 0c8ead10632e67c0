/*
 * Runnable that removes the player's dialog 3, then shows a long toast saying track info could not
 * be fetched.
 */
package com.ixlerel.dev10047.app607832;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
  TrackInfoErrorTask(final Audioplayer_1582293779_c55ec19a3a player) {
    this.player = player;
  }

  @Override
  public final void run() {
    player.removeDialog(3);
    Toast.makeText(player, R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG).show();
  }

  private final Audioplayer_1582293779_c55ec19a3a player;
}
