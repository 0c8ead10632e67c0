package com.ixlerel.dev10047.app607832;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Shared by every instance and created on the first registerCache; maps a cache file name to
     * its map, and its entries outlive any one service instance.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Set in onCreate; every send method and receiver broadcasts through it, so none of them may
     * run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Optional outside listener; itemStatusListener forwards each status change to it after
     * broadcasting, and only when it is non-null.
     */
    private AudioCacheControl.StatusListener statusListener;
    /**
     * File name of the save in flight, or empty when none. startSaving skips a second save of the
     * same name, and AudioCacheSaverReceiver ignores results for any other name, so with saves of
     * "a" then "b" started back to back only the result for "b" is acted on.
     */
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File name of the load in flight, or empty when none; loadCache skips a repeat of it, and the
     * loader receiver reports CANCELLED, FILE_NOT_FOUND and plain ERROR only for this name.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of startForegroundNotification calls not yet matched by releaseForeground; the
     * service leaves the foreground only when this drops to zero.
     */
    private int foregroundCount;
    /**
     * Both fields hold System.currentTimeMillis values; hasUnsavedChanges compares them, so a
     * change counts as unsaved only when its time is strictly later than the last confirmed save.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * URIs whose downloads this service tracks; a tracked uri holds one foreground count, taken in
     * download() or on DOWNLOADING. Null rather than empty: addActiveDownload creates it and
     * removeActiveDownload drops it when its last uri goes.
     */
    private Set<String> activeDownloads;
    /**
     * Name of the file the current map belongs to. It stays empty until selectFile or switchCache
     * sets one, and while it is empty saveIfChanged has nothing to save, because startSaving needs
     * a non-empty name.
     */
    private String currentCacheFileName = "";
    // Cache file to load once the running save has finished
    private String pendingLoadFileName = "";
    /**
     * Reports a delete outcome from the map: DELETED with uri and path on success, otherwise ERROR
     * with a message naming the path. Each map that becomes current is given this listener.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onItemDeleted(String uri, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.sendDeleted(uri, path);
                return;
            }
            AudioCacheService.this.sendError(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Starting map before any file is chosen; it has no status listener until onCreate attaches
     * one. The 1024 is the same value getDefaultCacheSize returns.
     */
    private AudioCacheMap cache = new AudioCacheMap(1024, deleteListener);
    /**
     * Each item state change of the current map lands here: it stamps lastChangeTime so the map
     * counts as unsaved, broadcasts STATUS_CHANGE with the state's enum name and the uri, then
     * tells statusListener.
     */
    private AudioCacheControl.StatusListener itemStatusListener = new AudioCacheControl.StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheItemState state) {
            AudioCacheService.markChanged(AudioCacheService.this);
            AudioCacheService service = AudioCacheService.this;
            Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev10047.app607832.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.ixlerel.dev10047.app607832.extra.STATUS", state.name());
            intent.putExtra("com.ixlerel.dev10047.app607832.extra.FILE", uri);
            service.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(uri, state);
            }
        }
    };

    /**
     * Same value passed to each AudioCacheMap this class creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call must be matched by one releaseForeground. Repeated calls post the same
     * notification id, so they update one notification instead of adding more.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Called on each status change and after a load or merge; the new timestamp keeps
     * hasUnsavedChanges true until a later save is confirmed.
     */
    static void markChanged(AudioCacheService service) {
        service.lastChangeTime = System.currentTimeMillis();
    }

    // Asks AudioCacheUpdater to mark an item as downloaded in a cache file other than the current one
    static void requestSetDownloaded(AudioCacheService service, String cacheFileName, String key, String path,
            Intent intent) {
        // Does nothing unless the file name, key and path are all non-empty.
        if (cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty() && path != null
                && !path.isEmpty()) {
            Intent updaterIntent = new Intent("com.ixlerel.dev10047.app607832.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, service.getApplicationContext(), AudioCacheUpdater.class);
            // Every extra of the downloader broadcast is copied first, AUTOPLAY and
            // AUTOPLAY_INTENT included; the three putExtra calls below then overwrite the file
            // name, key and path.
            if (intent != null) {
                updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra("com.ixlerel.dev10047.app607832.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            updaterIntent.putExtra("com.ixlerel.dev10047.app607832.extra.KEY", key);
            updaterIntent.putExtra("com.ixlerel.dev10047.app607832.extra.PATH", path);
            // The outcome comes back as an AudioCacheUpdater SAVED, CANCELLED or ERROR broadcast
            // to AudioCacheUpdaterReceiver.
            ContextCompat.startForegroundService(service, updaterIntent);
        }
    }

    /**
     * Adds or replaces the map for a file name, or removes the entry when map is null; a null or
     * empty name is ignored. ConcurrentHashMap rejects null values, so a null map has to become a
     * remove.
     */
    public static void registerCache(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(fileName, map);
                    return;
                }
                caches.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name; switchCache and mergeAndDelete read null as not loaded.
     */
    public static AudioCacheMap getCache(String fileName) {
        return fileName != null && fileName.length() > 0 && caches != null ? caches.get(fileName) : null;
    }

    /**
     * Sets the key notfound_ plus the file name to true in the private preferences file
     * AudioCacheService; requestLoad reads the same key and skips the file while it is set.
     * apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver as a foreground service for a non-empty name and a map, unless a save
     * of that same name is already in flight. The map is registered under the name, and
     * savingFileName is set before the start, so an immediate second call is skipped. Results
     * arrive in AudioCacheSaverReceiver.
     */
    private void startSaving(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, map);
            intent.putExtra("com.ixlerel.dev10047.app607832.extra.FILENAME", fileName);
            this.savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With no registered map, an empty map (holding the current items when merge is set) becomes
     * current at once and the file loads in the background. When LOADED arrives for this file,
     * openMerged folds the items gathered meanwhile into the loaded map.
     */
    private void switchCache(String fileName, boolean merge) {
        AudioCacheMap map = getCache(fileName);
        if (map == null) {
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(1024, deleteListener);
            cache.statusListener = itemStatusListener;
            // With merge set, the items of the map being replaced go into the new one, so items
            // gathered before a file was chosen are kept.
            if (merge && previous != null) {
                cache.merge(previous);
            }
            registerCache(fileName, cache);
            // loadCache records the name in loadingFileName; its LOADED result is applied only if
            // fileName is still current, which the assignment below sets up.
            loadCache(fileName);
        } else {
            // Both listeners are replaced, so the registered map's deletes and state changes reach
            // this service whatever it carried before.
            map.deleteListener = deleteListener;
            map.statusListener = itemStatusListener;
            // The map != cache test skips merging the current map into itself, which happens when
            // the current map is already the one registered for fileName.
            if (merge && cache != null && map != cache) {
                map.merge(cache);
            }
            cache = map;
        }
        this.currentCacheFileName = fileName;
    }

    // Merges a loaded cache file into the current cache and deletes that file
    static boolean mergeAndDelete(AudioCacheService service, String fileName) {
        // Returns false and changes nothing when the name is empty, names the current file or has
        // no registered map. Example: current "b", LOADED with merge for "a": a's map takes in b's
        // items, becomes current and is registered under "b"; file "a" is deleted, flagged not
        // found and dropped from the registry.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(service.currentCacheFileName)) {
            AudioCacheMap map = getCache(fileName);
            if (map != null) {
                if (map != null) {
                    map.deleteListener = service.deleteListener;
                    map.statusListener = service.itemStatusListener;
                    if (map != service.cache && service.cache != null) {
                        map.merge(service.cache);
                    }
                    service.cache = map;
                    // Registering under the current name lets a later switchCache back to this
                    // file find the merged map.
                    registerCache(service.currentCacheFileName, service.cache);
                }
                File fileStreamPath = service.getFileStreamPath(fileName);
                String absolutePath = fileStreamPath.getAbsolutePath();
                if (fileStreamPath.exists()) {
                    // Deletion runs asynchronously and its result is ignored; the flag and
                    // registry updates below do not wait for it.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public final void onDeleted(boolean deleted) {
                        }
                    }).execute(new String[]{absolutePath});
                }
                // The flag keeps requestLoad from asking to merge this file again.
                markNotFound(service, fileName);
                if (fileName != null && fileName.length() > 0 && caches != null) {
                    caches.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a save of the current file only when a change is newer than the last confirmed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentCacheFileName, cache);
        }
    }

    /**
     * Used for a plain LOADED of the current file: switchCache takes whatever map is now
     * registered under the name and, if it differs from the current one, merges the current items
     * into it.
     */
    static void openMerged(AudioCacheService service, String fileName) {
        service.switchCache(fileName, true);
    }

    /**
     * Sent by download() instead of starting a transfer when the cached file still exists.
     */
    private void sendAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev10047.app607832.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixlerel.dev10047.app607832.extra.FROM_URI", uri);
        intent.putExtra("com.ixlerel.dev10047.app607832.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called only when AudioCacheSaver reports SAVED for the name in savingFileName.
     */
    static void markSaved(AudioCacheService service) {
        service.lastSaveTime = System.currentTimeMillis();
    }

    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused for each download notification on the audio_cache channel created in
     * onCreate. Callers change its text and progress before each build, so a progress bar set
     * earlier stays until the next PROGRESS update replaces it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)).setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Null-safe; removing an untracked uri changes nothing. An empty set is not kept, so
     * activeDownloads returns to null.
     */
    static void removeActiveDownload(AudioCacheService service, String uri) {
        if (service.activeDownloads != null) {
            service.activeDownloads.remove(uri);
            if (service.activeDownloads.isEmpty()) {
                service.activeDownloads = null;
            }
        }
    }

    // Leaves the foreground state once no download holds it any more
    static void releaseForeground(AudioCacheService service) {
        // Clamped at zero so extra releases cannot leave a negative count. Example: two downloads
        // give 2; the first finish drops it to 1 and the notification stays; the second drops it
        // to 0, saves unsaved changes, and stopForeground(true) removes the notification.
        service.foregroundCount--;
        if (service.foregroundCount <= 0) {
            service.foregroundCount = 0;
            service.saveIfChanged();
            service.stopForeground(true);
        }
    }

    /**
     * The backslash is used only when no slash is present. For example,
     * "a/b/c.mp3" gives "c.mp3", "x\\y.mp3" gives "y.mp3", a name ending in '/' gives "", and null
     * gives "".
     */
    static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int lastIndexOf = path.lastIndexOf('/');
        if (lastIndexOf < 0) {
            lastIndexOf = path.lastIndexOf('\\');
        }
        if (lastIndexOf >= 0) {
            // Step past the separator so it is not part of the result.
            lastIndexOf++;
            path = path.substring(lastIndexOf);
        }
        return path;
    }

    /**
     * Always saves the current map, under whatever file name is given.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, cache);
    }

    /**
     * ArraySet holds each uri once, so tracking the same uri twice leaves one entry.
     */
    private void addActiveDownload(String uri) {
        if (activeDownloads == null) {
            activeDownloads = new ArraySet<>();
        }
        activeDownloads.add(uri);
    }

    /**
     * Starts AudioCacheLoader as a plain started service for a non-empty name, unless that name is
     * already loading. Unlike requestLoad, this intent sets no MERGE_AND_DELETE extra.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ixlerel.dev10047.app607832.extra.FILENAME", fileName);
            this.loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * This and the setters below do nothing when cache is null, as after onDestroy.
     */
    public final void setItemSize(String uri, int size) {
        if (cache != null) {
            cache.setItemSize(uri, size);
        }
    }

    public final void setItemSizeAndState(String uri, int size, CacheItem.CacheItemState state) {
        if (cache != null) {
            cache.setItemSizeAndState(uri, size, state);
        }
    }

    public final void setItemState(String uri, CacheItem.CacheItemState state) {
        if (cache != null) {
            cache.setItemState(uri, state);
        }
    }

    /**
     * Sent after a download finishes, by the downloader receiver for the current map and by the
     * updater receiver for another file.
     */
    final void sendDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev10047.app607832.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixlerel.dev10047.app607832.extra.FROM_URI", uri);
        intent.putExtra("com.ixlerel.dev10047.app607832.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(String uri, boolean flag) {
        if (cache != null) {
            cache.setItemFlag(uri, flag);
        }
    }

    /**
     * Returns true when the uri is already tracked, already cached or its transfer was started;
     * false for a null or empty uri, no map, or caching turned off in CachePreferences. The
     * foreground count rises first, so the cached and false exits release it at once, while a
     * started transfer keeps it until a receiver sees its outcome.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before entering the foreground, so a repeat request for a running download
        // neither counts twice nor starts a second transfer.
        if (isDownloading(uri)) {
            return true;
        }
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        if (cache != null && uri != null && uri.length() > 0) {
            // A cached item is reused only when overwrite is false and its file still exists; a
            // missing file falls through to a new download.
            if (!overwrite && cache.isCached(uri)) {
                String path = cache.getItemPath(uri);
                if (new File(path).exists()) {
                    cache.setItemState(uri, CacheItem.CacheItemState.READY);
                    sendAlreadyInCache(uri, path);
                    releaseForeground(this);
                    return true;
                }
            }
            if (CachePreferences.isCacheEnabled()) {
                // QUEUED is set before the downloader starts, so cancelDownload can already cancel
                // it.
                cache.setItemState(uri, CacheItem.CacheItemState.QUEUED);
                new File(cache.getCacheDirectory()).mkdirs();
                // A new file name is stored first, so getItemPath below returns the path for it.
                String fileName = cache.generateFileName(uri);
                cache.setItemFileName(uri, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ixlerel.dev10047.app607832.extra.FROM_URI", uri);
                intent.putExtra("com.ixlerel.dev10047.app607832.extra.TO_PATH", cache.getItemPath(uri));
                intent.putExtra("com.ixlerel.dev10047.app607832.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ixlerel.dev10047.app607832.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver reads AUDIO_CACHE_FILENAME from the downloader's
                // broadcasts and compares it with currentCacheFileName; results for another file
                // are sent on to AudioCacheUpdater.
                intent.putExtra("com.ixlerel.dev10047.app607832.extra.AUDIO_CACHE_FILENAME", currentCacheFileName);
                intent.putExtra("com.ixlerel.dev10047.app607832.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.ixlerel.dev10047.app607832.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only steers the reuse check above; the downloader is
                // always sent false.
                intent.putExtra("com.ixlerel.dev10047.app607832.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.ixlerel.dev10047.app607832.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableTypes);
                startService(intent);
                // Tracked before any broadcast can be handled, so the DOWNLOADING broadcast finds
                // the uri and does not raise the foreground count a second time.
                addActiveDownload(uri);
                return true;
            }
        }
        // Reached for a null or empty uri, a missing map or a disabled cache; undoes the count
        // taken above.
        releaseForeground(this);
        return false;
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getCacheDirectory();
        }
        return "";
    }

    final void sendDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev10047.app607832.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixlerel.dev10047.app607832.extra.FROM_URI", uri);
        intent.putExtra("com.ixlerel.dev10047.app607832.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE; used when a save or load fails
     * or a download error carries no message.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev10047.app607832.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixlerel.dev10047.app607832.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader with MERGE_AND_DELETE set; the loader receiver's merge path then
     * calls mergeAndDelete on LOADED and markNotFound on FILE_NOT_FOUND. fileName must not be
     * null. Files flagged by markNotFound and the current file are skipped, and loadingFileName is
     * left alone.
     */
    public final void requestLoad(String fileName) {
        if (fileName.length() > 0) {
            int length = fileName.length();
            boolean notFound = false;
            if (length > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(currentCacheFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev10047.app607832.extra.FILENAME", fileName);
                intent.putExtra("com.ixlerel.dev10047.app607832.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Error for one file or uri, with the message in ERROR_MESSAGE.
     */
    final void sendError(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev10047.app607832.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixlerel.dev10047.app607832.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixlerel.dev10047.app607832.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * fileName must not be null; empty is ignored and the current file changes nothing. Without a
     * current name the startup map merges into the chosen file's map. Otherwise the current map is
     * registered and saved, then switched away from without merging. Example: current "a", select
     * "b": "a" is registered and saved, then b's registered map becomes current, or a new one
     * while "b" loads.
     */
    public final void selectFile(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentCacheFileName)) {
                    return;
                }
                if (currentCacheFileName == null || currentCacheFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                // Registration keeps a's map reachable through getCache, so switching back to "a"
                // reuses it instead of loading again.
                registerCache(currentCacheFileName, cache);
                saveCache(currentCacheFileName);
            }
            switchCache(fileName, false);
        }
    }

    final boolean isDownloading(String uri) {
        return activeDownloads != null && uri != null && activeDownloads.contains(uri);
    }

    public final boolean downloadFile(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled; the state change and foreground release
     * follow from the downloader's CANCELLED broadcast.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheItemState state = cache.getItemState(uri);
            if (state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING) {
                Intent intent = new Intent("com.ixlerel.dev10047.app607832.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ixlerel.dev10047.app607832.extra.FROM_URI", uri);
                intent.putExtra("com.ixlerel.dev10047.app607832.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ixlerel.dev10047.app607832.extra.AUDIO_CACHE_FILENAME", currentCacheFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for a cached item while caching is enabled, even though the deletion finishes
     * later and may fail; the outcome is broadcast as DELETED or ERROR. A file already gone only
     * resets flag and state, with no DELETED broadcast, and an empty path returns true with
     * nothing changed.
     */
    public final boolean deleteItem(String uri) {
        if (cache != null && uri != null && uri.length() > 0 && CachePreferences.isCacheEnabled()
                && cache.isCached(uri)) {
            String path = cache.getItemPath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public final void onDeleted(boolean deleted) {
                            if (deleted) {
                                AudioCacheService.this.cache.setItemFlag(uri, false);
                                AudioCacheService.this.cache.setItemState(uri, CacheItem.CacheItemState.READY);
                                AudioCacheService.this.sendDeleted(uri, path);
                                return;
                            }
                            AudioCacheService.this.sendError(uri,
                                    AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(new String[]{path});
                } else {
                    cache.setItemFlag(uri, false);
                    cache.setItemState(uri, CacheItem.CacheItemState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when the map is gone.
     */
    public final CacheItem getItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        if (cache != null) {
            return cache.hasItem(uri);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    public final String getItemPath(String uri) {
        if (cache != null) {
            return cache.getItemPath(uri);
        }
        return "";
    }

    public final String getItemFileName(String uri) {
        if (cache != null) {
            return cache.getItemFileName(uri);
        }
        return "";
    }

    /**
     * Sent after both a plain load of the current file and a merge.
     */
    final void sendLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev10047.app607832.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixlerel.dev10047.app607832.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev10047.app607832.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixlerel.dev10047.app607832.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Prepares what the other methods rely on: the broadcast manager, the notification channel,
     * the current map with its status listener, and the four receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8.0 notifications need a channel; this one uses the id audio_cache that the
        // builder posts to, low importance, hidden on the lock screen, with no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing map or the shared EMPTY map with a new one before the status listener
        // is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(1024, deleteListener);
        }
        cache.statusListener = itemStatusListener;
        // Each receiver is registered once per instance and unregistered and nulled in onDestroy.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev10047.app607832.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev10047.app607832.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixlerel.dev10047.app607832.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev10047.app607832.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev10047.app607832.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.ixlerel.dev10047.app607832.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ixlerel.dev10047.app607832.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ixlerel.dev10047.app607832.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starts with no save in flight.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.ixlerel.dev10047.app607832.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ixlerel.dev10047.app607832.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ixlerel.dev10047.app607832.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ixlerel.dev10047.app607832.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Starts with no load in flight.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.ixlerel.dev10047.app607832.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.ixlerel.dev10047.app607832.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.ixlerel.dev10047.app607832.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no late broadcast touches the map after it is cleared
        // below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Unsaved changes go to the saver, which leaves the map registered in the static registry;
        // detaching the listeners stops that map from calling into this destroyed service.
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The intent and its action must be non-null. START only starts the service and SET_ITEM is
     * ignored. START_NOT_STICKY means the system does not restart the service after killing it
     * unless new start intents arrive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.ixlerel.dev10047.app607832.AudioCache.action.START")) {
            if (action.equals("com.ixlerel.dev10047.app607832.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.FILENAME");
                // A missing or empty FILENAME falls back to the current file; with both empty the
                // name stays null or empty and startSaving ignores it. With ONLY_IF_CHANGED set,
                // the save runs only when hasUnsavedChanges is true.
                if ((fileName == null || fileName.length() == 0) && currentCacheFileName != null
                        && currentCacheFileName.length() > 0) {
                    fileName = currentCacheFileName;
                }
                if (!intent.getBooleanExtra("com.ixlerel.dev10047.app607832.extra.ONLY_IF_CHANGED", false)
                        || hasUnsavedChanges()) {
                    saveCache(fileName);
                }
            } else if (action.equals("com.ixlerel.dev10047.app607832.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.FILENAME");
                // Same fallback to the current file as for SAVE_CACHE.
                loadCache((fileName == null || fileName.length() == 0) && currentCacheFileName != null
                        && currentCacheFileName.length() > 0 ? currentCacheFileName : fileName);
            } else if (!action.equals("com.ixlerel.dev10047.app607832.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.ixlerel.dev10047.app607832.AudioCache.action.DOWNLOAD")) {
                    download(intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.FROM_URI"),
                            intent.getBooleanExtra("com.ixlerel.dev10047.app607832.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.ixlerel.dev10047.app607832.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.ixlerel.dev10047.app607832.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.ixlerel.dev10047.app607832.AudioCache.action.DELETE")) {
                    deleteItem(intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.FROM_URI"));
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles results of requestSetDownloaded, downloads whose cache file was no longer current.
     * SAVED fires the autoplay intent if asked and reports DOWNLOADED, untracking and releasing
     * the uri if it is still tracked. A uri stays tracked here only when the current map did not
     * hold it, since the downloader receiver untracks the others. CANCELLED and ERROR only release
     * a tracked uri.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev10047.app607832.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.PATH");
                // These extras are read as the updater sends them; requestSetDownloaded copied
                // them into its request from the downloader broadcast.
                if (intent.getBooleanExtra("com.ixlerel.dev10047.app607832.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev10047.app607832.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                // Released at most once: the uri is untracked before the release, so a later
                // result for it finds nothing to release.
                if (AudioCacheService.this.isDownloading(key)) {
                    AudioCacheService.removeActiveDownload(AudioCacheService.this, key);
                    AudioCacheService.this.sendDownloaded(key, path);
                    AudioCacheService.releaseForeground(AudioCacheService.this);
                    return;
                }
                AudioCacheService.this.sendDownloaded(key, path);
            } else if ("com.ixlerel.dev10047.app607832.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.KEY");
                if (key == null || key.length() <= 0 || !AudioCacheService.this.isDownloading(key)) {
                    return;
                }
                AudioCacheService.removeActiveDownload(AudioCacheService.this, key);
                AudioCacheService.releaseForeground(AudioCacheService.this);
            } else if ("com.ixlerel.dev10047.app607832.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.KEY");
                if (key == null || key.length() <= 0 || !AudioCacheService.this.isDownloading(key)) {
                    return;
                }
                AudioCacheService.removeActiveDownload(AudioCacheService.this, key);
                AudioCacheService.releaseForeground(AudioCacheService.this);
            }
        }
    }

    /**
     * Turns FileDownloader broadcasts into item states, foreground changes and AudioCache
     * broadcasts. An event is applied to the current map when it belongs to the current file or
     * when that map already holds the uri, so a download started before a switch still updates an
     * item the new map shares.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.AUDIO_CACHE_FILENAME");
            // A missing file name counts as not current.
            boolean isCurrentCache = cacheFileName != null
                    && cacheFileName.equals(AudioCacheService.this.currentCacheFileName);
            if ("com.ixlerel.dev10047.app607832.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (isCurrentCache || AudioCacheService.this.cache.hasItem(uri))) {
                    String path = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.TO_PATH");
                    AudioCacheService.this.cache.setItemState(uri, CacheItem.CacheItemState.DOWNLOADING);
                    // The count is raised only for a uri not yet tracked, since download() already
                    // took one for its own. Example: download() makes the count 1 and tracks the
                    // uri; DOWNLOADING then leaves it at 1, while a transfer started elsewhere
                    // raises it to 1 here.
                    if (!AudioCacheService.this.isDownloading(uri)) {
                        AudioCacheService.this.startForegroundNotification(
                                AudioCacheService.this.getNotificationBuilder().setContentText("").build());
                    }
                    AudioCacheService.this.addActiveDownload(uri);
                    AudioCacheService service = AudioCacheService.this;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.ixlerel.dev10047.app607832.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.ixlerel.dev10047.app607832.extra.FROM_URI", uri);
                    broadcast.putExtra("com.ixlerel.dev10047.app607832.extra.TO_PATH", path);
                    service.broadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.ixlerel.dev10047.app607832.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cache.hasItem(uri)) {
                        String path = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.TO_PATH");
                        // Flag true with state DOWNLOADED; deleteItem later sets them back to
                        // false and READY.
                        AudioCacheService.this.cache.setItemFlag(uri, true);
                        AudioCacheService.this.cache.setItemState(uri, CacheItem.CacheItemState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.ixlerel.dev10047.app607832.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev10047.app607832.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Decide whether to release before removeActiveDownload, because removing
                        // the uri makes isDownloading false and the foreground count would then
                        // never be dropped for a tracked download. Only a tracked download holds
                        // the foreground state.
                        boolean release = AudioCacheService.this.isDownloading(uri);
                        AudioCacheService.removeActiveDownload(AudioCacheService.this, uri);
                        AudioCacheService.this.sendDownloaded(uri, path);
                        if (release) {
                            AudioCacheService.releaseForeground(AudioCacheService.this);
                        }
                    }
                    // A result for another file also goes to AudioCacheUpdater as SET_DOWNLOADED
                    // for that file. If the current map lacked the uri it is still tracked, and
                    // the updater's result releases it.
                    if (!isCurrentCache) {
                        String path = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.TO_PATH");
                        AudioCacheService.requestSetDownloaded(AudioCacheService.this, cacheFileName, uri,
                                path, intent);
                    }
                }
            } else if ("com.ixlerel.dev10047.app607832.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (isCurrentCache || AudioCacheService.this.cache.hasItem(uri))) {
                    // setProgress takes int, so byte counts above Integer.MAX_VALUE lose their
                    // high bits in the casts.
                    long progressBytes = intent.getLongExtra("com.ixlerel.dev10047.app607832.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.ixlerel.dev10047.app607832.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.TO_PATH");
                    String fileName = path != null ? AudioCacheService.getFileName(path) : "";
                    // Posted under the foreground notification's id, so the progress updates that
                    // notification in place; a null path shows an empty text.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.ixlerel.dev10047.app607832.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (isCurrentCache || AudioCacheService.this.cache.hasItem(uri))) {
                    AudioCacheService.this.cache.setItemState(uri, CacheItem.CacheItemState.CANCELLED);
                }
                // Only a download tracked here holds the foreground state, also one of a cache file
                // that is no longer the current one.
                if (AudioCacheService.this.isDownloading(uri)) {
                    AudioCacheService.removeActiveDownload(AudioCacheService.this, uri);
                    AudioCacheService.releaseForeground(AudioCacheService.this);
                }
            } else if ("com.ixlerel.dev10047.app607832.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (isCurrentCache || AudioCacheService.this.cache.hasItem(uri))) {
                    // A message from the downloader is passed on with the uri; without one, the
                    // generic error with an empty FILE is sent.
                    AudioCacheService.this.cache.setItemState(uri, CacheItem.CacheItemState.ERROR);
                    String message = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        AudioCacheService service = AudioCacheService.this;
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.ixlerel.dev10047.app607832.AudioCache.broadcast.ERROR");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra("com.ixlerel.dev10047.app607832.extra.FILE", uri);
                        broadcast.putExtra("com.ixlerel.dev10047.app607832.extra.ERROR_MESSAGE", message);
                        service.broadcastManager.sendBroadcast(broadcast);
                    } else {
                        AudioCacheService.this.sendError();
                    }
                }
                // Same release rule as for CANCELLED above.
                if (AudioCacheService.this.isDownloading(uri)) {
                    AudioCacheService.removeActiveDownload(AudioCacheService.this, uri);
                    AudioCacheService.releaseForeground(AudioCacheService.this);
                }
            }
        }
    }

    /**
     * Acts only on results for the name in savingFileName, so the result of a save overtaken by a
     * newer one is dropped. Each outcome clears savingFileName, allowing the next save of that
     * file, then starts any load waiting in pendingLoadFileName. Only SAVED stamps lastSaveTime;
     * CANCELLED and ERROR leave the changes counted as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev10047.app607832.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.markSaved(AudioCacheService.this);
                    AudioCacheService service = AudioCacheService.this;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.ixlerel.dev10047.app607832.AudioCache.broadcast.SAVED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.ixlerel.dev10047.app607832.extra.FILENAME", fileName);
                    service.broadcastManager.sendBroadcast(broadcast);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadFileName == null || AudioCacheService.this.pendingLoadFileName.length() <= 0) {
                        return;
                    }
                    // loadCache clears pendingLoadFileName itself when it starts; the assignment
                    // below also clears it when loadCache skipped the name because it is already
                    // loading.
                    AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFileName);
                    AudioCacheService.this.pendingLoadFileName = "";
                }
            } else if ("com.ixlerel.dev10047.app607832.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.sendCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadFileName == null || AudioCacheService.this.pendingLoadFileName.length() <= 0) {
                        return;
                    }
                    AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFileName);
                    AudioCacheService.this.pendingLoadFileName = "";
                }
            } else if ("com.ixlerel.dev10047.app607832.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // The generic error carries no file name; savingFileName is cleared so a later
                    // save can retry.
                    AudioCacheService.this.sendError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadFileName == null || AudioCacheService.this.pendingLoadFileName.length() <= 0) {
                        return;
                    }
                    AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFileName);
                    AudioCacheService.this.pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Results with MERGE_AND_DELETE set, as requestLoad asks for, take the merge path. Other
     * results, as loadCache asks for, apply only to the current file and to loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev10047.app607832.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.ixlerel.dev10047.app607832.extra.MERGE_AND_DELETE", false)) {
                        // True means the current map changed, so it is stamped unsaved and LOADED
                        // is reported; false, for no registered map or the current file, reports
                        // nothing.
                        if (AudioCacheService.mergeAndDelete(AudioCacheService.this, fileName)) {
                            AudioCacheService.markChanged(AudioCacheService.this);
                            AudioCacheService.this.sendLoaded(fileName);
                            return;
                        }
                    } else if (fileName.equals(AudioCacheService.this.currentCacheFileName)) {
                        AudioCacheService.openMerged(AudioCacheService.this, fileName);
                        if (fileName.equals(AudioCacheService.this.pendingLoadFileName)) {
                            AudioCacheService.this.pendingLoadFileName = "";
                        }
                        // Stamped as changed so the next saveIfChanged writes the merged result.
                        AudioCacheService.markChanged(AudioCacheService.this);
                        AudioCacheService.this.sendLoaded(fileName);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.ixlerel.dev10047.app607832.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.sendCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
                return;
            }
            if ("com.ixlerel.dev10047.app607832.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.FILENAME");
                // For a merge request the missing file is only flagged, so requestLoad does not
                // ask for it again; no error is broadcast.
                if (intent.getBooleanExtra("com.ixlerel.dev10047.app607832.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                // A plain load that finds no file reports the generic error and clears
                // loadingFileName; the current map stays as it is.
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.sendError();
                    AudioCacheService.this.loadingFileName = "";
                }
                return;
            }
            if ("com.ixlerel.dev10047.app607832.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.FILENAME");
                // Errors of merge requests are dropped silently; only an error for the load in
                // flight is reported.
                if (!intent.getBooleanExtra("com.ixlerel.dev10047.app607832.extra.MERGE_AND_DELETE", false)
                        && fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.sendError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }
}
