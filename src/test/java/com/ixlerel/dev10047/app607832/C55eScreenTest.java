/*
 * Drives the c55e player screen through its rows, buttons, indicators, menus and context menus,
 * and checks three things after each step: what the screen shows, what the audio service reports,
 * and what ends up in preferences or files. Most steps finish later than the click that starts
 * them, so the tests wait on a condition with run instead of a fixed delay. Several tests close
 * the activity and start it again from the launcher intent, to check what a reopened screen reads
 * back. The @Before check runs ahead of every test.
 */
package com.ixlerel.dev10047.app607832;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** The c55e screen started from the launcher and used as a person would. */
public class C55eScreenTest extends ScreenTestBase<Audioplayer_1582293779_c55ec19a3a> {

    /**
     * Runs before each test, so no test's own steps run unless the screen is launchable.
     */
    @Before
    public void listedByTheLauncher() {
        assertTrue(launchable());
    }

    /**
     * getChildAt counts the list's laid-out children and returns null past them, so asking for a
     * row that is not laid out ends in a NullPointerException, not an empty title.
     */
    String rowTitle(int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    /**
     * Rows 0, 2 and 4 sample the start, the middle and the live entry at the end of the five-row
     * list. The track title reads "No track" until something plays.
     */
    @Test
    public void listShowsThePlaylistExpandedFromItsM3u() {
        assertEquals("Player One", screen.getTitle().toString());
        assertEquals("Tone A", rowTitle(0));
        assertEquals("Tone C", rowTitle(2));
        assertEquals("Live radio", rowTitle(4));
        assertEquals("No track", text(R.id.track_title));
    }

    /**
     * A tap on row 1 must agree in four places: the play/pause buttons, the service's current
     * index, the row's state marker and a posted notification.
     */
    @Test
    public void tapPlaysTheTrack() {
        play(1, "Tone B");
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.row_state).getVisibility());
        // get(0) throws when nothing was posted, so a missing notification fails here, before
        // assertNotNull.
        assertNotNull(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0));
    }

    /**
     * Each wait requires both the service state and the screen to match, since the two are updated
     * after the click returns.
     */
    @Test
    public void pauseNextPreviousStop() {
        play(0, "Tone A");
        click(R.id.pause);
        run(() -> service().isPaused() && shown(R.id.play));
        blinksOnlyWhileShown();
        click(R.id.next);
        run(() -> service().isPlaying() && text(R.id.track_title).equals("Tone B"));
        click(R.id.prev);
        run(() -> service().isPlaying() && text(R.id.track_title).equals("Tone A"));
        menu(R.id.stop);
        // After stop the elapsed time is back at 0:00 and the play button shows again.
        run(() -> service().isStopped() && shown(R.id.play) && text(R.id.time_current).equals("0:00"));
    }

    /** The titles that next plays, four times from the current track. */
    List<String> nextTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            String now = text(R.id.track_title);
            click(R.id.next);
            run(() -> service().isPlaying() && !text(R.id.track_title).equals(now));
            titles.add(text(R.id.track_title));
        }
        return titles;
    }

    @Test
    public void seekBarMovesThePlayback() {
        play(0, "Tone A");
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals(Host.DURATION, bar.getMax());
        // Calls the seek bar's listener directly with fromUser true, as a drag to 30000 ms would.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        // The service's answer to the seek shows the position asked for, not the one the player left.
        shadowOf(Looper.getMainLooper()).idle();
        // 30000 ms is formatted as 0:30.
        assertEquals("0:30", text(R.id.time_current));
        // The service reports the position every second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Once one second of looper time has passed, the position must be at or past 30000 ms.
        // startsWith accepts 0:30 as well as 0:31.
        run(() -> service().getCurrentPosition() >= 30000 && text(R.id.time_current).startsWith("0:3"));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenu() {
        play(0, "Tone A");
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        // Each press of the repeat indicator moves one mode on and shows a toast: first the
        // current track, then all tracks.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", toast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", toast());
        // The menu entries then override both modes. The preferences hold SEQUENTIAL and
        // ONE_TRACK, and the indicator shows the repeat-one icon.
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        // The drawable is checked by the resource it was created from, which confirms the icon
        // that is actually shown.
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        // Shuffle off: next follows the list again.
        assertEquals(List.of("Tone B", "Tone C", "Tone D", "Live radio"), nextTitles());
    }

    @Test
    public void aListReopenedInShuffleModePlaysShuffled() {
        click(R.id.indicator_shuffle);
        // A shuffled order follows the list by chance once in 24: the screen is opened anew up to four times.
        List<String> inListOrder = List.of("Tone B", "Tone C", "Tone D", "Live radio");
        List<String> played = inListOrder;
        // played starts equal to the list order, so the screen is reopened at least once. Four
        // reopenings that all follow the list happen with a chance of (1/24)^4, that is one in
        // 331776.
        for (int i = 0; i < 4 && played.equals(inListOrder); i++) {
            // The old activity is paused, stopped and destroyed before the next one starts from
            // the launcher intent.
            controller.pause().stop().destroy();
            start(new Intent(LAUNCHER));
            play(0, "Tone A");
            played = nextTitles();
        }
        assertNotEquals(inListOrder, played);
    }

    @Test
    public void aSavedListThatDoesNotParseIsExpandedAgain() throws Exception {
        // The screen is closed before the file is written, so the next start reads it.
        controller.pause().stop().destroy();
        // The file holds a current timestamp and one item that has only a type. Row 2 still reads
        // Tone C after the restart, so the list was built again instead of taken from this file.
        Files.write(host.app.getFileStreamPath("Audioplayer_1582293779_c55ec19a3a_playlist.json").toPath(),
                ("{\"timestamp\":" + System.currentTimeMillis() + ",\"items\":[{\"type\":\"mp3\"}]}").getBytes());
        start(new Intent(LAUNCHER));
        assertEquals("Tone C", rowTitle(2));
    }

    /**
     * Runs on a 411 by 731 dp screen configuration.
     */
    @Test
    @Config(qualifiers = "w411dp-h731dp")
    public void refreshExpandsThePlaylistAgain() {
        assertFalse(refreshing());
        menu(R.id.refresh);
        // One idle pass lets the refresh indicator appear. The test then waits for it to clear,
        // for the five rows, and for the manager to report the list as SAVED.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refreshing());
        run(() -> !refreshing());
        assertEquals(5, list.getAdapter().getItemCount());
        run(() -> Audioplayer_1582293779_c55ec19a3a_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
    }

    @Test
    public void gotoCurrentTrackAndShare() {
        // With nothing playing, going to the current track only shows a toast.
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", toast());
        play(0, "Tone A");
        menu(R.id.share);
        // The share intent is read from the activity's started activities. Its text is "Listening
        // to " followed by the title.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone A", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetReadsItsTags() {
        // The info must hold the asset's file-name title, the artist that Host registers for every
        // asset, and the track's description.
        contextMenu(0, "Track info");
        String info = info();
        assertTrue(info, info.contains("tone_a") && info.contains("Tone Band") && info.contains("A one-second tone (A4)"));
    }

    @Test
    public void trackInfoOfALiveStreamReadsItsStatusPage() {
        // Host's default status line supplies the song, the 12 listeners (9 unique) and the 128
        // kbps asserted here.
        contextMenu(4, "Track info");
        String info = info();
        assertTrue(info, info.contains("Night Song") && info.contains("Listeners: 12 (9 unique)") && info.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarm() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted and the right to change system settings starts out denied, so the
        // ringtone request goes through both grants in turn.
        allowWriteSettings(false);
        contextMenu(0, "Set as ringtone");
        // First the right to change system settings, in the system's settings screen.
        grantWriteSettings(Activity.RESULT_OK);
        // Then storage access, in the system's permission dialog.
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        // The permission is granted in the application before the result callback, so any later
        // check of it agrees with the result passed in.
        shadowOf(host.app).grantPermissions(storage);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, storage,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Each sound type is confirmed by its default URI becoming non-null.
        run(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null);
        contextMenu(1, "Set as notification sound");
        run(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);
        contextMenu(2, "Set as alarm sound");
        run(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);
        // Row 4 is the live entry, which is refused with a toast.
        contextMenu(4, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound", toast());
    }

    @Test
    public void rotationAsTheStreamInfoArrivesLeavesNoItemToShow() throws Exception {
        contextMenu(4, "Track info");
        // The answer is handed over on the main thread; the screen turns before it shows it.
        untilStatusHandedOver(() -> screen.trackInfoItem);
        // The rotation happens after the answer is queued on the main thread and before it is
        // shown. The reopened screen then reports the error toast.
        rotate();
        run(() -> "Could not get the selected track".equals(toast()));
    }

    @Test
    public void rotationKeepsTheTrackInfoDialog() {
        contextMenu(4, "Track info");
        // The dialog is opened before the rotation, so reading the info afterwards shows it was
        // recreated with its content.
        trackInfo();
        rotate();
        String info = info();
        assertTrue(info, info.contains("Night Song") && info.contains("Bitrate: 128 kbps"));
    }
}
