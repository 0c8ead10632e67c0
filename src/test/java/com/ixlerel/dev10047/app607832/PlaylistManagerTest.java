/*
 * Parameterized Robolectric tests run once for each of the four PlaylistManager services. Each
 * parameter row gives the player prefix, the service class, a setter and a getter for the playlist
 * the manager holds, and the number of tracks its resource arrays expand to. A test sets or clears
 * the playlist through the setter and sends an action Intent built by start. It then waits in
 * await for the matching local broadcast, pumping the main looper, and checks the getter, the
 * STATUS preference and files in app storage. The receiver registered in listen fills received,
 * and await drains it, so each broadcast is taken once.
 */
package com.ixlerel.dev10047.app607832;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The four PlaylistManagers, each started by Intent as the screens start them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * P prefixes actions, extras and preference names; E is the extra-key prefix, the same for all
     * four managers, while actions and broadcasts carry the player prefix through pm().
     */
    private static final String P = "com.ixlerel.dev10047.app607832.";
    private static final String E = P + "PlaylistManager.extra.";

    /**
     * "{0}" names each run after its player prefix.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The 0ce4 manager exposes its playlist as the loaded rather than the current one; its
        // arrays expand to 4 tracks, against 5, 5 and 3 for the others.
        return List.of(
                new Object[] {"Audioplayer_1582293779_c55ec19a3a", Audioplayer_1582293779_c55ec19a3a_PlaylistManager.class,
                        (Consumer<Playlist>) Audioplayer_1582293779_c55ec19a3a_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audioplayer_1582293779_c55ec19a3a_PlaylistManager::getCurrentPlaylist, 5},
                new Object[] {"Audioplayer_1582379128_2afa7aaa1f", Audioplayer_1582379128_2afa7aaa1f_PlaylistManager.class,
                        (Consumer<Playlist>) Audioplayer_1582379128_2afa7aaa1f_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audioplayer_1582379128_2afa7aaa1f_PlaylistManager::getCurrentPlaylist, 5},
                new Object[] {"Audioplayer_1582381895_d4e2ed708d", Audioplayer_1582381895_d4e2ed708d_PlaylistManager.class,
                        (Consumer<Playlist>) Audioplayer_1582381895_d4e2ed708d_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audioplayer_1582381895_d4e2ed708d_PlaylistManager::getCurrentPlaylist, 3},
                new Object[] {"Audioplayer_1582175146_0ce42f64c9", Audioplayer_1582175146_0ce42f64c9_PlaylistManager.class,
                        (Consumer<Playlist>) Audioplayer_1582175146_0ce42f64c9_PlaylistManager::setLoadedPlaylist,
                        (Supplier<Playlist>) Audioplayer_1582175146_0ce42f64c9_PlaylistManager::getLoadedPlaylist, 4});
    }

    private final String player;
    private final Class<? extends Service> manager;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    private final int expandedSize;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds every matching broadcast until await takes it; the copy-on-write list lets await
     * remove an entry from inside its for-each loop.
     */
    private final List<Intent> received = new CopyOnWriteArrayList<>();
    /**
     * Incremented on every start so each startCommand gets a new start id.
     */
    private int startId;

    public PlaylistManagerTest(String player, Class<? extends Service> manager, Consumer<Playlist> setPlaylist,
            Supplier<Playlist> getPlaylist, int expandedSize) {
        this.player = player;
        this.manager = manager;
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
        this.expandedSize = expandedSize;
    }

    @Before
    public void listen() {
        // A fresh broadcast manager: a screen left from an earlier test must not hear these broadcasts.
        Host.setStatic(LocalBroadcastManager.class, "mInstance", null);
        // One action per broadcast kind for this manager only, so another manager's broadcasts are
        // never collected.
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(pm() + "broadcast." + b);
        }
        // The filter lists the default category, so a broadcast carrying it still matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private String pm() {
        return P + player + ".PlaylistManager.";
    }

    private int arrayId(String suffix) {
        // Resolves for example player + "_track_files" in the array resources; gives 0 when there
        // is no such array.
        return context.getResources().getIdentifier(player + "_track_" + suffix, "array", context.getPackageName());
    }

    /**
     * An empty playlist that has only the path, as the EXPAND action receives it.
     */
    private Playlist shell() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = player + "/playlist_1";
        return builder.build();
    }

    private ServiceController<? extends Service> start(ServiceController<? extends Service> controller, String action,
            Object... extras) {
        // The action carries this manager's prefix, and the explicit class makes the Intent reach
        // that manager.
        Intent intent = new Intent(pm() + "action." + action, null, context, manager);
        // Extras come in key/value pairs: even positions are keys, prefixed with E, and odd
        // positions are values. The value's type picks the putExtra overload, so an Integer goes
        // in as an int extra and a Long as a long one; anything else is cast to String.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) {
                intent.putExtra(E + extras[i], (int) (Integer) extras[i + 1]);
            } else if (extras[i + 1] instanceof Long) {
                intent.putExtra(E + extras[i], (long) (Long) extras[i + 1]);
            } else if (extras[i + 1] instanceof Boolean) {
                intent.putExtra(E + extras[i], (boolean) (Boolean) extras[i + 1]);
            } else {
                intent.putExtra(E + extras[i], (String) extras[i + 1]);
            }
        }
        // Without a controller a new service is built and created. Passing one sends the command
        // to the same instance, which the cancel test needs.
        if (controller == null) {
            controller = Robolectric.buildService(manager, intent).create();
        }
        // The Intent is redelivered with flags 0 and the next start id.
        return controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** The manager works on its own thread; its broadcasts arrive through the main looper. */
    private Intent await(String broadcast) throws InterruptedException {
        // 500 rounds of 10 ms sleep each give the manager about five seconds before the test
        // fails.
        for (int i = 0; i < 500; i++) {
            // Runs main-looper work, which is where the broadcasts reach the receiver.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().equals(pm() + "broadcast." + broadcast)) {
                    // Only the matched broadcast is taken; the others stay for a later await, so
                    // two broadcasts can be awaited in either order of arrival.
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        // The failure lists what did arrive, to tell a wrong broadcast from none at all.
        fail("no " + broadcast + ", got " + received);
        return null;
    }

    private String storedStatus() {
        // The manager keeps STATUS in its own preferences file, named P + player +
        // ".PlaylistManager"; the result is null if it was never written.
        return context.getSharedPreferences(P + player + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    @Test
    public void savedPlaylistLoadsBackUntilStale() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = player + "/playlist_1";
        // A non-default repeat mode, so the load can be seen to restore it.
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist playlist = builder.fromResources(context, arrayId("files"), arrayId("titles"),
                arrayId("descriptions"), arrayId("types")).build();
        setPlaylist.accept(playlist);
        start(null, "SAVE", "FILENAME", "list.json");
        assertEquals("list.json", await("PLAYLIST_SAVED").getStringExtra(E + "FILENAME"));
        assertEquals("SAVED", storedStatus());

        // Cleared so the getter after LOAD can only return what the load produced.
        setPlaylist.accept(null);
        start(null, "LOAD", "FILENAME", "list.json");
        assertEquals(playlist.id, await("PLAYLIST_LOADED").getStringExtra(E + "PLAYLIST_ID"));
        // A successful load replaces SAVED with FRESH.
        assertEquals("FRESH", storedStatus());
        Playlist loaded = getPlaylist.get();
        assertTrue(loaded.isSameAs(playlist) && loaded.isIdenticalTo(playlist));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(playlist.getItem(1).title, loaded.getItem(1).title);

        // The file is now at least 5 ms old; with MAX_AGE_MILLISECS 1 (a Long, so start puts a
        // long extra), 5 > 1 and the manager answers STALE instead of loading.
        Thread.sleep(5);
        start(null, "LOAD", "FILENAME", "list.json", "MAX_AGE_MILLISECS", 1L);
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(E + "STATUS"));
    }

    @Test
    public void expandsFromTheArraysAndSaves() throws Exception {
        // A play of the last row waits in AudioService for this playlist; the expansion hands it over.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Binding to AudioCacheService hands out the binder of a real, created instance.
        shadowOf((Application) context).setComponentNameAndServiceForBindService(new ComponentName(context, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        // PLAY asks for the last expanded row, index expandedSize - 1, of playlist_1 before any
        // manager holds it, so the service has to wait for the playlist.
        audio.withIntent(new Intent(P + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(P + "extra.PLAYLIST_ID", player + "/playlist_1").putExtra(P + "extra.TRACK_INDEX", expandedSize - 1)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getBroadcast(context, 0, new Intent(P + "none"),
                        PendingIntent.FLAG_IMMUTABLE))).startCommand(0, 1);
        try {
            expandsAndSaves(audio.get());
        } finally {
            audio.destroy();
        }
    }

    private void expandsAndSaves(AudioService audio) throws Exception {
        // The shell has the same path that PLAY named above.
        setPlaylist.accept(shell());
        start(null, "EXPAND", "FILES_RES_ID", arrayId("files"), "TITLES_RES_ID", arrayId("titles"),
                "DESCRIPTIONS_RES_ID", arrayId("descriptions"), "TRACK_TYPES_RES_ID", arrayId("types"),
                "FILENAME", "expanded.json", "SAVE_AFTER_EXPANDING", true);
        // Expansion keeps the shell's id.
        assertEquals(player + "/playlist_1", await("PLAYLIST_EXPANDED").getStringExtra(E + "PLAYLIST_ID"));
        Playlist expanded = getPlaylist.get();
        assertEquals(expandedSize, expanded.size());
        for (int i = 0; i < expanded.size(); i++) {
            // Every PLAYLIST-type item has been replaced by its tracks.
            assertTrue(expanded.getItem(i).type != AudioItem.TrackType.PLAYLIST);
        }
        // The waiting service received this very object, positioned on the row PLAY asked for.
        assertSame(expanded, audio.getPlaylist());
        assertEquals(expandedSize - 1, expanded.getCurrentIndex());
        // SAVE_AFTER_EXPANDING gives a second broadcast after PLAYLIST_EXPANDED.
        await("PLAYLIST_SAVED");
        assertEquals("SAVED", storedStatus());
        assertTrue(context.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void savedFileWithAnUnknownTrackTypeIsNotLoaded() throws Exception {
        // A current timestamp keeps the file from being stale, so only the unknown type "mp3"
        // makes the load fail.
        Files.write(context.getFileStreamPath("bad.json").toPath(),
                ("{\"timestamp\":" + System.currentTimeMillis() + ",\"items\":[{\"type\":\"mp3\"}]}").getBytes());
        start(null, "LOAD", "FILENAME", "bad.json");
        assertEquals("ERROR_LOADING", await("PLAYLIST_NOT_LOADED").getStringExtra(E + "STATUS"));
    }

    @Test
    public void missingFileIsNotLoaded() throws Exception {
        start(null, "LOAD", "FILENAME", "missing.json");
        Intent notLoaded = await("PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(E + "STATUS"));
        // The not-loaded broadcast names the file it looked for, and NOT_FOUND is also stored.
        assertEquals("missing.json", notLoaded.getStringExtra(E + "FILENAME"));
        assertEquals("NOT_FOUND", storedStatus());
    }

    @Test
    public void cancelledManagerReportsCancelledLoad() throws Exception {
        // CANCEL first, then LOAD to the same service instance. The load is refused through the
        // ERROR broadcast, not PLAYLIST_NOT_LOADED.
        ServiceController<? extends Service> controller = start(null, "CANCEL");
        start(controller, "LOAD", "FILENAME", "any.json");
        assertEquals("CANCELLED_LOADING", await("ERROR").getStringExtra(E + "STATUS"));
        assertEquals("CANCELLED_LOADING", storedStatus());
    }
}
