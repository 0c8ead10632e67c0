/*
 * Robolectric tests for three pieces of the app. The first is the span count
 * ColumnGridLayoutManager picks under different screen qualifiers. The second is
 * DetachingRecyclerView releasing its adapter when removed from the window. The third is the
 * decode format set by the single Glide module declared in the manifest. Widgets are built
 * directly on the application or on a bare Activity, not on the app's own screens.
 */
package com.ixlerel.dev10047.app607832;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /** Span count chosen for a recycler of the given width, default 3. */
    private static int columns(int recyclerWidth) {
        // The recycler is given a width by layout before the manager is attached, so the count
        // depends on the width passed in.
        RecyclerView recycler = new RecyclerView(RuntimeEnvironment.getApplication());
        recycler.layout(0, 0, recyclerWidth, 100);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(recycler.getContext(), 3);
        manager.onAttachedToWindow(recycler);
        // Detached and attached again, the list gets the same count.
        manager.onDetachedFromWindow(recycler, null);
        manager.onAttachedToWindow(recycler);
        return manager.getSpanCount();
    }

    /**
     * At mdpi one dp is one pixel, so w1200dp means 1200 px. 1600 / 400 gives exactly 4, while
     * 1000 / 400 is 2.5 and is expected to give 3.
     */
    @Test
    @Config(qualifiers = "w1200dp-h800dp-mdpi")
    public void wideLayoutPicksColumnsCloseToTheGridTileWidth() {
        // Grid 1200 px, default 3: tiles of about 400 px are wanted.
        assertEquals(3, columns(1000));
        assertEquals(4, columns(1600));
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-mdpi")
    public void narrowLayoutKeepsTheDefaultCount() {
        // A 1600 px recycler still gets 3 here, so the choice depends on the configured screen
        // width and not only on the recycler's width.
        assertEquals(3, columns(1600));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        // setContentView puts the recycler in the window's content frame, which is the parent it
        // is removed from below, detaching it from the window.
        activity.setContentView(recycler);
        // The adapter has no items and plain holders; only whether it stays attached is tested.
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        });
        assertNotNull(recycler.getAdapter());
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideConfigurationPrefersArgb8888() {
        Context context = RuntimeEnvironment.getApplication();
        // ManifestParser returns the GlideModule classes named in the manifest's meta-data, and
        // exactly one is expected.
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        // A one-element array lets the anonymous builder record the argument from inside its
        // method. If setDecodeFormat is never called, it stays null and the last assertion fails.
        final DecodeFormat[] format = new DecodeFormat[1];
        modules.get(0).applyOptions(context, new GlideBuilder(context) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
                format[0] = decodeFormat;
                // Calling super keeps the builder's normal behaviour while the value is captured.
                return super.setDecodeFormat(decodeFormat);
            }
        });
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format[0]);
    }
}
