/*
 * Drives AudioService through start intents and its binder, with Robolectric's ShadowMediaPlayer
 * standing in for playback. setUp registers every playable source: two packaged assets keyed by
 * their offset in the package, a loopback HTTP stream, and a missing file that throws. After each
 * command the main looper is idled, so the service's state and error broadcasts land in states and
 * errors. Idling for 1100 ms runs past a source's 1000 ms length, which makes the track finish and
 * lets repeat, shuffle and stop behaviour be observed.
 */
package com.ixlerel.dev10047.app607832;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** AudioService started and bound by Intent as the screens do; the test registers each source it plays. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.ixlerel.dev10047.app607832.";
    /**
     * Asset folder holding the tones and the playlist; P plus this name is also the screen class
     * the notification opens.
     */
    private static final String FOLDER = "Audioplayer_1582381895_d4e2ed708d";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * STATE extras in arrival order.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * ERROR_MESSAGE of each broadcast that has no STATE extra.
     */
    private final List<String> errors = new ArrayList<>();
    private HttpServer server;
    private String url;
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        byte[] tone;
        try (InputStream in = app.getAssets().open(FOLDER + "/tone_a.ogg")) {
            tone = in.readAllBytes();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The stream serves the same bytes as tone_a.ogg, with the length declared up front.
        server.createContext("/tone.ogg", exchange -> {
            exchange.sendResponseHeaders(200, tone.length);
            exchange.getResponseBody().write(tone);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.ogg";

        // Asset tracks are opened by file descriptor; name them by their offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String asset : new String[] {"tone_a.ogg", "tone_b.ogg"}) {
            // MediaInfo(1000, 0) gives a 1000 ms track with no preparation delay, which is why
            // 1100 ms of idle time finishes a track.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                    "asset@" + app.getAssets().openFd(FOLDER + "/" + asset).getStartOffset()), new MediaInfo(1000, 0));
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(1000, 0));
        // Setting this path as a source throws, which drives failingSourceStopsWithAnError.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/missing.ogg"), new IOException("no file"));

        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // STATE broadcasts carry a state name; any other broadcast here is an ERROR.
                if (intent.hasExtra(P + "extra.STATE")) {
                    states.add(intent.getStringExtra(P + "extra.STATE"));
                } else {
                    errors.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
                }
            }
        }, filter);

        // The cache service that AudioService binds; the bind is listed as a start, which is not the test's.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        // The same START intent creates the service and then binds it.
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        start.putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create().bind();
        // Takes the service out of the binder's reference so the tests can call it directly.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
        // Later getNextStartedService calls then see only starts made by the tests.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop(0);
        // Removes the descriptor transform installed in setUp.
        DataSource.reset();
    }

    private void send(String action, int index) {
        // A negative index sends no TRACK_INDEX extra; each command uses start id 1 and is
        // followed by an idle so its broadcasts arrive.
        Intent intent = new Intent(action, null, app, service.getClass());
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Playlist playlist(String... filesAndTypes) {
        // Reads alternating file and type strings: four strings give two tracks titled Track 0 and
        // Track 1, with an array of nulls passed between titles and types.
        int n = filesAndTypes.length / 2;
        String[] files = new String[n];
        String[] types = new String[n];
        String[] titles = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = filesAndTypes[2 * i];
            types[i] = filesAndTypes[2 * i + 1];
            titles[i] = "Track " + i;
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = FOLDER + "/playlist_2";
        return builder.addTracks(files, titles, new String[n], types).build();
    }

    private int playing() {
        // Index of the current item in list order, not in play order.
        return service.getPlaylist().indexOf(service.getCurrentItem());
    }

    @Test
    public void playsSkipsPausesAndStops() {
        Playlist list = playlist("tone_a.ogg", "asset", "tone_b.ogg", "asset", url, "url");
        service.setPlaylist(list);
        service.startPosition = 0;
        service.setStartPaused(false);
        send(service.getPlayAction(), 0);
        // A fresh play passes through Preparing before Playing.
        assertEquals(List.of("Preparing", "Playing"), states);
        assertEquals("Track 0", service.getNowPlayingText());
        assertTrue(service.isPlaying() && service.isTrackLoaded());
        // The foreground notification reopens the screen the playlist's id names.
        PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
        // The pending intent saved in the foreground notification names the screen class P +
        // FOLDER.
        assertEquals(P + FOLDER, shadowOf(tap).getSavedIntent().getComponent().getClassName());

        send(service.getNextAction(), -1);
        assertEquals(1, playing());
        send(service.getPreviousAction(), -1);
        assertEquals(0, playing());
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        states.clear();
        // Resuming from pause reports only Playing, with no new Preparing.
        send(service.getPlayAction(), 0);
        assertEquals(List.of("Playing"), states);

        // Repeat one plays the finished track again; repeat off ends after the last track.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // 1100 ms passes the end of the 1000 ms track, so repeat one starts track 0 again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, playing());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Track 2 is the url source, hence streaming; with repeat off, its end stops the service
        // and removes the foreground notification.
        send(service.getPlayAction(), 2);
        assertTrue(service.isStreaming());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isStopped());
        assertNull(shadowOf(service).getLastForegroundNotification());

        send(service.getPlayAction(), 1);
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped() && !service.isTrackLoaded());
        assertEquals("Stopped", states.get(states.size() - 1));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void shuffleAndRepeatAllFollowThePlayOrder() {
        Playlist list = playlist("tone_a.ogg", "asset", "tone_b.ogg", "asset", url, "url");
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Reshuffles until track 1 does not follow track 0 in play order; with three tracks the
        // cycle must then be 0, 2, 1 and back to 0, as the assertions below expect.
        do {
            list.shuffle();
            list.setCurrentIndex(0);
            list.next(Playlist.AdvanceReason.MANUAL);
        } while (list.getCurrentIndex() == 1);
        service.setPlaylist(list);
        // Repeat all makes the last track in play order wrap to the first instead of stopping.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals(2, playing());
        // Each finished track moves on along the shuffled order, and the last wraps to the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, playing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, playing());
        assertTrue(service.isPlaying());
    }

    @Test
    public void failingSourceStopsWithAnError() {
        service.setPlaylist(playlist("tone_a.ogg", "asset", "/sdcard/missing.ogg", "file"));
        // Track 1 is the missing path, so preparing it throws; the service stops and reports
        // audio_error_playing with that track's title.
        send(service.getPlayAction(), 1);
        assertTrue(service.isStopped());
        assertEquals("Stopped", states.get(states.size() - 1));
        assertEquals(List.of(app.getString(R.string.audio_error_playing, "Track 1")), errors);
    }

    @Test
    public void playWaitsForThePlaylistItsManagerLoads() throws Exception {
        Playlist saved = playlist("tone_a.ogg", "asset", "tone_b.ogg", "asset");
        // The playlist is saved as FOLDER_playlist.json, the file the manager's load intent names.
        new Playlist.PlaylistStore(saved).save(app, FOLDER + "_playlist.json");
        // Play arrives with only a playlist id, a title and a pending intent that loads the list:
        // the title shows at once and playback waits for the loaded playlist.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", saved.id);
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1582381895_d4e2ed708d_PlaylistManager.getPrefix());
        play.putExtra(P + "extra.TITLE", "Track 1");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audioplayer_1582381895_d4e2ed708d_PlaylistManager.createLoadIntent(app, FOLDER + "_playlist.json"),
                PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        // The title is shown before any playlist exists.
        assertEquals("Track 1", service.getNowPlayingText());

        // The service has fired the load intent, which must target the playlist manager.
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(Audioplayer_1582381895_d4e2ed708d_PlaylistManager.class.getName(), load.getComponent().getClassName());
        Robolectric.buildService(Audioplayer_1582381895_d4e2ed708d_PlaylistManager.class, load).create().startCommand(0, 1);
        // Polls for about 5 s in 10 ms steps, idling the looper each time so the load's result
        // reaches the service.
        for (int i = 0; i < 500 && !service.isPlaying(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The loaded playlist replaces the one set in setUp, and track 1 plays.
        assertTrue(service.getPlaylist().isSameAs(saved));
        assertEquals(1, playing());
        assertTrue(service.isPlaying());
        assertFalse(errors.size() > 0);
        assertNotNull(Audioplayer_1582381895_d4e2ed708d_PlaylistManager.getCurrentPlaylist());
    }
}
