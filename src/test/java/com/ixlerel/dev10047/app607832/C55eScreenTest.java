package com.ixlerel.dev10047.app607832;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The c55e screen started from the launcher and used as a person would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class C55eScreenTest {
    Host host;
    ActivityController<Audioplayer_1582293779_c55ec19a3a> controller;
    Audioplayer_1582293779_c55ec19a3a screen;
    RecyclerView list;

    @Before
    public void launch() throws Exception {
        host = new Host();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<ResolveInfo> launchers = host.app.getPackageManager().queryIntentActivities(main, 0);
        assertTrue(launchers.stream().anyMatch(r -> r.activityInfo.name.equals(Audioplayer_1582293779_c55ec19a3a.class.getName())));
        controller = Robolectric.buildActivity(Audioplayer_1582293779_c55ec19a3a.class,
                main.setClass(host.app, Audioplayer_1582293779_c55ec19a3a.class)).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
        run(() -> list.getChildCount() == 5);
    }

    @After
    public void close() {
        host.close();
    }

    void run(BooleanSupplier until) {
        assertTrue(host.run(until));
    }

    AudioService service() {
        return host.service(AudioService.class);
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Long-presses a row and picks the context menu entry with this title. */
    void contextMenu(int row, String title) {
        list.getChildAt(row).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) {
                items.performItemClick(items.getChildAt(i), i, i);
                return;
            }
        }
        fail("no context menu entry " + title);
    }

    String rowTitle(int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    void play(int row) {
        list.getChildAt(row).performClick();
        run(() -> service().isPlaying() && text(R.id.track_title).equals(rowTitle(row)));
    }

    /** The texts of the dialog shown last, once it is the track-info dialog. */
    String trackInfo() {
        run(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().getOwnerActivity() == screen
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return String.join("\n", Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }

    @Test
    public void listShowsThePlaylistExpandedFromItsM3u() {
        assertEquals("Player One", screen.getTitle().toString());
        assertEquals("Tone A", rowTitle(0));
        assertEquals("Tone C", rowTitle(2));
        assertEquals("Live radio", rowTitle(4));
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void tapPlaysTheTrack() {
        play(1);
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.row_state).getVisibility());
        assertNotNull(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0));
    }

    @Test
    public void pauseNextPreviousStop() {
        play(0);
        screen.findViewById(R.id.pause).performClick();
        run(() -> service().isPaused() && shown(R.id.play));
        screen.findViewById(R.id.next).performClick();
        run(() -> service().isPlaying() && text(R.id.track_title).equals("Tone B"));
        screen.findViewById(R.id.prev).performClick();
        run(() -> service().isPlaying() && text(R.id.track_title).equals("Tone A"));
        menu(R.id.stop);
        run(() -> service().isStopped() && shown(R.id.play) && text(R.id.time_current).equals("0:00"));
    }

    @Test
    public void seekBarMovesThePlayback() {
        play(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals(Host.DURATION, bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        assertEquals("0:30", text(R.id.time_current));
        // The service reports the position every second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        run(() -> service().getCurrentPosition() >= 30000 && text(R.id.time_current).startsWith("0:3"));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenu() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", toast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", toast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all tracks", toast());
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        assertEquals("SEQUENTIAL", screen.getSharedPreferences("com.ixlerel.dev10047.app607832.AudioActivity", 0).getString("PLAYLIST_MODE", ""));
        assertEquals("ONE_TRACK", screen.getSharedPreferences("com.ixlerel.dev10047.app607832.AudioActivity", 0).getString("REPEAT_MODE", ""));
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    /** The refresh action's progress in the action bar. */
    boolean refreshing() {
        return Host.find(screen.getWindow().getDecorView(), v -> v.getClass() == ProgressBar.class && v.isShown());
    }

    @Test
    @Config(qualifiers = "w411dp-h731dp")
    public void refreshExpandsThePlaylistAgain() {
        assertFalse(refreshing());
        menu(R.id.refresh);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refreshing());
        run(() -> !refreshing());
        assertEquals(5, list.getAdapter().getItemCount());
        run(() -> Audioplayer_1582293779_c55ec19a3a_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
    }

    @Test
    public void gotoCurrentTrackAndShare() {
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", toast());
        play(0);
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone A", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetReadsItsTags() {
        contextMenu(0, "Track info");
        String info = trackInfo();
        assertTrue(info, info.contains("tone_a") && info.contains("Tone Band") && info.contains("A one-second tone (A4)"));
    }

    @Test
    public void trackInfoOfALiveStreamReadsItsStatusPage() {
        contextMenu(4, "Track info");
        String info = trackInfo();
        assertTrue(info, info.contains("Night Song") && info.contains("Listeners: 12 (9 unique)") && info.contains("Bitrate: 128 kbps"));
    }

    void allowWriteSettings(int mode) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void setAsRingtoneNotificationAndAlarm() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(0, "Set as ringtone");
        // First the right to change system settings, in the system's settings screen.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(() -> true);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Then storage access, in the system's permission dialog.
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        shadowOf(host.app).grantPermissions(storage);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, storage,
                new int[]{PackageManager.PERMISSION_GRANTED});
        run(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null);
        contextMenu(1, "Set as notification sound");
        run(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);
        contextMenu(2, "Set as alarm sound");
        run(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);
        contextMenu(4, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound", toast());
    }

    void rotate() {
        Configuration landscape = new Configuration(host.app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        screen = controller.get();
    }

    @Test
    public void rotationAsTheStreamInfoArrivesLeavesNoItemToShow() throws Exception {
        contextMenu(4, "Track info");
        while (host.statusRequests == 0) {
            Thread.sleep(10);
        }
        // The answer is handed over on the main thread; the screen turns before it shows it.
        while (screen.trackInfoItem != null) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        rotate();
        run(() -> "Could not get the selected track".equals(toast()));
    }

    @Test
    public void rotationKeepsTheTrackInfoDialog() {
        contextMenu(4, "Track info");
        trackInfo();
        rotate();
        String info = trackInfo();
        assertTrue(info, info.contains("Night Song") && info.contains("Bitrate: 128 kbps"));
    }
}
