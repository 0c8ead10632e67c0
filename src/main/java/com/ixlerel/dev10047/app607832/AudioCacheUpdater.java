/*
 * Marks one key of an on-disk audio cache as downloaded on the IntentService worker thread. For a
 * SET_DOWNLOADED request it runs checkFile on the named cache file into a fresh map, then sets the
 * key's path, flag and DOWNLOADED state. It saves the map back and reports SAVED, CANCELLED or
 * ERROR as a local broadcast carrying the request's extras. onStartCommand runs first on the main
 * thread: it enters the foreground on Android O and later, and it handles CANCEL immediately by
 * cancelling the current control and stopping the service. The volatile task field links the
 * threads. The worker installs a separate control for the check phase and for the save phase, and
 * onStartCommand and onDestroy cancel whichever one is current.
 */
package com.ixlerel.dev10047.app607832;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    private LocalBroadcastManager broadcaster;
    /**
     * Control of the phase now running. The worker nulls it after the check finishes or fails and
     * after a successful save, so a later cancel has no target. A cancelled save leaves it set.
     */
    private volatile AudioCacheControl task;
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;
    private static String CHANNEL_ID = "audio_cache";
    /**
     * Set by startForeground and cleared at each stopForeground, so cleanup happens once.
     */
    private boolean inForeground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Create notification default channel
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Signals whichever phase is running, so its isCancelled check breaks out with CANCELLED.
        if (task!=null) {
            task.cancel();
            task = null;
        }
        if (inForeground){
            stopForeground(true);
            inForeground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The label lets early exits skip the trailing broadcastError. Any path that falls out of
        // the nested checks sends ERROR. For example, a non-empty filename with an empty KEY extra
        // skips every inner block and reaches broadcastError.
        handle:
        if (intent != null) {
            final String action = intent.getAction();
            if("com.ixlerel.dev10047.app607832.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.AUDIO_CACHE_FILENAME");
                // All three extras, the filename, key and path, must be non-null and non-empty
                // before anything is read or written.
                if (filename!=null && filename.length()>0) {
                    final String key = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.KEY");
                    if (key!=null && key.length()>0) {
                        final String path = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.PATH");
                        if (path!=null && path.length()>0) {
                            // A fresh map, not the shared one from AudioCacheService. Its contents
                            // come only from checkFile on the named file.
                            final AudioCacheMap map = new AudioCacheMap();
                            // onDestroy clears the field on the main thread, so the worker keeps
                            // its own reference.
                            AudioCacheControl workerTask = task = new DefaultAudioCacheControl();
                            try {
                                // A missing file is not an error: the catch below falls through,
                                // and the entry is set and saved anyway.
                                map.checkFile(this, filename, workerTask);
                                // If the check was cancelled, the method returns with CANCELLED
                                // before any setter or save runs.
                                if (workerTask.isCancelled()) {
                                    broadcastCancelled(intent);
                                    task = null;
                                    break handle;
                                }
                                task = null;
                            } catch (FileNotFoundException e) {
                                // no cache file yet
                            } catch (IOException e) {
                                // Any other read failure aborts with ERROR and the file is not
                                // written.
                                e.printStackTrace();
                                broadcastError(intent);
                                task = null;
                                break handle;
                            }

                            // These three setters run on the map in this state whether or not
                            // checkFile found a file.
                            map.setPath(key, path);
                            map.setItemFlag(key, true);
                            map.setItemState(key, CacheItem.CacheItemState.DOWNLOADED);
                            boolean res = false;
                            if (filename!=null && filename.length()>0) {
                                // A new control is installed for the save, so a CANCEL arriving
                                // now cancels the save rather than the finished check.
                                workerTask = task = new DefaultAudioCacheControl();
                                try {
                                    map.save(this, filename, workerTask);
                                    // A cancelled save sends CANCELLED and skips SAVED. The task
                                    // is left pointing at the cancelled control.
                                    if (workerTask.isCancelled()) {
                                        broadcastCancelled(intent);
                                        break handle;
                                    }
                                    task = null;
                                    res = true;
									Intent localIntent = new Intent();
									localIntent.setAction("com.ixlerel.dev10047.app607832.AudioCacheUpdater.broadcast.SAVED");
									localIntent.addCategory(Intent.CATEGORY_DEFAULT);
									if (intent!=null) {
										localIntent.putExtras(intent.getExtras());
									}
									// SAVED carries the original extras, so receivers can match
									// the filename, key and path.
									broadcaster.sendBroadcast(localIntent);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // An IOException from save leaves res false, so control falls through
                            // to broadcastError.
                            if (res)
                                break handle;
                        }
                    }
                }
                broadcastError(intent);

            } else if ("com.ixlerel.dev10047.app607832.AudioCacheUpdater.action.CANCEL".equals(action)) {
            }
        }
        // Runs after every intent, including CANCEL and unrecognised actions, because the CANCEL
        // branch above does nothing on the worker.
        if (inForeground){
            stopForeground(true);
            inForeground = false;
        }
    }

    /**
     * Copies the request's extras so listeners can tell which update was cancelled.
     */
    private void broadcastCancelled(final Intent intent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.ixlerel.dev10047.app607832.AudioCacheUpdater.broadcast.CANCELLED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent!=null) {
			localIntent.putExtras(intent.getExtras());
		}
		broadcaster.sendBroadcast(localIntent);
    }
	
    /**
     * Copies the request's extras so listeners can tell which update failed. It is used for
     * missing extras, read failures and save failures.
     */
    private void broadcastError(final Intent intent) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.ixlerel.dev10047.app607832.AudioCacheUpdater.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent!=null) {
			localIntent.putExtras(intent.getExtras());
		}
		broadcaster.sendBroadcast(localIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                inForeground = true;
                startForeground(NOTIFICATION_ID, notification);
            }
            final String action = intent.getAction();
            // Handled on the main thread because the worker may be busy with an earlier request.
            // Cancelling the current control stops whichever phase is running, and stopSelf leads
            // to onDestroy.
            if (action!=null && action.equals("com.ixlerel.dev10047.app607832.AudioCacheUpdater.action.CANCEL")) {
                if (task!=null)
                    task.cancel();
                stopForeground(true);
                inForeground = false;
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
