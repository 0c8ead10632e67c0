/*
 * Opens a MediaMetadataRetriever on a track off the main thread. Back on the main thread, it
 * either hands the open retriever to a Task.MetadataListener or copies title, artist, album and
 * year into a TrackInfo for a TrackInfoCallback. The constructor sets exactly one of the two
 * receivers. The retriever is released as soon as the receiver returns, so a listener must read it
 * at once and must not keep it.
 */
package com.ixlerel.dev10047.app607832;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track given by file path or URL: execute(String uri). */
class FileMetadataTask extends Task {

    private final Task.MetadataListener listener;
    private final TrackInfoCallback callback;

    FileMetadataTask(Task.MetadataListener listener) {
        this.listener = listener;
        this.callback = null;
    }

    FileMetadataTask(TrackInfoCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    void setDataSource(MediaMetadataRetriever retriever, Object source) throws Exception {
        String uri = (String) source;
        // An http(s) source goes through the header-map overload, here with no headers. Anything
        // else is taken as a local path.
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }

    @Override
    protected Object doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, params[0]);
            return retriever;
        } catch (Exception e) {
            // A retriever that failed to open is released here, and null tells onPostExecute to
            // report an error.
            release(retriever);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        MediaMetadataRetriever retriever = (MediaMetadataRetriever) result;
        if (listener != null) {
            if (retriever != null) {
                listener.handleCompletedTask(retriever, this);
            } else {
                listener.handleTaskError(this);
            }
        } else {
            // On failure the callback still gets a TrackInfo, with none of the four fields set
            // here.
            TrackInfo info = new TrackInfo();
            if (retriever != null) {
                info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            }
            callback.onTrackInfo(info);
        }
        release(retriever);
    }

    @Override
    protected void onCancelled(Object result) {
        // A cancelled task skips onPostExecute, so the retriever opened in the background is
        // released here instead.
        release((MediaMetadataRetriever) result);
    }

    /**
     * Accepts null, because a failed open passes null, and ignores errors from release.
     */
    private static void release(MediaMetadataRetriever retriever) {
        if (retriever != null) {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
