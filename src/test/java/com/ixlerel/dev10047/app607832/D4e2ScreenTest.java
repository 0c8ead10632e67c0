/*
 * Drives the d4e2 player screen the way a person would, checking what it shows against the audio
 * service, the preferences and the files it saves. Beyond the shared steps, some tests also stage
 * their own data first: a playlist with a live stream on Host's local server, loaded through the
 * playlist manager service, or a finished download placed in the cache service, whose state must
 * survive a restart. The loaded override makes the screen count as ready only once both its rows
 * and the service's playlist exist.
 */
package com.ixlerel.dev10047.app607832;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The d4e2 screen started from the launcher and used as a person would: rows, buttons, menus. */
public class D4e2ScreenTest extends ScreenTestBase<Audioplayer_1582381895_d4e2ed708d> {
    /**
     * Package prefix used to build the manager's action and extra names.
     */
    private static final String P = "com.ixlerel.dev10047.app607832.";
    /**
     * File name under which the playlist store writes a list and from which the manager loads it.
     */
    private static final String JSON = "Audioplayer_1582381895_d4e2ed708d_playlist.json";
    /**
     * Address of the third track, "Sample". It is the key of its cache entry and appears in its
     * share text.
     */
    private static final String SAMPLE = "https://media.example.com/audio/sample.ogg";

    /**
     * Both conditions are needed: rows can be laid out before the service holds a playlist, and
     * the other way round.
     */
    @Override
    boolean loaded() {
        return list.getChildCount() > 0 && service().getPlaylist() != null;
    }

    /** A list with a live stream and a missing asset, loaded through the screen's manager. */
    private void loadLiveList() throws Exception {
        // The server was bound to port 0, so the real port is read back from its address.
        String stream = "http://127.0.0.1:" + host.server.getAddress().getPort() + "/live";
        // The builder takes parallel arrays of addresses, titles, descriptions and types. Index 0
        // is the stream on the local server; index 1 names an asset that cannot be opened.
        Playlist live = new Playlist.PlaylistBuilder("live", "Live").addTracks(new String[] {stream, "missing.ogg"},
                new String[] {"Live radio", "Lost tone"}, new String[] {"On air", "Gone"},
                new String[] {"stream", "asset"}).build();
        // The list is saved under JSON, then a LOAD intent with that file name is sent to the
        // manager. The method returns once the screen shows Live radio.
        new Playlist.PlaylistStore(live).save(host.app, JSON);
        host.app.startService(new Intent(P + "Audioplayer_1582381895_d4e2ed708d.PlaylistManager.action.LOAD", null,
                host.app, Audioplayer_1582381895_d4e2ed708d_PlaylistManager.class)
                .putExtra(P + "PlaylistManager.extra.FILENAME", JSON));
        run(() -> Host.texts(screen).contains("Live radio"));
    }

    /** The web track as a finished download of the cache: its file and its entry. */
    private String cacheSample() throws Exception {
        // Builds a finished download by hand: a one-byte file in the cache directory, its file
        // name in the cache index, its flag set and its state DOWNLOADED. The path is returned so
        // the caller can register the file as playable media.
        AudioCacheService cache = host.service(AudioCacheService.class);
        File file = new File(cache.getCacheDirectory(), "sample.ogg");
        // Creates the cache directory in case it does not exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1});
        AudioCacheService.getCache("audio_cache.dat").setItemFileName(SAMPLE, file.getName());
        cache.setItemFlag(SAMPLE, true);
        cache.setItemState(SAMPLE, CacheItem.CacheItemState.DOWNLOADED);
        return file.getPath();
    }

    @Test
    public void syncKeepsTheFlagOfACachedFile() throws Exception {
        // The cache entry is made before the restart, so the screen's sync on start meets an
        // already flagged file.
        cacheSample();
        controller.pause().stop().destroy();
        start(new Intent(LAUNCHER));
        // The screen's CacheSyncTask runs on the serial executor: what is queued after it runs once it is done.
        CountDownLatch synced = new CountDownLatch(1);
        // A task queued on the serial executor runs only after the tasks queued before it, so its
        // countdown marks the sync as done.
        AsyncTask.SERIAL_EXECUTOR.execute(synced::countDown);
        run(() -> synced.getCount() == 0);
        assertTrue(host.service(AudioCacheService.class).isCached(SAMPLE));
    }

    @Test
    public void aCachedTrackPlaysFromItsFile() throws Exception {
        // The cached file is registered with Host.DURATION, so the player can open it. Playing row
        // 2 must then use the file instead of streaming the address.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cacheSample()), new ShadowMediaPlayer.MediaInfo(Host.DURATION, 0));
        play(2, "Sample");
        assertFalse(service().isStreaming());
    }

    @Test
    public void opensShowingItsPlaylistAndControls() {
        assertTrue(launchable());
        List<String> texts = Host.texts(screen);
        // The shown texts include the screen title, all three track titles and "No track", and the
        // service's playlist holds three entries.
        assertTrue(texts.toString(), texts.containsAll(List.of("Player Three", "Tone E", "Tone F", "Sample", "No track")));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(3, service().getPlaylist().size());
    }

    @Test
    public void tapPlaysTheTrackAndTheControlsFollow() {
        play(1, "Tone F");
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // The seek bar's maximum is the media length of 60000 ms, shown as 1:00.
        assertEquals(Host.DURATION, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.row_state).getVisibility());
        assertNotNull(shadowOf(service()).getLastForegroundNotification());
    }

    @Test
    public void playPauseNextPreviousSeekAndStop() {
        play(0, "Tone E");
        click(R.id.pause);
        run(() -> service().isPaused());
        blinksOnlyWhileShown();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        run(() -> service().isPlaying());
        click(R.id.next);
        run(() -> text(R.id.track_title).contains("Tone F"));
        click(R.id.prev);
        run(() -> text(R.id.track_title).contains("Tone E"));

        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The time label shows 0:30 as soon as the listener runs, before the service reaches the
        // position, which the next wait checks.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        assertEquals("0:30", text(R.id.time_current));
        run(() -> service().getCurrentPosition() >= 30000);

        menu(R.id.stop);
        run(() -> service().isStopped());
        // After stop the track title is an empty string.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatToastAndAreKept() {
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        // Three presses go ONE_TRACK, ALL_TRACKS, OFF, and each must agree in the toast, the
        // stored preference and the service's mode.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], toast());
            assertEquals(modes[i], pref("REPEAT_MODE"));
            assertEquals(modes[i], service().getRepeatMode().name());
        }
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        // The playlist's shuffleMode field is read directly to confirm that the service took the
        // change.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);

        // The menu entries set the modes without a toast.
        int shown = ShadowToast.shownToastCount();
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_all);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    @Test
    public void refreshGoToCurrentTrackAndShare() {
        // The d4e2 list holds no playlist entry, so its menu hides refresh; the item still expands it.
        Playlist before = service().getPlaylist();
        menu(R.id.refresh);
        run(() -> service().getPlaylist() != before && host.app.getFileStreamPath(JSON).exists());
        assertEquals(3, list.getAdapter().getItemCount());

        menu(R.id.goto_current_track);
        assertEquals("No track is playing", toast());

        play(0, "Tone E");
        menu(R.id.share);
        // This share intent is read from the application's started activities, not the screen's.
        Intent send = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Tone E", send.getStringExtra(Intent.EXTRA_TEXT));
        // The context-menu share of a web track adds its address after the title.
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
        // The stream's info joins its title and the song with a blank line between them, and
        // begins a separate block with Online and the listener counts.
        assertTrue(texts.toString(), texts.contains("Live radio\n\nNight Song"));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Online\nListeners: 12 (9 unique)")));
        // Each dialog is closed before the next one is opened, so trackInfo reads the new one.
        closeTrackInfo();

        // A status page without a status line: the title alone.
        host.statusLine = "offline";
        contextMenu(0, "Track info");
        texts = trackInfo();
        // Two status requests show the second dialog fetched the page again instead of reusing the
        // first answer.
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
        allowWriteSettings(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(1, "Set as alarm sound");
        assertEquals("No storage available to set the alarm sound", toast());

        // Ringtone: the screen asks for write-settings access first, then for the storage permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings access is now denied and storage permission is taken back, so the
        // ringtone waits for both grants in turn.
        allowWriteSettings(false);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(0, "Set as ringtone");
        grantWriteSettings(Activity.RESULT_OK);
        // Request code 1 is the code the screen used for its storage permission request.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        // The grant is made in the application before the result callback, so later permission
        // checks agree with it.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        run(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null);

        // With both granted, notification and alarm are set straight away.
        contextMenu(1, "Set as notification sound");
        contextMenu(1, "Set as alarm sound");
        run(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null
                && RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void rotationKeepsTheTrackInfoDialog() {
        // A track plays before the dialog opens, so the test also checks that the track title
        // survives the rotation.
        play(0, "Tone E");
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
        // The answer is handed over on the main thread; the screen turns before it shows it.
        untilStatusHandedOver(() -> screen.pendingTrackItem);
        rotate();
        run(() -> "Unable to get track info".equals(toast()));
    }
}
