/*
 * An IntentService that downloads one URL per queued intent to a local file and reports each stage
 * as a local broadcast carrying the request's extras. On the worker thread, onHandleIntent reads
 * the extras and calls downloadFile, which resolves the target file, holds a Wi-Fi lock and passes
 * a ProgressReporter to DownloadEngine.download. A CANCEL intent is handled in onStartCommand on
 * the main thread: if it matches the running URI, it sets both the service's and the reporter's
 * cancelled flags, and onProgress hands that flag back to the engine. The volatile fields fromUri,
 * timestamp and cancelled are shared between those two threads.
 */
package com.ixlerel.dev10047.app607832;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Turns engine callbacks into PROGRESS broadcasts and sizes the copy buffer; its own cancelled
     * flag is written from the main thread, so it is volatile.
     */
    final class ProgressReporter implements DownloadEngine.DownloadListener {

        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;
        private Intent intent;

        ProgressReporter(final String fromUri, final Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but never below 2 MiB (2 << 10 << 10 = 2,097,152). For
            // example, a 100 MB file gets a 5 MB buffer, a 10 MB file gets 2 MiB, and so does any
            // call made before setTotalBytes, while totalBytes is still 0.
            return Math.max((int) (0.05 * totalBytes), 2 << 10 << 10);
        }

        @Override
        public final boolean onProgress(long bytes) {
            // Once cancelled, no more progress is sent, and the flag itself is what the engine
            // receives.
            if (!cancelled) {
                broadcastProgress(fromUri, bytes, totalBytes, intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }
    }

    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    ProgressReporter progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the file on success or when an existing file is reused. Returns null for a null URL
     * or path, or after an IOException once ERROR has been broadcast. An IllegalArgumentException
     * for an unnamed directory target is not caught here.
     */
    private File downloadFile(final String url, String filename, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean needPermanent, Intent intent) {
        if (url != null && filename != null) {
            File file = new File(filename);

            // A directory target gets a name guessed from the URL; for example,
            // .../files/report.pdf saved to the Download directory becomes Download/report.pdf.
            if (file.isDirectory()) {
                String name = URLUtil.guessFileName(url, null, null);
                if (name != null) {
                    file = new File(file, name);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // With OVERWRITE false, an existing file is returned without a DOWNLOADING broadcast
            // or network use, and onHandleIntent still reports it as DOWNLOADED.
            if (!needPermanent && file.exists()) return file;


            // The lock is not reference counted, so the single release in finally undoes the
            // acquire. If acquiring fails, the failure is only printed and the download goes ahead
            // without the lock.
            final WifiManager.WifiLock wl = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-" + FileDownloader.class.getSimpleName());
            try {
                if (wl != null) {
                    wl.setReferenceCounted(false);
                    try {
                        wl.acquire();
                    } catch (UnsupportedOperationException uoe) {
                        uoe.printStackTrace();
                    }
                }

                // The resolved absolute path is what DOWNLOADING reports, so listeners see the
                // real file even when a directory was passed.
                filename = file.getAbsolutePath();
                broadcastDownloading(url, filename, intent);
                // The reporter is stored in the field before the transfer starts so a cancel
                // arriving mid-download can reach it; it gets a copy of the request intent for its
                // broadcasts.
                progressListener = new ProgressReporter(url, new Intent(intent));
                DownloadEngine.download(url, file, acceptHeader, unacceptableMimeTypes, progressListener);
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(url, e.getMessage(), intent);
            } finally {
                if (wl != null && wl.isHeld()) wl.release();
            }
        }
        return null;
    }

    /**
     * All five broadcast helpers copy the request's extras first and then add the event-specific
     * ones, so FROM_URI and the other event extras replace any same-named keys from the request.
     */
    private void broadcastCancelled(String uri, Intent sourceIntent) {
        Intent bcast = new Intent();
        bcast.setAction("com.ixlerel.dev10047.app607832.FileDownloader.broadcast.CANCELLED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) bcast.putExtras(sourceIntent.getExtras());
        bcast.putExtra("com.ixlerel.dev10047.app607832.extra.FROM_URI", uri);
        localBroadcastManager.sendBroadcast(bcast);
    }

    private void broadcastComplete(String fromUri, String toPath, Intent sourceIntent) {
        Intent bcast = new Intent();
        bcast.setAction("com.ixlerel.dev10047.app607832.FileDownloader.broadcast.DOWNLOADED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) bcast.putExtras(sourceIntent.getExtras());
        bcast.putExtra("com.ixlerel.dev10047.app607832.extra.FROM_URI", fromUri);
        bcast.putExtra("com.ixlerel.dev10047.app607832.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(bcast);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent) {
        Intent bcast = new Intent();
        bcast.setAction("com.ixlerel.dev10047.app607832.FileDownloader.broadcast.DOWNLOADING");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) bcast.putExtras(sourceIntent.getExtras());
        bcast.putExtra("com.ixlerel.dev10047.app607832.extra.FROM_URI", fromUri);
        bcast.putExtra("com.ixlerel.dev10047.app607832.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(bcast);
    }

    private void broadcastError(String fromUri, String errMsg, Intent sourceIntent) {
        Intent bcast = new Intent();
        bcast.setAction("com.ixlerel.dev10047.app607832.FileDownloader.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) bcast.putExtras(sourceIntent.getExtras());
        bcast.putExtra("com.ixlerel.dev10047.app607832.extra.FROM_URI", fromUri);
        bcast.putExtra("com.ixlerel.dev10047.app607832.extra.ERROR_MESSAGE", errMsg);
        localBroadcastManager.sendBroadcast(bcast);
    }

    private void broadcastProgress(String uri, long currentBytes, long totalBytes, Intent sourceIntent) {
        Intent bcast = new Intent();
        bcast.setAction("com.ixlerel.dev10047.app607832.FileDownloader.broadcast.PROGRESS");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) bcast.putExtras(sourceIntent.getExtras());
        bcast.putExtra("com.ixlerel.dev10047.app607832.extra.FROM_URI", uri);
        bcast.putExtra("com.ixlerel.dev10047.app607832.extra.PROGRESS_BYTES", currentBytes);
        bcast.putExtra("com.ixlerel.dev10047.app607832.extra.TOTAL_BYTES", totalBytes);
        localBroadcastManager.sendBroadcast(bcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags are raised before the superclass teardown so that a transfer still running is told
        // to stop.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was acted on (or ignored) in onStartCommand; it is queued only so that the
        // service stops once the downloads before it are done.
        if ("com.ixlerel.dev10047.app607832.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // fromUri and timestamp are kept in fields so onStartCommand can compare incoming cancels
        // against the running download; a missing TIMESTAMP reads as 0, which matches any cancel.
        fromUri = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.ixlerel.dev10047.app607832.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev10047.app607832.extra.UNACCEPTABLE_MIME_TYPES");
        // OVERWRITE defaults to true, meaning the file is fetched again even if it already exists.
        boolean needPermanentFile = intent.getBooleanExtra("com.ixlerel.dev10047.app607832.extra.OVERWRITE", true);
        if (fromUri != null && toPath != null) {
            File download = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, needPermanentFile, intent);
            // Cancellation is checked before the result, so a stopped transfer reports CANCELLED
            // even if a file object came back. A null result without a cancel means ERROR was
            // already sent.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else {
                if (download != null) {
                    broadcastComplete(fromUri, download.getAbsolutePath(), intent);
                }
            }
        } else {
            // Reached when the URI or path extra is missing; fromUri may then be null in the
            // broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.ixlerel.dev10047.app607832.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.FROM_URI");
                long ts = intent.getLongExtra("com.ixlerel.dev10047.app607832.extra.TIMESTAMP", 0L);
                // a cancel request older than the running download is ignored
                boolean matchTs = ts == 0L || timestamp == 0L || ts >= timestamp;
                // && binds tighter than ||, so a cancel with no URI stops whatever is running
                // regardless of timestamp. An empty URI never matches, and any other URI must
                // equal the running one and pass the timestamp test.
                if (uri == null || uri.length() > 0 && uri.equals(fromUri) && matchTs) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The superclass queues every intent, including CANCEL, which onHandleIntent then skips.
        return super.onStartCommand(intent, flags, startId);
    }
}
