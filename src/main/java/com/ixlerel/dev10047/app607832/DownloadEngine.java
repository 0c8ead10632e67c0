/*
 * Downloads one url into a file, blocking the calling thread, with a listener that sizes the
 * buffer, learns the expected length, sees progress and may stop. Status and content type are
 * checked before the file is created. The outer finally always disconnects, and the inner one
 * deletes the file unless the body was read to its end.
 */
package com.ixlerel.dev10047.app607832;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP GET of a url into a file, on the caller's thread.
 */
public final class DownloadEngine {

    public interface DownloadListener {
        int getBufferSize();

        /** Bytes written so far; returning true stops the download. */
        boolean onProgress(long bytes);

        void setTotalBytes(long bytes);
    }

    private DownloadEngine() {
    }

    /**
     * Throws IOException for an error status or an unacceptable content type, before the file is
     * opened. A download that fails or is stopped midway leaves no file behind.
     */
    public static void download(String url, File file, String acceptHeader,
            Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request; any status outside 200–299, e.g. 404 or 304, ends
            // here.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // "audio/mpeg; charset=x" becomes "audio/mpeg", and a missing header becomes "". The
            // set is checked by exact, case-sensitive match.
            String mimeType = type == null ? "" : type.split(";")[0].trim();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType);
            }
            // This is -1 when the server sends no length, and the final length check is then
            // skipped.
            long expected = connection.getContentLengthLong();
            listener.setTotalBytes(expected);
            // getBufferSize must return a positive size.
            byte[] buffer = new byte[listener.getBufferSize()];
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                long total = 0;
                int length;
                // Progress is reported once per full buffer and at the end.
                do {
                    length = 0;
                    int read;
                    // Fills the buffer fully unless the stream ends, so only the last chunk is
                    // short. E.g. with a buffer of 8192 and a body of 20000, the chunks are 8192,
                    // 8192 and 3616.
                    while (length < buffer.length && (read = in.read(buffer, length, buffer.length - length)) != -1) {
                        length += read;
                    }
                    out.write(buffer, 0, length);
                    total += length;
                } while (!listener.onProgress(total) && length == buffer.length);
                // A short last chunk with a known length that does not match means the body was
                // cut off.
                if (length < buffer.length && expected >= 0 && total != expected) {
                    throw new IOException("Connection closed after " + total + " of " + expected + " bytes");
                }
                // A stop after a full chunk leaves complete false, so the file is deleted and the
                // method returns without throwing.
                complete = length < buffer.length;
            } finally {
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
