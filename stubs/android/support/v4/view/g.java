// Stand-in for the minified support class android.support.v4.view.g (menu-item progress) that the
// screens call; no served library has this name. It hands on to the platform MenuItem action view.
package android.support.v4.view;

import android.view.MenuItem;

import com.ixlerel.dev10047.app607832.R;

public class g {

    /** Stops the progress shown on the item. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    /** Shows an indeterminate progress in place of the item's icon. */
    public static void b(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }
}
