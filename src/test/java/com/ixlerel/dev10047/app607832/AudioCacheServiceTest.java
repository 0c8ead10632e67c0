/*
 * Drives AudioCacheService under Robolectric against a loopback HTTP server, and checks the
 * broadcasts, item states and files that downloads, cancels, deletes, saves and loads produce. A
 * test sends a command straight to the service's onStartCommand. It then runs the helper service
 * the command started (FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater),
 * taken from the shadow application's list of started services. Results arrive as local broadcasts
 * gathered in received. Because they come asynchronously, the await helpers idle the main looper
 * and poll until they appear.
 */
package com.ixlerel.dev10047.app607832;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action and extra name; the tests build each name as P plus a suffix.
     */
    static final String P = "com.ixlerel.dev10047.app607832.";
    Application app;
    HttpServer server;
    String tmp;
    /**
     * Accept header of the latest request; volatile because the server's pool threads write it
     * while the test thread reads it.
     */
    volatile String accept;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    /**
     * Every matching broadcast in arrival order; last() searches it from the end.
     */
    final List<Intent> received = new ArrayList<>();
    /**
     * One current/max entry per PROGRESS broadcast, read from the notification at that moment.
     */
    final List<String> progress = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // What Android does for an app process: java.io.tmpdir is its cache dir.
        tmp = System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Statics outlive a test: a fresh broadcast manager for this application, no registered maps.
        clear(LocalBroadcastManager.class, "mInstance");
        clear(AudioCacheService.class, "caches");
        // Port 0 lets the system pick a free port, which serve() and the tests read back from
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a handler block on its gate while other requests are still answered,
        // as the queued-download test needs.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // create() only runs onCreate; start() later delivers each command by calling
        // onStartCommand directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        IntentFilter filter = filter(P + "FileDownloader.broadcast.CANCELLED");
        for (String a : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED",
                "ERROR", "LOADED", "CANCELLED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        lbm.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                received.add(i);
            }
        }, filter);
        // Registered after the service's receiver, so it sees the notification that PROGRESS posted.
        lbm.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Reads the download notification as it stands when PROGRESS arrives; a 10-byte
                // body yields the entry 10/10.
                NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                Bundle extras = shadowOf(nm).getNotification(R.id.audio_download_notification).extras;
                progress.add(extras.getInt(Notification.EXTRA_PROGRESS) + "/" + extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, filter(P + "FileDownloader.broadcast.PROGRESS"));
    }

    /**
     * Sets a static field to null through reflection; the null instance argument means only static
     * fields work here.
     */
    static void clear(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    static IntentFilter filter(String action) {
        // An intent matches a filter only if the filter lists every category the intent carries,
        // so CATEGORY_DEFAULT is added for broadcasts that carry it, like the one sent in
        // downloadForAnotherCacheFileUpdatesThatFile.
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @After
    public void tearDown() {
        // stop(0) waits no time for exchanges that are still open.
        server.stop(0);
        // setUp kept the value that setProperty replaced, and this puts it back.
        System.setProperty("java.io.tmpdir", tmp);
    }

    /** Serves path; a gate holds the body back after its first byte until it is opened. */
    String serve(String path, int status, String type, byte[] body, CountDownLatch gate) {
        // Each call adds a new context, so every test serves its own path; the handler records the
        // Accept header and declares the full length before writing.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first byte is flushed before the gate is awaited, so the download is under
                // way, yet unfinished, when a test cancels it.
                out.write(body, 0, 1);
                out.flush();
                if (gate != null) gate.await();
                out.write(body, 1, body.length - 1);
            } catch (Exception ignored) {
            }
        });
        // Absolute URI that the tests compare with the FROM_URI and FILE extras.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    Intent start(String action, String extra, String value) {
        // Builds an AudioCache action with one string extra and hands it to the service with start
        // id 1, without the system's delivery.
        Intent intent = new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
        service.onStartCommand(intent, 0, 1);
        return intent;
    }

    <T extends Service> ServiceController<T> runNext(Class<T> cls) {
        // Takes the next start the service made, checks that it targets cls and runs that service
        // with it; with nothing started the intent is null and the test fails there.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of idling the looper, so queued broadcasts are delivered, and sleeping
        // 10 ms, about 10 s in all; the final assert turns a timeout into a failure instead of a
        // hang.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    Intent await(String action) throws InterruptedException {
        await(() -> last(action) != null);
        return last(action);
    }

    Intent last(String action) {
        // Newest first, so a repeated broadcast yields its latest instance; only
        // AudioCache.broadcast actions match, never the downloader's or loader's.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals(P + "AudioCache.broadcast." + action)) return received.get(i);
        }
        return null;
    }

    String download(String uri) throws Exception {
        // Whole success path: queue the download, run the FileDownloader it started, and return
        // the path that DOWNLOADED reports.
        start("DOWNLOAD", "FROM_URI", uri);
        runNext(FileDownloader.class);
        return await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
    }

    @Test
    public void downloadWritesTheFileAndShowsProgress() throws Exception {
        String uri = serve("/a.mp3", 200, "audio/mpeg", "0123456789".getBytes(), null);
        String path = download(uri);
        assertEquals("0123456789", new String(Files.readAllBytes(new File(path).toPath())));
        assertEquals(uri, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertEquals(path, service.getItemPath(uri));
        // The single entry 10/10 means exactly one PROGRESS broadcast, with current and max both
        // equal to the 10-byte length.
        assertEquals(List.of("10/10"), progress);
        assertEquals("audio/*", accept);
    }

    @Test
    public void sameUriAgainIsAlreadyInCacheAndLeavesTheForeground() throws Exception {
        String uri = serve("/b.mp3", 200, "audio/mpeg", "abc".getBytes(), null);
        String path = download(uri);
        // A repeat request must answer from the cache with the same path, start no downloader, and
        // end with the foreground stopped.
        start("DOWNLOAD", "FROM_URI", uri);
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerOrErrorStatusIsAnError() throws Exception {
        // A 200 carrying an HTML type and a 404 must both end in ERROR; received is cleared each
        // round so last() cannot return the previous round's broadcasts.
        for (int status : new int[] {200, 404}) {
            String uri = serve("/" + status, status, "text/html", "<html/>".getBytes(), null);
            received.clear();
            start("DOWNLOAD", "FROM_URI", uri);
            runNext(FileDownloader.class);
            Intent error = await("ERROR");
            assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
            // The message doubles as the assertion text, so a failure shows what the service
            // reported.
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE"), error.hasExtra(P + "extra.ERROR_MESSAGE"));
            assertEquals(CacheItem.CacheItemState.ERROR, service.getItem(uri).state);
            assertNull(last("DOWNLOADED"));
        }
    }

    @Test
    public void downloadCutOffMidwayIsAnErrorWithNoFile() throws Exception {
        server.createContext("/cut.mp3", exchange -> {
            // Promises 4000 bytes, sends 1500 and closes, so the client meets the end of the
            // stream early.
            exchange.sendResponseHeaders(200, 4000);
            exchange.getResponseBody().write(new byte[1500]);
            exchange.close();
        });
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/cut.mp3";
        start("DOWNLOAD", "FROM_URI", uri);
        runNext(FileDownloader.class);
        assertEquals(uri, await("ERROR").getStringExtra(P + "extra.FILE"));
        assertEquals(CacheItem.CacheItemState.ERROR, service.getItem(uri).state);
        // Neither the cached flag nor a partial file may remain after the cut-off.
        assertFalse(service.isCached(uri) || new File(service.getItemPath(uri)).exists());
        assertNull(last("DOWNLOADED"));
    }

    @Test
    public void downloadBeforeSelectFileIsStillListedAfterIt() throws Exception {
        String uri = serve("/e.mp3", 200, "audio/mpeg", "abc".getBytes(), null);
        String path = download(uri);
        // Selecting the shared index file after a download must keep the item already recorded for
        // it.
        service.selectFile("audio_cache.dat");
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getItemPath(uri));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // 3 << 20 is 3 MiB; with the gate closed only one byte goes out, so the download is still
        // running when it is cancelled.
        String uri = serve("/c.mp3", 200, "audio/mpeg", new byte[3 << 20], gate);
        start("DOWNLOAD", "FROM_URI", uri);
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        String path = await("DOWNLOADING").getStringExtra(P + "extra.TO_PATH");
        service.cancelDownload(uri);
        // cancelDownload started the downloader again with a cancel intent, which is delivered to
        // the running instance as start id 2.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The system's part: a service that stopped itself is destroyed.
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        gate.countDown();
        // Once the gate opens, the downloader must broadcast CANCELLED twice; only then are the
        // state and the removed file checked.
        await(() -> received.stream().filter(i -> i.getAction().endsWith("FileDownloader.broadcast.CANCELLED")).count() == 2);
        assertEquals(CacheItem.CacheItemState.CANCELLED, service.getItem(uri).state);
        assertFalse(new File(path).exists());
        assertNull(last("DOWNLOADED"));
    }

    @Test
    public void aCancelThatMatchesNoRunningDownloadLeavesTheQueuedOneAlone() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // The first download is held at its gate while the second one waits behind it.
        String first = serve("/f.mp3", 200, "audio/mpeg", new byte[3 << 20], gate);
        String queued = serve("/g.mp3", 200, "audio/mpeg", "abc".getBytes(), null);
        start("DOWNLOAD", "FROM_URI", first);
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        await("DOWNLOADING");
        start("DOWNLOAD", "FROM_URI", queued);
        // The queued download's intent reaches the same downloader as start id 2, and the cancel
        // for it arrives as id 3.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The cancel names the queued uri, not the one running, so it must leave the queued
        // download to finish as DOWNLOADED without any ERROR.
        service.cancelDownload(queued);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        gate.countDown();
        // The downloader stops itself for each intent it has handled, the cancel last.
        await(() -> shadowOf(downloader.get()).getStopSelfId() == 3);
        // One more idle delivers the broadcasts posted before the last stopSelf.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.getItem(queued).state);
        assertNull(last("ERROR"));
    }

    @Test
    public void aDownloadForTheCacheFileLeftBehindReleasesTheForegroundWhenItFails() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // The handler answers 404 only after the gate opens, and -1 sends no body.
        server.createContext("/late.mp3", exchange -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        service.selectFile("a.dat");
        // Discards any starts that selectFile made, so runNext sees the downloader first.
        shadowOf(app).clearStartedServices();
        start("DOWNLOAD", "FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + "/late.mp3");
        runNext(FileDownloader.class);
        await("DOWNLOADING");
        // The selected cache file changes while the download is held; its later failure must still
        // release the foreground.
        service.selectFile("b.dat");
        gate.countDown();
        await(() -> shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = serve("/d.mp3", 200, "audio/mpeg", "abc".getBytes(), null);
        String path = download(uri);
        // Deleting must remove the file, clear cached and put the item back to READY; the DELETED
        // broadcast carries both the uri and the path.
        start("DELETE", "FROM_URI", uri);
        Intent deleted = await("DELETED");
        assertEquals(uri, deleted.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.getItem(uri).cached);
        assertEquals(CacheItem.CacheItemState.READY, service.getItem(uri).state);
    }

    @Test
    public void savedIndexLoadsBack() throws Exception {
        service.setItemSizeAndState("u", 7, CacheItem.CacheItemState.DOWNLOADED);
        service.setItemFlag("u", true);
        start("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        // The file name is set on the registered map after SAVE_CACHE starts but before the saver
        // runs, so the saved index contains it.
        AudioCacheService.getCache("audio_cache.dat").setItemFileName("u", "f.mp3");
        runNext(AudioCacheSaver.class);
        await("SAVED");
        // Destroying the service and registering null for the name makes the new service read the
        // file back instead of reusing the map in memory.
        controller.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);

        service = Robolectric.buildService(AudioCacheService.class).create().get();
        start("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        runNext(AudioCacheLoader.class);
        await(() -> received.stream().anyMatch(i -> i.getAction().endsWith("AudioCacheLoader.broadcast.LOADED")));
        service.selectFile("audio_cache.dat");
        CacheItem item = service.getItem("u");
        assertEquals("f.mp3", item.fileName);
        assertTrue(item.cached);
        assertEquals(7, item.size);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
        // An item's path is its file name resolved inside the cache directory.
        assertEquals(new File(service.getCacheDirectory(), "f.mp3").getPath(), service.getItemPath("u"));
    }

    @Test
    public void aCancelledSaveIsReportedAsCancelledAndACancelSavesNothing() throws Exception {
        CountDownLatch saving = new CountDownLatch(1);
        CountDownLatch gate = new CountDownLatch(1);
        // save() signals saving and then blocks on gate, so the cancel arrives while a save is in
        // progress.
        AudioCacheService.registerCache("slow.dat", new AudioCacheMap() {
            @Override
            public void save(Context context, String fileName, AudioCacheControl task) throws IOException {
                saving.countDown();
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                super.save(context, fileName, task);
            }
        });
        List<String> results = new ArrayList<>();
        IntentFilter filter = filter(P + "AudioCacheSaver.broadcast.SAVED");
        filter.addAction(P + "AudioCacheSaver.broadcast.CANCELLED");
        filter.addAction(P + "AudioCacheSaver.broadcast.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                results.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        Intent cancel = new Intent(P + "AudioCacheSaver.action.CANCEL").putExtra(P + "extra.FILENAME", "slow.dat");

        // A cancel while a save runs: the system destroys the saver that stopped itself.
        ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class,
                new Intent().putExtra(P + "extra.FILENAME", "slow.dat")).create().startCommand(0, 1);
        // The save runs off the test thread; if it ran on this thread, startCommand would have
        // blocked on gate and the latch could never be counted down here.
        assertTrue(saving.await(10, TimeUnit.SECONDS));
        saver.withIntent(cancel).startCommand(0, 2);
        saver.destroy();
        gate.countDown();
        await(() -> !results.isEmpty());
        assertEquals(List.of("CANCELLED"), results);
        // A cancelled save must write no file and report only CANCELLED.
        assertFalse(app.getFileStreamPath("slow.dat").exists());

        // A cancel with nothing to cancel is no save request; a save of a file without a map comes after it.
        results.clear();
        // A cancel with no save running reports nothing; the save that follows names a file with
        // no registered map, so the only result is ERROR.
        saver = Robolectric.buildService(AudioCacheSaver.class).create().withIntent(cancel).startCommand(0, 1);
        saver.withIntent(new Intent().putExtra(P + "extra.FILENAME", "none.dat")).startCommand(0, 2);
        await(() -> !results.isEmpty());
        assertEquals(List.of("ERROR"), results);
    }

    @Test
    public void perPlayerIndexMergesIntoTheSharedOneAndIsDeleted() throws Exception {
        // A separate index file holds v, while the service already holds u as QUEUED.
        AudioCacheMap old = new AudioCacheMap();
        old.setItemState("v", CacheItem.CacheItemState.DOWNLOADED);
        old.save(app, "player_cache.dat", new DefaultAudioCacheControl());
        service.setItemState("u", CacheItem.CacheItemState.QUEUED);
        service.requestLoad("player_cache.dat");
        runNext(AudioCacheLoader.class);
        assertEquals("player_cache.dat", await("LOADED").getStringExtra(P + "extra.FILENAME"));
        // Loading merges v in and keeps u as it was.
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.getItem("v").state);
        assertEquals(CacheItem.CacheItemState.QUEUED, service.getItem("u").state);
        // The merged file is deleted afterwards, asynchronously, and a notfound_ flag for it is
        // stored in the AudioCacheService preferences.
        await(() -> !app.getFileStreamPath("player_cache.dat").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_player_cache.dat", false));
    }

    @Test
    public void downloadForAnotherCacheFileUpdatesThatFile() throws Exception {
        // Plays a downloader finishing for another index file; the service passes it to an
        // AudioCacheUpdater, which writes the result into other.dat.
        Intent done = new Intent(P + "FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat").putExtra(P + "extra.FROM_URI", "w")
                .putExtra(P + "extra.TO_PATH", "/x/w.mp3");
        LocalBroadcastManager.getInstance(app).sendBroadcast(done);
        shadowOf(Looper.getMainLooper()).idle();
        runNext(AudioCacheUpdater.class);
        assertEquals("w", await("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        AudioCacheMap other = new AudioCacheMap();
        // A fresh map reads other.dat back to confirm what was written.
        other.checkFile(app, "other.dat", new DefaultAudioCacheControl());
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, other.getItemState("w"));
        assertTrue(other.isCached("w"));
        assertEquals("/x/w.mp3", other.getItemPath("w"));
    }
}
