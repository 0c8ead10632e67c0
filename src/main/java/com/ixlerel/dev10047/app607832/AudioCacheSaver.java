/*
 * Saves an in-memory audio cache map to a named file on the IntentService worker thread, one
 * queued intent at a time. It reports each request as a local SAVED, CANCELLED or ERROR broadcast
 * that carries the request's extras. onStartCommand runs on the main thread before each intent is
 * queued. On Android O and later it puts the service in the foreground, and for a CANCEL action it
 * cancels the current task and stops the service. The volatile task field is what the worker and
 * the main thread share, and onDestroy also cancels it.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {

    /**
     * Holds the control of the most recent save. It is volatile because the worker assigns it
     * while onStartCommand and onDestroy read and cancel it on the main thread.
     */
    private volatile AudioCacheControl task;
    private LocalBroadcastManager broadcaster;
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;
    private static String CHANNEL_ID = "audio_cache";
    /**
     * Set when startForeground is called and cleared at each stopForeground, so the cleanup in
     * onHandleIntent and onDestroy runs at most once per foreground period.
     */
    private boolean inForeground;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Create notification default channel
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            // Channels exist only on O and later, matching the version check in onStartCommand
            // that posts to CHANNEL_ID. Low importance with no badge, lights or vibration keeps
            // the saving notice silent.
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
        // Signals a save that may still be running, so the worker's later isCancelled check
        // reports CANCELLED rather than SAVED.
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
        // A CANCEL was acted on in onStartCommand; it is no save request.
        if ("com.ixlerel.dev10047.app607832.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        boolean res = false;
        String filename = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // A null map or a null or empty filename skips the save entirely, which leaves res false
        // and produces the ERROR broadcast below.
        if (map!=null && filename!=null && filename.length()>0) {
            // onDestroy clears the field on the main thread, so the worker keeps its own reference.
            final AudioCacheControl saveTask = task = new DefaultAudioCacheControl();
            try {
                // The save receives the control object, so a CANCEL handled in onStartCommand
                // reaches it while it runs.
                map.save(this, filename, saveTask);
				Intent localIntent;
                // Cancellation is checked only after save returns, so a cancelled save still
                // counts as handled and sends CANCELLED instead of SAVED or ERROR.
                if (saveTask.isCancelled()) {
					localIntent = new Intent();
					localIntent.setAction("com.ixlerel.dev10047.app607832.AudioCacheSaver.broadcast.CANCELLED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent!=null) {
						localIntent.putExtras(intent.getExtras());
					}
					broadcaster.sendBroadcast(localIntent);
                } else {
					localIntent = new Intent();
					localIntent.setAction("com.ixlerel.dev10047.app607832.AudioCacheSaver.broadcast.SAVED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent!=null) {
						localIntent.putExtras(intent.getExtras());
					}
					broadcaster.sendBroadcast(localIntent);
				}
				// res is true after either SAVED or CANCELLED. Only the failed guard or an
				// IOException leaves it false.
				res = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        if (!res) {
			Intent localIntent = new Intent();
			localIntent.setAction("com.ixlerel.dev10047.app607832.AudioCacheSaver.broadcast.ERROR");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent!=null) {
				localIntent.putExtras(intent.getExtras());
			}
			broadcaster.sendBroadcast(localIntent);
		}

        // Foreground is dropped at the end of every handled intent, including the early-returning
        // CANCEL.
        if (inForeground){
            stopForeground(true);
            inForeground = false;
        }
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
            // CANCEL is acted on here, on the main thread, because the worker may still be busy
            // with an earlier save. stopSelf then leads to onDestroy.
            if (action!=null && action.equals("com.ixlerel.dev10047.app607832.AudioCacheSaver.action.CANCEL")) {
                if (task!=null)
                    task.cancel();
                stopForeground(true);
                inForeground = false;
                stopSelf();
            }
        }
        // The intent, including a CANCEL, is still passed on to the worker queue, where
        // onHandleIntent ignores a CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }


}
