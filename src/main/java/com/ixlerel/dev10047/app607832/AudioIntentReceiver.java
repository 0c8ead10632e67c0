/*
 * Declares a broadcast receiver whose onReceive ignores its context and intent, so deliveries have
 * no effect.
 */
package com.ixlerel.dev10047.app607832;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    public AudioIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
