/*
 * One Host serves one test, and its setup order matters: the constructor resets the broadcast
 * manager, registers media, starts the local server and makes it the http proxy, then binds the
 * cache service before the audio service. services holds one controller per service class, shared
 * by bind, service and run, so a service is created once and then reused. Tests call run to
 * deliver queued service starts and idle the main looper until their condition holds. close must
 * follow, since the proxy properties are JVM-wide and would otherwise stay set after the server
 * stops.
 */
package com.ixlerel.dev10047.app607832;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part of running the app in Robolectric, which starts no service by itself: it
 * creates each service the app starts or binds and hands it the intents, registers the tracks'
 * media sources with ShadowMediaPlayer (and their tags with ShadowMediaMetadataRetriever), and
 * serves the app's http addresses from 127.0.0.1, as their proxy: a stream's status page 7.html
 * is the status line below, any other path a tone from the assets.
 */
final class Host implements AutoCloseable {
    /**
     * Length in ms given to every registered media source, shown as 1:00.
     */
    static final int DURATION = 60000;
    final Application app = RuntimeEnvironment.getApplication();
    final HttpServer server;
    /**
     * Volatile because the server's handler reads it, and increments statusRequests, on the
     * server's thread while the test thread sets or reads them.
     */
    volatile String statusLine = "12,1,40,100,9,128,Night Song";
    volatile int statusRequests;
    /**
     * Holds the bytes of the last .ogg asset listed, served for every path that is not a status
     * page.
     */
    private byte[] track;
    /**
     * Keyed by class name. A service is created on first use and reused after that.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Intents already served by binding, whose start records run must skip.
     */
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Shared across all services and incremented before each start, so the first start gets id 1.
     */
    private int startId;

    Host() throws Exception {
        // Statics outlive a test: a fresh broadcast manager for this application.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        registerMedia();
        // Port 0 lets the system choose a free port, and backlog 0 keeps the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean status = exchange.getRequestURI().getPath().endsWith("/7.html");
            byte[] body = status ? ("<html><body>" + statusLine + "</body></html>").getBytes("UTF-8") : track;
            // Only status page requests are counted.
            if (status) {
                statusRequests++;
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Only the http.* properties are set, so requests to http addresses, whatever host they
        // name, go to this server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // The cache first: AudioService binds it as it is created.
        bind(new Intent(app, AudioCacheService.class));
        // The audio service's binder is registered by component name, so any bind that names that
        // class gets it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service(AudioService.class).onBind(null));
        // The START intent is bound as well, which puts it in bindIntents so that run does not
        // also start it.
        bind(new Intent("com.ixlerel.dev10047.app607832.audio.action.START", null, app, AudioService.class));
    }

    /** Serves bindService(intent) with the host's service; Robolectric lists the bind as a start too. */
    void bind(Intent intent) {
        try {
            // The intent must name a component. A class that cannot be found is rethrown as
            // IllegalStateException.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    service(type).onBind(intent));
            // Remembered so that run skips the start record Robolectric adds for this bind.
            bindIntents.add(intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Each asset track (by its offset in the apk) and each http(s) address of the track arrays. */
    private void registerMedia() throws Exception {
        // Every asset opens the same apk descriptor, so keying by start offset gives each asset
        // its own data source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        // Robolectric lists every asset path at the root.
        for (String path : app.getAssets().list("")) {
            // Each .ogg asset gets the shared duration, a title made from its file name without
            // folder or extension (tone_a.ogg gives tone_a) and the artist Tone Band.
            if (path.endsWith(".ogg")) {
                AssetFileDescriptor fd = app.getAssets().openFd(path);
                DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(DURATION, 0));
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE,
                        path.substring(path.lastIndexOf('/') + 1, path.length() - 4));
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
                // The descriptor is only needed to build the source key, so it is closed before
                // the asset's bytes are read.
                fd.close();
                try (InputStream in = app.getAssets().open(path)) {
                    track = in.readAllBytes();
                }
            }
        }
        // Reflects over the R.array fields named *_track_files. Each entry starting with "http",
        // which also matches https, is registered by its address, so the player can prepare web
        // tracks.
        for (Field field : R.array.class.getFields()) {
            if (field.getName().endsWith("_track_files")) {
                for (String file : app.getResources().getStringArray(field.getInt(null))) {
                    if (file.startsWith("http")) {
                        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            // create runs the service's onCreate once, when its controller is first built.
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Hands the started-service intents over and runs the main looper until done holds (10 s at most). */
    boolean run(BooleanSupplier done) {
        // The 10-second limit is measured on the wall clock, not on looper time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Intent intent;
            // Every pending start record is drained on each pass. filterEquals compares the
            // action, data, type, class and categories but ignores extras.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Intent started = intent;
                if (bindIntents.stream().anyMatch(bound -> bound.filterEquals(started))) {
                    continue;
                }
                try {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(type);
                    // The service is created if needed, then given the intent with flags 0 and the
                    // next start id.
                    services.get(type.getName()).withIntent(intent).startCommand(0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Idling after the starts lets the work they posted run before done is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                // Running out of time returns false instead of throwing, so the caller decides
                // whether that fails the test.
                return false;
            }
            try {
                // The 20 ms pause lets threads outside the looper, such as the server's, make
                // progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The texts shown on the activity's window, in view order. */
    static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    /**
     * Walks the tree depth first and keeps only non-empty texts of views that are shown. Buttons
     * are TextViews, so their labels are included.
     */
    static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Depth first, testing the root itself first, and stops at the first view that matches.
     */
    static boolean find(View view, java.util.function.Predicate<View> test) {
        if (test.test(view)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (find(((ViewGroup) view).getChildAt(i), test)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets a static field by its declared name whatever its access, and rethrows reflection
     * failures as IllegalStateException.
     */
    static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Android's own managed dialogs (showDialog, kept across recreation) in place of
     * Robolectric's stand-in, which does not save them: use with @Config(shadows = ...).
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The real activity, which the reflector calls into.
         */
        @RealObject
        Activity activity;

        @Implementation
        @Override
        protected void showDialog(int id) {
            // Each override hands the call to Activity's own method, skipping this shadow.
            reflector(Direct.class, activity).showDialog(id);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Direct.class, activity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(Direct.class, activity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(Direct.class, activity).removeDialog(id);
        }

        /**
         * Binds to Activity's own methods, so its calls go to the framework code instead of back
         * through the shadow.
         */
        @ForType(Activity.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct
            void showDialog(int id);

            @org.robolectric.util.reflector.Direct
            boolean showDialog(int id, Bundle args);

            @org.robolectric.util.reflector.Direct
            void dismissDialog(int id);

            @org.robolectric.util.reflector.Direct
            void removeDialog(int id);
        }
    }

    @Override
    public void close() {
        // The proxy properties are cleared before the server stops, so no later request in the
        // same JVM is sent to a closed port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Delay 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }
}
