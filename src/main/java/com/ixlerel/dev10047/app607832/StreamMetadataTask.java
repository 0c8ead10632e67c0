/*
 * Fetches the status page off the main thread, strips its HTML tags and parses the seven fields
 * into a ShoutcastMetadata. On the main thread it reports either that result, or the page with an
 * error code. The html and error fields carry a failure from the background step to onPostExecute.
 * A listener that does not override onLookupFailed gets the shared empty status instead.
 */
package com.ixlerel.dev10047.app607832;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status: execute(String streamUri) reads the SHOUTcast status page
 * 7.html of the stream's server, whose body is one comma-separated line:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate,
 * song title.
 */
class StreamMetadataTask extends Task {

    interface TrackLookupListener {
        void onLookupSucceeded(ShoutcastMetadata metadata);

        /**
         * html is the page text when one was read. error: -1 the page has no status line,
         * -2 the page could not be read, -3 the status line holds too few or non-numeric fields.
         */
        default void onLookupFailed(String html, int error) {
            onLookupSucceeded(ShoutcastMetadata.empty());
        }
    }

    private final TrackLookupListener listener;
    /**
     * Null unless the page was read. error stays 0 on success.
     */
    private String html;
    private int error;

    StreamMetadataTask(TrackLookupListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        try {
            html = read(new URL(new URL((String) params[0]), "/7.html"));
        } catch (IOException e) {
            error = -2;
            return null;
        }
        // Removing every tag leaves the body text, e.g. "<body>3,1,5,100,2,128,Song</body>"
        // becomes "3,1,5,100,2,128,Song".
        String line = html.replaceAll("<[^>]*>", "").trim();
        if (line.indexOf(',') < 0) {
            error = -1;
            return null;
        }
        // The limit of 7 keeps any commas inside the song title, so "A, B" stays one field.
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            // A line such as "3,1,5" splits into only three fields and ends here.
            error = -3;
            return null;
        }
        try {
            ShoutcastMetadata metadata = new ShoutcastMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            error = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result != null) {
            listener.onLookupSucceeded((ShoutcastMetadata) result);
        } else {
            listener.onLookupFailed(html, error);
        }
    }

    private static String read(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // SHOUTcast servers answer the status page only to a browser; others get the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // Both connecting and each read time out after 15 s, so a silent server ends as error -2
        // instead of hanging the task.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 counts as an unreadable page.
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            // Runs on every path, including a rejected status.
            connection.disconnect();
        }
    }
}
