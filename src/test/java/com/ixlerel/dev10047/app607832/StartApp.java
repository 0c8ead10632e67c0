/*
 * Launches every launcher activity that the package manager finds for this app under Robolectric
 * with native graphics. For each one it waits through host.run until the activity's recycler has
 * items, draws the window's decor view into a PNG under target/screens, and prints the texts that
 * Host.texts collects. One Host serves all activities and is closed when the loop ends.
 */
package com.ixlerel.dev10047.app607832;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: mvn -q -B test -Dtest=StartApp. Starts each launcher activity of the manifest in
 * Robolectric as the launcher would, lets its playlist load, writes target/screens/NAME.png and
 * prints the screen's visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (Host host = new Host()) {
            // setPackage limits the query to this app's own activities. Copies of this intent are
            // what each activity receives, so getIntent sees a launcher-style start.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(host.app.getPackageName());
            for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
                String name = info.activityInfo.name;
                // asSubclass throws ClassCastException if a resolved name is not an Activity,
                // which stops the whole run.
                Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type,
                        new Intent(launcher).setClassName(host.app, name)).setup().get();
                RecyclerView list = activity.findViewById(R.id.recycler);
                // The null check must come first, because getItemCount on a missing adapter would
                // throw inside the condition.
                host.run(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
                View decor = activity.getWindow().getDecorView();
                // Bitmap.createBitmap throws IllegalArgumentException when the width or height is
                // 0, so the decor view must already be laid out by setup.
                Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(bitmap));
                // Files are named by simple class name, so two activities with the same simple
                // name in different packages write the same PNG and the later one overwrites the
                // earlier.
                File png = new File("target/screens/" + type.getSimpleName() + ".png");
                png.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(png)) {
                    // The quality argument is ignored for lossless PNG.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("== " + name + " (" + png + ")");
                for (String text : Host.texts(activity)) {
                    System.out.println("   " + text);
                }
            }
        }
    }
}
