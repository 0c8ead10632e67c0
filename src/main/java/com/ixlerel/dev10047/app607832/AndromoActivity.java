/*
 * Base activity for the app's screens. onCreate calls the subclass's layout hook, then sets up the
 * platform action bar and, if asked, the status bar colour. onPostCreate passes the primary colour
 * to onToolbarSwatchReady and queues onDelayedAdLoad. Subclasses change behaviour only by
 * overriding the boolean and string hooks, which all default to the plain case.
 */
package com.ixlerel.dev10047.app607832;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the generated screens. It sets the layout through the setContentView() hook, shows the
 * platform action bar in place of the toolbar, hands the toolbar colours to
 * onToolbarSwatchReady and asks for the delayed ad load once the screen is built.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /**
     * Decides whether Up can lead back to a parent screen: it can when another screen lies
     * below this one in its task.
     */
    public static class ParentResolver {
        public boolean isParentReachable(Activity activity, String theme) {
            return !activity.isTaskRoot();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before getActionBar is called, because the window decor, and so the
        // action bar, is installed when the content is set.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow shows for detail screens, or when a subclass reports a reachable
                // parent; both hooks return false here.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // This is off unless a subclass opts in. The status bar then takes the same primary colour
        // that onPostCreate passes as the toolbar swatch.
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The action bar stands in for the toolbar: its colour is the control bar background, and
        // -1 leaves the control tint to the toolbar theme.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        // Posting runs the ad load after the current main-thread message ends, so the screen is
        // fully built first. The isFinishing check skips it if finish() was called in the
        // meantime.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Layout hook, called from onCreate before it returns. */
    protected abstract void setContentView();

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /** background: the control bar colour; foreground: the control tint; -1 means none. */
    protected void onToolbarSwatchReady(int background, int foreground) {
    }

    public void onDelayedAdLoad() {
    }

    /** The base's menu step; true lets the menu show. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return true;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up just finishes this screen. The user returns to whatever lies below it in the
            // task, not to a named parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
