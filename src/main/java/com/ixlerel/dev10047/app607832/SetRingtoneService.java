/*
 * Handles each request intent in turn on the IntentService worker thread. It reads the track, its
 * asset folder and the ringtone type from extras, creates a media store entry, and copies the
 * track's bytes into it from an asset, URL or file. It then sets that entry as the default sound.
 * On Android Q and later the media store supplies the output stream; before that, the file is
 * written under the public directory and registered by path. Any exception only leads to the ERROR
 * reply, so every request gets exactly one broadcast.
 */
package com.ixlerel.dev10047.app607832;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound: the track is copied into the media
 * store's Ringtones, Notifications or Alarms folder and made the default of its type. Replies
 * with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.ixlerel.dev10047.app607832.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = PREFIX + "ERROR";
        try {
            String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                    type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The file name is the last path segment of the track uri, e.g. "tracks/intro.mp3"
            // gives "intro.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            String mimeType = URLConnection.guessContentTypeFromName(name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store places and writes the file.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                // The entry is created first and then filled through its content uri.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                // The mkdirs result is not checked. A directory that cannot be made shows up as an
                // exception from FileOutputStream.
                dir.mkdirs();
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
                // Here the file is opened before the entry exists, and the entry points at it
                // through its DATA path.
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            InputStream in = item.isAsset() ?
                    getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri) :
                    item.uri.startsWith("http://") || item.uri.startsWith("https://") ?
                            new URL(item.uri).openStream() : new FileInputStream(item.uri);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Both streams are closed whether the copy succeeded or not.
                in.close();
                out.close();
            }
            // Only a created entry becomes the default. With no uri, the reply stays ERROR.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = PREFIX + "RINGTONE_SET";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent reply = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT to match, since every category of an
        // intent must appear in the filter.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
