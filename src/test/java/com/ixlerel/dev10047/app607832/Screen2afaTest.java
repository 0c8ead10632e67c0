/*
 * Robolectric tests of the 2afa screen on top of ScreenTestBase, which launches it and waits for
 * its five rows before each test. They tap rows and the transport buttons, drag the seek bar,
 * cycle the shuffle and repeat indicators and menu items, refresh and share. They also open track
 * info for an asset row and the live row, set ringtone, notification and alarm sounds, and rotate
 * during a status lookup. Results are read from AudioService, toasts, the player's shared
 * preferences, notifications and started activities, with run polling wherever the screen or
 * service updates later.
 */
package com.ixlerel.dev10047.app607832;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.android.internal.view.menu.MenuBuilder;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** The 2afa screen started from the launcher and used as a person would. */
public class Screen2afaTest extends ScreenTestBase<Audioplayer_1582379128_2afa7aaa1f> {

    /** The options menu as the window builds and prepares it. */
    Menu optionsMenu() {
        // The menu is built directly, then created and prepared in the window's order, so check
        // marks set while preparing are visible.
        Menu menu = new MenuBuilder(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** The texts of the track-info dialog; closes it with its button. */
    @Override
    String info() {
        // Closing right after reading leaves no dialog open, so the next contextMenu long-press
        // finds its own.
        String info = super.info();
        closeTrackInfo();
        return info;
    }

    @Test
    public void launcherOpensTheScreenWithItsPlaylist() {
        assertTrue(launchable());
        assertEquals("Player Two", screen.getTitle().toString());
        // Before any play the screen shows "No track" and two "0:00" time labels under the five
        // rows.
        assertEquals(Arrays.asList("Tone E", "Tone F sharp", "Tone G", "Tone A", "Live radio", "No track", "0:00", "0:00", "Player Two"),
                Host.texts(screen));
        // The seek bar stays disabled until a track plays.
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void tapPlaysTheTrackAndAutoPlayTrackStartsOne() {
        play(1, "Tone F sharp");
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.row_state).getVisibility());
        // Playing posts exactly one notification.
        assertEquals(1, shadowOf((NotificationManager) host.app.getSystemService("notification")).getAllNotifications().size());
        menu(R.id.stop);
        run(() -> service().isStopped());
        // A new screen started with "AutoPlayTrack" 2 plays row 2, "Tone G", without a tap.
        controller.pause().stop().destroy();
        start(new Intent().putExtra("AutoPlayTrack", 2));
        run(() -> service().isPlaying() && text(R.id.track_title).equals("Tone G"));
    }

    @Test
    public void controlsPauseNextPreviousPlayStopAndSeek() {
        play(0, "Tone E");
        click(R.id.pause);
        run(() -> service().isPaused() && shown(R.id.play));
        // While paused, the current time blinks, and it stops blinking when the screen is stopped.
        blinksOnlyWhileShown();
        click(R.id.next);
        run(() -> service().isPlaying() && text(R.id.track_title).equals("Tone F sharp"));
        click(R.id.prev);
        run(() -> service().isPlaying() && text(R.id.track_title).equals("Tone E"));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals(Host.DURATION, bar.getMax());
        // Calls the listener as a user drag to 30000 ms would; the label shows 0:30 at once,
        // before the service moves.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        assertEquals("0:30", text(R.id.time_current));
        // One second of main-looper time lets the seek reach the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // startsWith("0:3") allows for playback having moved on past 0:30.
        run(() -> service().getCurrentPosition() >= 30000 && text(R.id.time_current).startsWith("0:3"));
        menu(R.id.stop);
        // Stop resets the time to 0:00 and shows play; play then starts over at row 0, "Tone E".
        run(() -> service().isStopped() && shown(R.id.play) && text(R.id.time_current).equals("0:00"));
        click(R.id.play);
        run(() -> service().isPlaying() && text(R.id.track_title).equals("Tone E"));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenu() {
        // The shuffle indicator toggles on and off; the repeat indicator cycles one track, all
        // tracks, off, as the toasts trace.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", toast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", toast());
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", toast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", toast());
        // The menu choices reach both the preferences and the service, and come back checked in
        // the prepared menu.
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_all).isChecked());
        // The menu showed no toast of its own: the latest is still the indicator's "Repeat is
        // off".
        assertEquals("Repeat is off", toast());
    }

    @Test
    @Config(qualifiers = "w411dp-h731dp")
    public void refreshGotoCurrentTrackAndShare() {
        // The list came expanded from its M3U through the PlaylistManager, which saves it.
        run(() -> Audioplayer_1582379128_2afa7aaa1f_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        menu(R.id.refresh);
        // One idle lets the refresh's progress appear before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refreshing());
        run(() -> !refreshing());
        assertEquals(Arrays.asList("Tone E", "Tone F sharp", "Tone G", "Tone A", "Live radio"), Host.texts(list));
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", toast());
        // With nothing playing, share sends the generic text; after a play it names the track.
        menu(R.id.share);
        assertEquals("Listening to Audio Player", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        play(2, "Tone G");
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone G", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetReadsItsTags() {
        contextMenu(0, "Track info");
        String info = info();
        assertTrue(info, info.contains("tone_a") && info.contains("Tone Band") && info.contains("A one-second tone (E4)"));
    }

    @Test
    public void trackInfoOfALiveStreamReadsItsStatusPageAndRemembersAFailure() {
        contextMenu(4, "Track info");
        String info = info();
        assertTrue(info, info.contains("Night Song") && info.contains("Listeners: 12 (9 unique)") && info.contains("Bitrate: 128 kbps"));
        // Makes the next status fetch fail; the dialog then falls back to the row's own title and
        // description.
        host.statusLine = "off the air";
        contextMenu(4, "Track info");
        info = info();
        assertTrue(info, info.contains("Live radio") && info.contains("Placeholder live stream") && !info.contains("Online"));
        // The failed address is not asked again.
        assertEquals(2, host.statusRequests);
        contextMenu(4, "Track info");
        assertFalse(info().contains("Online"));
        // Still 2 after a third lookup.
        assertEquals(2, host.statusRequests);
    }

    @Test
    public void setAsRingtoneNotificationAndAlarm() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Write-settings is denied at first, so setting a ringtone has to go through the
        // permission dialog.
        allowWriteSettings(false);
        contextMenu(0, "Set as ringtone");
        // Android first asks for the right to change system settings.
        grantWriteSettings(0);
        run(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null);
        contextMenu(1, "Set as notification sound");
        run(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);
        contextMenu(2, "Set as alarm sound");
        run(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);
        // A live row is refused with a toast instead of being set.
        contextMenu(4, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound", toast());
    }

    @Test
    public void rotationWhileTheTrackInfoIsFetchedKeepsTheDialogAndTheStatus() {
        play(1, "Tone F sharp");
        contextMenu(4, "Track info");
        // The screen is recreated while the live status is being fetched, and the new screen still
        // shows the dialog with that status.
        rotate();
        String info = info();
        assertTrue(info, info.contains("Night Song") && info.contains("Bitrate: 128 kbps"));
        // The new screen shows the track once its list is back from the PlaylistManager.
        run(() -> text(R.id.track_title).equals("Tone F sharp"));
    }
}
