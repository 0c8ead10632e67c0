package com.ixlerel.dev10047.app607832;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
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
    static final String P = "com.ixlerel.dev10047.app607832.";
    Application app;
    HttpServer server;
    String tmp;
    volatile String accept;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    final List<Intent> received = new ArrayList<>();
    final List<Integer> progress = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // What Android does for an app process: java.io.tmpdir is its cache dir.
        tmp = System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        for (String field : new String[] {"mInstance"}) {
            java.lang.reflect.Field f = LocalBroadcastManager.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        }
        java.lang.reflect.Field caches = AudioCacheService.class.getDeclaredField("caches");
        caches.setAccessible(true);
        caches.set(null, null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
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
                NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                progress.add(shadowOf(nm).getNotification(R.id.audio_download_notification)
                        .extras.getInt(android.app.Notification.EXTRA_PROGRESS_MAX));
            }
        }, filter(P + "FileDownloader.broadcast.PROGRESS"));
    }

    static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmp);
    }

    /** Serves path; a gate holds the body back after its first byte until it is opened. */
    String serve(String path, int status, String type, byte[] body, CountDownLatch gate) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 1);
                out.flush();
                if (gate != null) gate.await();
                out.write(body, 1, body.length - 1);
            } catch (Exception ignored) {
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    Intent start(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
        service.onStartCommand(intent, 0, 1);
        return intent;
    }

    <T extends Service> T runNext(Class<T> cls) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
    }

    void await(BooleanSupplier condition) throws InterruptedException {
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
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals(P + "AudioCache.broadcast." + action)) return received.get(i);
        }
        return null;
    }

    String download(String uri) throws Exception {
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
        assertEquals(List.of(10), progress);
        assertEquals("audio/*", accept);
    }
}
