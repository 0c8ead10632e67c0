/*
 * Deletes one file off the main thread and hands the result of File.delete to the listener on the
 * main thread. Only the first path given to execute is used.
 */
package com.ixlerel.dev10047.app607832;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports back on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onDeleted(boolean deleted);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // False when the file was absent or could not be removed. The listener must not be null.
        listener.onDeleted(deleted);
    }
}
