// Stand-in for the ad service: it shows no ad and lets the screens run.
package com.ixlerel.dev10047.app607832;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void resume() {
    }
}
