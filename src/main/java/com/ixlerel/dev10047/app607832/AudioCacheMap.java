/*
 * Keeps an ordered, capped index from uri to CacheItem. The setters create missing items as they
 * go, so any write can push the count over capacity and evict the first-inserted item. save writes
 * the whole index as tab-separated text, and checkFile reads it back through put, so the same cap
 * and eviction apply on load.
 */
package com.ixlerel.dev10047.app607832;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache index: one CacheItem per uri, oldest first. Past its capacity the oldest item is dropped
 * and its cached file deleted. Used from the main thread and from the saver's worker, hence the
 * locking.
 *
 * The index file (in the app's files dir) has one line per item, its fields split by tabs:
 * uri, fileName, cached, size, state.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onItemDeleted(String uri, String path, boolean deleted);
    }

    /**
     * A shared instance with no items. Its getters return CacheItem.empty() for every uri.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    DeleteListener deleteListener;
    AudioCacheControl.StatusListener statusListener;
    private final int capacity;
    /**
     * The map is ordered by insertion. Putting an existing uri again keeps its place, so eviction
     * drops the first uri added, not the least recently used one.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap() {
        this(1024, null);
    }

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** The existing item, or a new one added for the uri. */
    private synchronized CacheItem item(String uri) {
        // This get-or-create means every setter adds an unknown uri, and that add can evict
        // another item.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            put(uri, item);
        }
        return item;
    }

    private synchronized void put(String uri, CacheItem item) {
        items.put(uri, item);
        // At most one entry is evicted per put. With capacity 1024, adding the 1025th uri removes
        // the first uri added.
        if (items.size() > capacity) {
            Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            // Only items flagged cached have a file to delete. The listener learns the path and
            // whether File.delete succeeded. An uncached item is dropped silently.
            if (entry.getValue().cached) {
                String path = getItemPath(entry.getValue());
                boolean deleted = new File(path).delete();
                if (deleteListener != null) {
                    deleteListener.onItemDeleted(entry.getKey(), path, deleted);
                }
            }
        }
    }

    /** Items of other replace this map's items of the same uri. */
    public synchronized void merge(AudioCacheMap other) {
        // The other map is locked while it is iterated so its contents stay still. Its CacheItem
        // objects are shared, not copied, so a later change to one is seen by both maps.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized void setItemSize(String uri, int size) {
        item(uri).size = size;
    }

    public void setItemSizeAndState(String uri, int size, CacheItem.CacheItemState state) {
        setItemSize(uri, size);
        setItemState(uri, state);
    }

    public void setItemState(String uri, CacheItem.CacheItemState state) {
        // Only the write is locked. The listener is read into a local and called after the lock is
        // released, so a listener that calls back into the map cannot block it.
        synchronized (this) {
            item(uri).state = state;
        }
        AudioCacheControl.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public synchronized void setItemFlag(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    public synchronized void setItemFileName(String uri, String fileName) {
        item(uri).fileName = fileName;
    }

    /** Records an absolute path, which getItemPath then returns as it is. */
    public synchronized void setPath(String uri, String path) {
        item(uri).fileName = path;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri gets CacheItem.empty() and is not added, unlike the setters.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    public synchronized CacheItem.CacheItemState getItemState(String uri) {
        return getItem(uri).state;
    }

    public synchronized String getItemFileName(String uri) {
        return getItem(uri).fileName;
    }

    /**
     * The absolute path of the item's file, or "" if it has none. Also answers for a file name of
     * the cache, as CacheSyncTask asks with an item's fileName.
     */
    public synchronized String getItemPath(String uri) {
        // The search by file name runs only when the argument is not a uri key, and the first
        // match in insertion order wins. For example, passing an item's fileName "x_song.mp3"
        // returns that item's full path.
        if (!items.containsKey(uri)) {
            for (CacheItem item : items.values()) {
                if (item.fileName.equals(uri)) {
                    return getItemPath(item);
                }
            }
        }
        return getItemPath(getItem(uri));
    }

    private String getItemPath(CacheItem item) {
        // An empty name gives "", and an absolute name from setPath is returned as it is. A
        // relative name is resolved under the cache directory, for example "x_song.mp3" becomes
        // <tmpdir>/audio/x_song.mp3.
        if (item.fileName.length() == 0 || new File(item.fileName).isAbsolute()) {
            return item.fileName;
        }
        return new File(getCacheDirectory(), item.fileName).getAbsolutePath();
    }

    /**
     * No Context reaches the map, so this is "audio" in java.io.tmpdir, which Android points at the
     * app's cache dir.
     */
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
    }

    public String generateFileName(String uri) {
        // The random UUID prefix keeps two uris whose guessed names match, such as .../a/song.mp3
        // and .../b/song.mp3, from sharing one cache file.
        return UUID.randomUUID() + "_" + URLUtil.guessFileName(uri, null, null);
    }

    public void save(Context context, String fileName, AudioCacheControl task) throws IOException {
        StringBuilder text = new StringBuilder();
        // The text is built under the lock, but the file is written outside it, so slow storage
        // does not block the setters.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                text.append(entry.getKey()).append('\t').append(item.fileName).append('\t').append(item.cached)
                        .append('\t').append(item.size).append('\t').append(item.state.name()).append('\n');
            }
        }
        // A cancelled save writes nothing, which leaves any earlier index file as it was.
        if (task.isCancelled()) {
            return;
        }
        // MODE_PRIVATE replaces the file's contents rather than appending to them.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(text.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Reads the index file into this map. Throws FileNotFoundException when there is none; stops
     * when the task is cancelled.
     */
    public void checkFile(Context context, String fileName, AudioCacheControl task) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.openFileInput(fileName), "UTF-8"))) {
            String line;
            // Cancellation is checked once per line. Items already read stay in the map.
            while ((line = reader.readLine()) != null && !task.isCancelled()) {
                // The -1 limit keeps empty fields, so an item with no file name still reads back
                // as "".
                String[] fields = line.split("\t", -1);
                CacheItem item = new CacheItem();
                item.fileName = fields[1];
                item.cached = Boolean.parseBoolean(fields[2]);
                item.size = Integer.parseInt(fields[3]);
                item.state = CacheItem.CacheItemState.valueOf(fields[4]);
                synchronized (this) {
                    // Loading goes through put, so a file longer than the capacity keeps only its
                    // last lines, and each eviction deletes that item's cached file.
                    put(fields[0], item);
                }
            }
        }
    }
}
