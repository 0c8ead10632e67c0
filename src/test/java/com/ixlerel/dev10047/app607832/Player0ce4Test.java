package com.ixlerel.dev10047.app607832;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The 0ce4 screen's track-info helpers, run against the started screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class Player0ce4Test {

    private Audioplayer_1582175146_0ce42f64c9 screen;
    private Dialog wait;
    private final AudioItem file = new AudioItem("Tune", "", "/music/tune.mp3", AudioItem.TrackType.FILE);

    @Before
    public void start() {
        screen = Robolectric.buildActivity(Audioplayer_1582175146_0ce42f64c9.class).setup().get();
        file.duration = "3:25";
        screen.showDialog(3);
        wait = ShadowDialog.getLatestDialog();
    }

    /** Dialog 2, which must be showing in place of the wait dialog. */
    private Dialog info() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(wait.isShowing());
        assertTrue(dialog != wait && dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoFillsDialogAndNoInfoHidesTheTags() {
        TrackInfo tags = new TrackInfo();
        tags.title = "Tag title";
        tags.artist = "Artist";
        new Audioplayer_1582175146_0ce42f64c9$17(screen, file).onTrackInfo(tags);
        Dialog dialog = info();
        assertEquals("Tag title", text(dialog, R.id.title_text));
        assertEquals("Artist", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertEquals("3:25", text(dialog, R.id.duration_text));

        new Audioplayer_1582175146_0ce42f64c9$17(screen, file).onTrackInfo(null);
        assertEquals("/music/tune.mp3", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void fallbackShowsTheItemWithoutTags() {
        file.duration = null;
        new Audioplayer_1582175146_0ce42f64c9$18(screen, file).run();
        Dialog dialog = info();
        assertEquals("/music/tune.mp3", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.duration_text));
        assertTrue(screen.infoReady);
    }

    @Test
    public void errorClosesTheWaitAndToasts() {
        new Audioplayer_1582175146_0ce42f64c9$19(screen).run();
        assertFalse(wait.isShowing());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.infoReady);
    }

    @Test
    public void streamLookupShowsTheStatus() {
        AudioItem stream = new AudioItem("Radio", "", "http://127.0.0.1:1/", AudioItem.TrackType.STREAM);
        ShoutcastMetadata status = new ShoutcastMetadata();
        status.streamStatus = 1;
        status.currentListeners = 5;
        status.uniqueListeners = 4;
        status.bitrate = 128;
        status.songTitle = "Song";
        new Audioplayer_1582175146_0ce42f64c9$16(screen, stream).onLookupSucceeded(status);
        Dialog dialog = info();
        String br = System.getProperty("line.separator");
        assertEquals("Radio" + br + br + "Song", text(dialog, R.id.title_text));
        assertEquals("Online" + br + "Listeners: 5 (4 unique)" + br + "Peak listeners: 0" + br
                + "Max listeners: 0" + br + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void onlyFailuresMinusThreeAndMinusOneKeepTheText() {
        Audioplayer_1582175146_0ce42f64c9$16 listener = new Audioplayer_1582175146_0ce42f64c9$16(screen, file);
        listener.onLookupFailed("page -3", -3);
        assertEquals("page -3", screen.audioFocusFilename);
        listener.onLookupFailed("page -2", -2);
        assertEquals("page -3", screen.audioFocusFilename);
        listener.onLookupFailed("page -1", -1);
        assertEquals("page -1", screen.audioFocusFilename);
    }
}
