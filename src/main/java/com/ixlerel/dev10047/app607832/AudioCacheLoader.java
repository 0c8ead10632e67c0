/*
 * Runs one index load per intent on the IntentService worker. It always ends with a broadcast, so
 * a requester gets a reply even for a missing filename.
 */
package com.ixlerel.dev10047.app607832;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache index named by FILENAME into a new map, registers it with AudioCacheService under
 * that name and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Holds the running load's token so onDestroy, on the main thread, can cancel it while the
     * worker is still reading. It is null between loads.
     */
    private AudioCacheControl task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.FILENAME");
        String result = "ERROR";
        // A missing or empty filename skips loading entirely, and the reply is ERROR.
        if (filename != null && filename.length() > 0) {
            AudioCacheMap map = new AudioCacheMap();
            task = new DefaultAudioCacheControl();
            try {
                map.checkFile(this, filename, task);
                // A cancelled load registers nothing, even though the map may already hold the
                // lines read so far.
                if (task.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    // Registered before the reply, which the service answers by reading it back.
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                // Any other read failure leaves the result as ERROR.
                e.printStackTrace();
            }
            task = null;
        }
        Intent broadcast = new Intent("com.ixlerel.dev10047.app607832.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras are copied onto the reply, so a receiver can tell which request
        // it answers. An example action is
        // "com.ixlerel.dev10047.app607832.AudioCacheLoader.broadcast.LOADED".
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
