/*
 * Gives the app's label resource as its id, and turns that id back into the label string for use
 * in share text.
 */
package com.ixlerel.dev10047.app607832;

import android.content.Context;

/** The app's identity for the share text: its id is the resource of its label. */
final class AppIdentity {

    private AppIdentity() {
    }

    static int getAppId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int appId) {
        return context.getString(appId);
    }
}
