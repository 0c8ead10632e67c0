/*
 * Abstract Robolectric base for the screen tests: the subclass's type argument names the Activity
 * under test. Before each test it makes a new Host and launches that Activity with the launcher
 * intent. It then waits until loaded, which a subclass may override, is true. The helpers drive
 * the screen as a user would: clicks, menus, long-press context menus, rotation and the
 * write-settings grant. They read texts, toasts, preferences and dialogs, and run asserts that
 * Host.run reports the condition met. After each test the screen is destroyed before the host is
 * closed.
 */
package com.ixlerel.dev10047.app607832;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.ParameterizedType;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A screen (the type argument) started from the launcher and used as a person would: the tests' shared helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public abstract class ScreenTestBase<A extends Activity> {
    static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    /**
     * Reads the type argument from the generic superclass, so it works only for a direct subclass
     * that names a concrete Activity, as ScreenTestBase<Audioplayer_1582379128_2afa7aaa1f>.
     */
    @SuppressWarnings("unchecked")
    final Class<A> type = (Class<A>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    Host host;
    ActivityController<A> controller;
    A screen;
    RecyclerView list;

    @Before
    public void launch() throws Exception {
        host = new Host();
        // A copy, because start calls setClass on the intent it gets, which would otherwise change
        // the shared LAUNCHER.
        start(new Intent(LAUNCHER));
    }

    @After
    public void close() {
        // The screen leaves, so a manager's answer that comes late finds none of its receivers.
        controller.pause().stop().destroy();
        host.close();
    }

    void start(Intent intent) {
        // setup takes the screen through create, start and resume; screen and list are re-read
        // because every start builds a new instance.
        controller = Robolectric.buildActivity(type, intent.setClass(host.app, type)).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
        run(this::loaded);
    }

    /** A paused track's time blinks while the screen is shown, not while it is stopped. */
    void blinksOnlyWhileShown() {
        assertTrue(blinks());
        controller.pause().stop();
        assertFalse(blinks());
        controller.start().resume();
        assertTrue(blinks());
    }

    /** Whether the current time shows and hides within a second. */
    boolean blinks() {
        Set<Integer> seen = new HashSet<>();
        // Four samples 250 ms apart cover one second; more than one visibility value seen means
        // the time showed and hid.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            seen.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        return seen.size() > 1;
    }

    /** Whether the started screen shows its list. */
    boolean loaded() {
        // The launched screens here list five rows.
        return list.getChildCount() == 5;
    }

    /** Whether the launcher lists the screen. */
    boolean launchable() {
        return host.app.getPackageManager().queryIntentActivities(new Intent(LAUNCHER).setPackage(host.app.getPackageName()), 0)
                .stream().anyMatch(r -> r.activityInfo.name.equals(type.getName()));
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

    void click(int id) {
        screen.findViewById(id).performClick();
    }

    void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String pref(String key) {
        return screen.getSharedPreferences("com.ixlerel.dev10047.app607832.AudioActivity", 0).getString(key, "");
    }

    /** Long-presses a row and picks the context menu entry with this title. */
    void contextMenu(int row, String title) {
        // The long press must be handled; the context menu is then the latest dialog, an
        // AlertDialog with a list.
        assertTrue(list.getChildAt(row).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(title)) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        // Fails when the menu has no entry with that title.
        fail("no context menu entry " + title);
    }

    void play(int row, String title) {
        list.getChildAt(row).performClick();
        run(() -> service().isPlaying() && text(R.id.track_title).equals(title));
    }

    /** Waits for the track-info dialog and gives its visible texts. */
    List<String> trackInfo() {
        // The dialog must be showing, belong to the current screen (a new one after rotate) and
        // have the title_text view that the context menu lacks.
        run(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().getOwnerActivity() == screen
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** The track-info texts as one text. */
    String info() {
        return String.join("\n", trackInfo());
    }

    /** Closes the track-info dialog with its button. */
    void closeTrackInfo() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the dialog has really gone.
        run(() -> !dialog.isShowing());
    }

    /** The refresh action's progress in the action bar. */
    boolean refreshing() {
        // Only an exact ProgressBar that is shown counts, not its subclasses.
        return Host.find(screen.getWindow().getDecorView(), v -> v.getClass() == ProgressBar.class && v.isShown());
    }

    void rotate() {
        // A copy of the current configuration with only the orientation changed; the controller
        // recreates the screen, so screen is re-read.
        Configuration landscape = new Configuration(host.app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        screen = controller.get();
    }

    void allowWriteSettings(boolean allowed) {
        // Sets the write-settings app op for this uid and package; MODE_ERRORED denies the right.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Accepts the screen's write-settings dialog, then grants the right in the system's settings screen. */
    void grantWriteSettings(int result) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the screen to open the system settings for a result, then grants the right
        // before delivering that result.
        run(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings, result, null);
    }

    /** Waits for the stream's status request, then runs main-thread tasks until pending is taken. */
    void untilStatusHandedOver(Supplier<Object> pending) throws InterruptedException {
        // Waits for the first status request, then runs main-thread tasks one at a time until
        // pending gives null.
        while (host.statusRequests == 0) {
            Thread.sleep(10);
        }
        while (pending.get() != null) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }
}
