/*
 * Declares the common AsyncTask base for track lookups, with Object parameters and results, and
 * the callback through which a lookup hands back its open retriever or reports a failure.
 */
package com.ixlerel.dev10047.app607832;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** Base of the track-info tasks: each runs one lookup in the background and reports on the main thread. */
abstract class Task extends AsyncTask<Object, Void, Object> {

    /** Receives the retriever opened on the track; it is released after the call. */
    interface MetadataListener {
        void handleCompletedTask(MediaMetadataRetriever retriever, Task task);

        void handleTaskError(Task task);
    }
}
