package com.ixlerel.dev10047.app607832;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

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

/** The d4e2 screen started from the launcher and used as a person would: rows, buttons, menus. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class D4e2ScreenTest {
    private static final String P = "com.ixlerel.dev10047.app607832.";
    private static final String JSON = "Audioplayer_1582381895_d4e2ed708d_playlist.json";

    private Host host;
    private ActivityController<Audioplayer_1582381895_d4e2ed708d> controller;
    private Audioplayer_1582381895_d4e2ed708d screen;
    private RecyclerView list;

    @Before
    public void launch() throws Exception {
        host = new Host();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, Audioplayer_1582381895_d4e2ed708d.class.getName());
        controller = Robolectric.buildActivity(Audioplayer_1582381895_d4e2ed708d.class, launcher).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
        assertTrue(host.run(() -> list.getChildCount() > 0 && service().getPlaylist() != null));
    }

    @After
    public void close() {
        host.close();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and picks the context-menu entry with this title. */
    private void contextMenu(int row, String entry) {
        assertTrue(list.getChildAt(row).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(entry)) {
                shadowOf(items).performItemClick(i);
                host.run(() -> true);
                return;
            }
        }
        throw new AssertionError(entry + " not offered");
    }

    /** Waits for the track-info dialog and gives its visible texts. */
    private List<String> trackInfo() {
        assertTrue(host.run(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().getOwnerActivity() == screen));
        return Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Closes the track-info dialog with its button. */
    private void closeTrackInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(() -> true);
    }

    /** A list with a live stream and a missing asset, loaded through the screen's manager. */
    private void loadLiveList() throws Exception {
        String stream = "http://127.0.0.1:" + host.server.getAddress().getPort() + "/live";
        Playlist live = new Playlist.PlaylistBuilder("live", "Live").addTracks(new String[] {stream, "missing.ogg"},
                new String[] {"Live radio", "Lost tone"}, new String[] {"On air", "Gone"},
                new String[] {"stream", "asset"}).build();
        new Playlist.PlaylistStore(live).save(host.app, JSON);
        host.app.startService(new Intent(P + "Audioplayer_1582381895_d4e2ed708d.PlaylistManager.action.LOAD", null,
                host.app, Audioplayer_1582381895_d4e2ed708d_PlaylistManager.class)
                .putExtra(P + "PlaylistManager.extra.FILENAME", JSON));
        assertTrue(host.run(() -> Host.texts(screen).contains("Live radio")));
    }

    private void rotate() {
        Configuration landscape = new Configuration(host.app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        screen = controller.get();
    }

    private void canWriteSettings(boolean allowed) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private String prefs(String key) {
        return host.app.getSharedPreferences(P + "AudioActivity", 0).getString(key, null);
    }

    @Test
    public void opensShowingItsPlaylistAndControls() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        assertTrue(host.app.getPackageManager().queryIntentActivities(launcher, 0).stream()
                .anyMatch(r -> r.activityInfo.name.equals(Audioplayer_1582381895_d4e2ed708d.class.getName())));
        List<String> texts = Host.texts(screen);
        assertTrue(texts.toString(), texts.containsAll(List.of("Player Three", "Tone E", "Tone F", "Sample", "No track")));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(3, service().getPlaylist().size());
    }

    @Test
    public void tapPlaysTheTrackAndTheControlsFollow() {
        list.getChildAt(1).performClick();
        assertTrue(host.run(() -> service().isPlaying() && text(R.id.track_title).contains("Tone F")));
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(Host.DURATION, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.row_state).getVisibility());
        assertNotNull(shadowOf(service()).getLastForegroundNotification());
    }

    @Test
    public void playPauseNextPreviousSeekAndStop() {
        list.getChildAt(0).performClick();
        assertTrue(host.run(() -> service().isPlaying()));
        click(R.id.pause);
        assertTrue(host.run(() -> service().isPaused()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(host.run(() -> service().isPlaying()));
        click(R.id.next);
        assertTrue(host.run(() -> text(R.id.track_title).contains("Tone F")));
        click(R.id.prev);
        assertTrue(host.run(() -> text(R.id.track_title).contains("Tone E")));

        SeekBar bar = screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        assertEquals("0:30", text(R.id.time_current));
        assertTrue(host.run(() -> service().getCurrentPosition() >= 30000));

        shadowOf(screen).clickMenuItem(R.id.stop);
        assertTrue(host.run(() -> service().isStopped()));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatToastAndAreKept() {
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs("REPEAT_MODE"));
            assertEquals(modes[i], service().getRepeatMode().name());
        }
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);

        // The menu entries set the modes without a toast.
        int shown = ShadowToast.shownToastCount();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    @Test
    public void refreshGoToCurrentTrackAndShare() {
        // The d4e2 list holds no playlist entry, so its menu hides refresh; the item still expands it.
        Playlist before = service().getPlaylist();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(host.run(() -> service().getPlaylist() != before && host.app.getFileStreamPath(JSON).exists()));
        assertEquals(3, list.getAdapter().getItemCount());

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        list.getChildAt(0).performClick();
        assertTrue(host.run(() -> service().isPlaying()));
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent send = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Tone E", send.getStringExtra(Intent.EXTRA_TEXT));
        contextMenu(2, "Share track");
        send = shadowOf(host.app).getNextStartedActivity();
        assertEquals("Listening to Sample https://media.example.com/audio/sample.ogg", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetTrack() {
        contextMenu(0, "Track info");
        List<String> texts = trackInfo();
        // The tags come from the media metadata; the description from the playlist.
        assertTrue(texts.toString(), texts.containsAll(List.of("Tone E", "Tone Band", "A one-second tone (E5)")));
    }

    @Test
    public void trackInfoOfALiveStreamAndItsErrorPaths() throws Exception {
        loadLiveList();
        contextMenu(0, "Track info");
        List<String> texts = trackInfo();
        assertTrue(texts.toString(), texts.contains("Live radio\n\nNight Song"));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Online\nListeners: 12 (9 unique)")));
        closeTrackInfo();

        // A status page without a status line: the title alone.
        host.statusLine = "offline";
        contextMenu(0, "Track info");
        texts = trackInfo();
        assertEquals(2, host.statusRequests);
        assertTrue(texts.toString(), texts.contains("Live radio") && texts.stream().noneMatch(t -> t.startsWith("Online")));
        closeTrackInfo();

        // An asset that cannot be opened: the title and description alone.
        contextMenu(1, "Track info");
        texts = trackInfo();
        assertTrue(texts.toString(), texts.containsAll(List.of("Lost tone", "Gone")));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarm() {
        // Without storage the sound cannot be set.
        canWriteSettings(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(1, "Set as alarm sound");
        assertEquals("No storage available to set the alarm sound", ShadowToast.getTextOfLatestToast());

        // Ringtone: the screen asks for write-settings access first, then for the storage permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWriteSettings(false);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(0, "Set as ringtone");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(() -> true);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        canWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(host.run(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null));

        // With both granted, notification and alarm are set straight away.
        contextMenu(1, "Set as notification sound");
        contextMenu(1, "Set as alarm sound");
        assertTrue(host.run(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null
                && RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null));
    }

    @Test
    public void rotationKeepsTheTrackInfoDialog() {
        list.getChildAt(0).performClick();
        assertTrue(host.run(() -> service().isPlaying()));
        contextMenu(0, "Track info");
        trackInfo();
        rotate();
        List<String> texts = trackInfo();
        assertTrue(texts.toString(), texts.containsAll(List.of("Tone E", "Tone Band", "A one-second tone (E5)")));
        assertEquals("Tone E", text(R.id.track_title));
    }

    @Test
    public void rotationAsTheStreamInfoArrivesGivesTheErrorToast() throws Exception {
        loadLiveList();
        contextMenu(0, "Track info");
        while (host.statusRequests == 0) {
            Thread.sleep(10);
        }
        // The answer is handed over on the main thread; the screen turns before it shows it.
        while (screen.pendingTrackItem != null) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        rotate();
        assertTrue(host.run(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast())));
    }
}
