/*
 * Robolectric tests for the 0ce4 screen, built on ScreenTestBase, which launches it from the
 * launcher before each test. They check the shown texts and that the PlaylistManager's saved
 * status reaches SAVED with its JSON file in app storage. They also check that tapping a row makes
 * AudioService play from the list with id ending playlist_4, and what the track-info dialog shows
 * for an asset row, the live row and an asset the saved list names but cannot open. Work that ends
 * after the screen is up is awaited through run.
 */
package com.ixlerel.dev10047.app607832;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;

import org.junit.Test;

/** The 0ce4 screen started from the launcher: its list through its manager, a tap, track info. */
public class Player0ce4Test extends ScreenTestBase<Audioplayer_1582175146_0ce42f64c9> {

    @Override
    boolean loaded() {
        // Overrides the base class's five-row check: this screen counts as loaded once any row is
        // laid out.
        return list.getChildCount() > 0;
    }

    private PlaylistStatus status() {
        // Reads the status the manager stored for host.app; the save can finish after the screen
        // is up, so tests poll it through run.
        return Audioplayer_1582175146_0ce42f64c9_PlaylistManager.getSavedStatus(host.app);
    }

    @Test
    public void opensWithItsArraysExpandedAndSaved() {
        assertTrue(launchable());
        assertEquals("Player Four", screen.getTitle().toString());
        assertEquals(List.of("Tone G", "Tone C", "Tone D", "Live radio", "Player Four"), Host.texts(screen));
        run(() -> status() == PlaylistStatus.SAVED);
        assertTrue(host.app.getFileStreamPath("Audioplayer_1582175146_0ce42f64c9_playlist.json").exists());
    }

    @Test
    public void tapPlaysTheRowOfTheListTheServiceLoads() {
        // Row 2 is "Tone D" in the order the first test checks, so the service's current item must
        // be that row's track.
        list.getChildAt(2).performClick();
        run(() -> service().isPlaying());
        assertEquals("Audioplayer_1582175146_0ce42f64c9/playlist_4", service().getPlaylist().id);
        assertEquals("Tone D", service().getPlaylist().getCurrentItem().title);
    }

    @Test
    public void trackInfoOfAnAssetRowAndOfTheLiveRow() {
        contextMenu(0, "Track info");
        // The title is the asset's tag.
        assertTrue(trackInfo().containsAll(List.of("tone_a", "Tone Band")));
        closeTrackInfo();
        contextMenu(3, "Track info");
        String info = info();
        assertTrue(info, info.startsWith("Live radio\n\nNight Song\n"));
        assertTrue(info, info.contains("Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps"));
    }

    @Test
    public void nextStartLoadsTheSavedListWhoseMissingAssetShowsItsName() throws Exception {
        run(() -> status() == PlaylistStatus.SAVED);
        // A one-track list with the screen's own id whose only asset, "missing.ogg", cannot be
        // opened; it overwrites the file the manager saved.
        Playlist saved = new Playlist.PlaylistBuilder("Audioplayer_1582175146_0ce42f64c9/playlist_4", null).addTracks(
                new String[] {"missing.ogg"}, new String[] {"Lost tone"}, new String[] {""}, new String[] {"asset"}).build();
        new Playlist.PlaylistStore(saved).save(host.app, "Audioplayer_1582175146_0ce42f64c9_playlist.json");
        // A new screen makes the manager load the file written above; a successful load stores
        // FRESH in place of SAVED.
        controller.pause().stop().destroy();
        start(new Intent());
        assertEquals(PlaylistStatus.FRESH, status());
        contextMenu(0, "Track info");
        // For an asset that cannot be opened, the dialog falls back to the file name and shows
        // only that and its OK button.
        assertEquals(List.of("missing.ogg", "OK"), trackInfo());
    }

    @Test
    public void turningDuringTheLookupGivesTheErrorToast() {
        contextMenu(3, "Track info");
        // The live row's lookup is still running when the screen is recreated, and the test
        // expects the error toast instead of the dialog.
        rotate();
        run(() -> "Unable to get track info".equals(toast()));
    }
}
