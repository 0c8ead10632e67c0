/*
 * Holds a screen's ordered AudioItems with a current index, shuffle and repeat modes, and
 * descriptive strings, and moves that index for previous and next. PlaylistBuilder assembles a
 * playlist from parallel string arrays, turning each M3U playlist entry into single tracks, and
 * sets the static appContext that later asset reads need. PlaylistStore writes a playlist to a
 * JSON file and reads it back by copying its public non-static fields through reflection. A
 * builder made with a Context must have run once before an id-only builder expands an asset
 * playlist entry.
 */
package com.ixlerel.dev10047.app607832;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The ordered tracks of one player screen, its cursor, modes and identity. The id is the path
 * "&lt;screen&gt;/playlist_N"; its first segment is the asset folder of the playlist's tracks.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistKind { AUTOMATIC }

    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Kept by each PlaylistBuilder(Context). The managers build with (id, title) and no Context, so
     * expansion reads an asset playlist entry through this one.
     */
    static Context appContext;

    public String id;
    public String title;
    public String path;
    public String folder;
    public String description;
    public String author;
    public String category;
    public String artworkUrl;
    public String imageUrl;
    public String siteUrl;
    public String cover;
    public String subfolder;
    public String prefix;
    public String activityClassName;
    public PlaylistKind kind = PlaylistKind.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.AudioServiceState playerState = AudioService.AudioServiceState.Stopped;

    /**
     * The list is kept as passed in. The builder hands over a fresh copy, so later builder changes
     * never reach it.
     */
    private final List<AudioItem> items;
    /** The item indexes in play order in SHUFFLE; shuffle() reorders them, the list shown stays as it is. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * Set once shuffle() has run. step() shuffles on first use in SHUFFLE, so the play order is
     * random from the start.
     */
    private boolean shuffled;
    /**
     * -1 means no current track. setCurrentIndex and step keep this either -1 or a valid index.
     */
    private int currentIndex = -1;

    /**
     * order starts as 0..size-1, so an unshuffled order plays the same sequence as SEQUENTIAL.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /** True when the types array (or, for an empty type, the file) names a playlist entry. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // types is indexed by each files index, so it must be at least as long as files or this
        // throws.
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.of(types[i], files[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Playlists share no state but appContext, so there is nothing to bring in step. */
    public static void syncState() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index, including -1 for no current track, gives null instead of
        // throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        // The uri serves as the item's key, the same value indexOfUri searches by.
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An invalid index clears the selection instead of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Always wraps, whatever the repeat mode. From the first track, or from no current track, it
     * goes to the last.
     */
    public void previous() {
        step(-1, true);
    }

    /** A finished track repeats, moves on, or (repeat off, at the end) leaves no current item. */
    public void next(AdvanceReason reason) {
        // With ONE_TRACK, a completed track keeps its index so it plays again. A manual next still
        // moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return;
        }
        // A manual next wraps even when repeat is OFF.
        step(1, reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS);
    }

    /** Walks the list order, or the shuffled order in SHUFFLE (shuffled first if it never was). */
    private void step(int delta, boolean wrap) {
        boolean shuffle = shuffleMode == ShuffleMode.SHUFFLE;
        if (shuffle && !shuffled) {
            shuffle();
        }
        int size = items.size();
        // In SHUFFLE the position is where the current item sits in order, not its item index. A
        // current index of -1 gives -1, because indexOf finds nothing.
        int pos = shuffle ? order.indexOf(currentIndex) : currentIndex;
        // With no current item, forward starts at position 0 and backward at the last. Example:
        // size 5, position 4, delta +1 gives 5, which wraps to 0 below.
        pos = pos == -1 ? (delta > 0 ? 0 : size - 1) : pos + delta;
        if (pos < 0 || pos >= size) {
            // An empty list always ends at -1, which also keeps the modulo below from dividing by
            // zero.
            if (!wrap || size == 0) {
                currentIndex = -1;
                return;
            }
            // Adding size first turns -1 into size-1. The callers only pass delta ±1, so one wrap
            // is enough.
            pos = (pos + size) % size;
        }
        // Maps the position back to an item index through the shuffled order.
        currentIndex = shuffle ? order.get(pos) : pos;
    }

    public void shuffle() {
        // Only the play order changes. Item indexes and currentIndex stay valid, so the current
        // track is kept.
        Collections.shuffle(order);
        shuffled = true;
    }

    public int indexOf(AudioItem item) {
        // Compares by AudioItem equality, unlike indexOfUri, which compares uris. Gives -1 when
        // the item is absent.
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, so duplicate uris resolve to the lowest index.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Describes the same playlist: a reloaded or expanded copy has the same id. */
    public boolean isSameAs(Playlist other) {
        // Two playlists with no id count as the same only when they are one object.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    public boolean isEqualTo(Object other) {
        // Compares identity only, unlike isSameAs and isIdenticalTo.
        return other == this;
    }

    /** The same tracks in the same play order. */
    public boolean isIdenticalTo(Playlist other) {
        // Sizes and play orders must agree before the items are compared in pairs with
        // AudioItem.matches. The current index and the modes are not compared.
        if (other == null || other.size() != size() || !order.equals(other.order)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist from the four track arrays: in the screen from resources, in a
     * PlaylistManager from the arrays it read (EXPAND). A "playlist" entry is an M3U list (an asset
     * in the playlist's folder, a file, or an http(s) URL); it is read and each of its entries
     * becomes a track. That read may take long, so cancel() stops it between lines.
     */
    public static class PlaylistBuilder {
        public String path;
        public String activityClassName;
        public String description;
        public String author;
        public String category;
        public String artworkUrl;
        public String imageUrl;
        public String siteUrl;
        public String folder;
        public String prefix;
        public String cover;
        public String subfolder;
        public PlaylistKind kind = PlaylistKind.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private String id;
        private String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These are volatile so that a cancel() from another thread is seen by the adding loop,
         * and progress can be read from outside.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistBuilder(Context context) {
            // Sets the static appContext shared by every Playlist. Keeping the application context
            // means no activity is held.
            appContext = context.getApplicationContext();
        }

        /**
         * Leaves appContext untouched, so asset playlist entries rely on an earlier builder made
         * with a Context.
         */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks to this builder, so a path set on it before is kept. */
        public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            // All four arrays are indexed by the files index and must be at least as long as
            // files.
            return addTracks(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            // Stops at the first cancel or failed read. Tracks added before that stay in the
            // builder.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.of(types[i], files[i]);
                if (type != AudioItem.TrackType.PLAYLIST) {
                    // Each plain entry becomes one track, with the title and description from the
                    // arrays.
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    continue;
                }
                // running is true only while a playlist entry is read, so isRunning tells a slow
                // read apart from plain additions.
                running = true;
                try {
                    readPlaylist(files[i], descriptions[i]);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed read keeps the tracks added so far but makes build() return null.
                    failed = true;
                }
                running = false;
            }
            // Also cleared after a cancel, since the loop just ends.
            started = false;
            return this;
        }

        /** Reads an M3U list: "#EXTINF:seconds,title" lines name the entry that follows. */
        private void readPlaylist(String file, String description) throws IOException {
            // The source is chosen by its form: an http(s) URL, an absolute path, or else an asset
            // under the playlist folder, e.g. folder "news" and file "list.m3u" open asset
            // "news/list.m3u". Only the asset case needs appContext.
            InputStream in = file.startsWith("http://") || file.startsWith("https://") ? new URL(file).openStream()
                    : file.startsWith("/") ? new FileInputStream(file)
                    : appContext.getAssets().open(getFolder() + "/" + file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String entryTitle = null;
                for (String line = reader.readLine(); line != null && !cancelled; line = reader.readLine()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The title is everything after the first comma, e.g. "#EXTINF:120,Intro"
                        // gives "Intro". With no comma, indexOf gives -1 and the whole line is
                        // kept.
                        entryTitle = line.substring(line.indexOf(',') + 1);
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Without a preceding EXTINF, the location doubles as the title. Every
                        // entry gets the playlist entry's description and a type derived from the
                        // location alone.
                        items.add(new AudioItem(entryTitle != null ? entryTitle : line, description, line,
                                AudioItem.TrackType.of("", line)));
                        // Reset so that a title applies only to the entry right after it.
                        entryTitle = null;
                    }
                }
            } finally {
                // Runs after a cancel as well, and closing the reader closes the underlying stream
                // too.
                reader.close();
            }
        }

        /** The folder set, else the first segment of the path or id. */
        private String getFolder() {
            String key = path != null ? path : id;
            // Example: id "news/playlist_2" with no path or folder gives "news". With no folder,
            // path or id, the result is null.
            return folder != null || key == null ? folder : key.split("/")[0];
        }

        /** Null when an expansion failed to read a playlist entry. */
        public Playlist build() {
            // A cancelled builder has not failed, so it still builds from the tracks read so far.
            if (failed) {
                return null;
            }
            // Copies the list, so the builder can keep adding without changing this playlist.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            // id falls back to path, and path falls back to the id, so either one alone is enough.
            playlist.id = id != null ? id : path;
            playlist.title = title;
            playlist.path = path != null ? path : playlist.id;
            playlist.folder = getFolder();
            playlist.activityClassName = activityClassName;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artworkUrl = artworkUrl;
            playlist.imageUrl = imageUrl;
            playlist.siteUrl = siteUrl;
            playlist.prefix = prefix;
            playlist.cover = cover;
            playlist.subfolder = subfolder;
            playlist.kind = kind;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /** Tracks are being added. */
        public boolean isStarted() {
            return started;
        }

        /** A playlist entry is being read. */
        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Saves a playlist as a JSON file in the app's files dir, with the time of saving, and loads it
     * back: load reads the file and its timestamp, getPlaylist then makes the playlist.
     */
    public static class PlaylistStore {
        public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /** Set to CANCELLED from the main thread while the worker thread loads or saves. */
        public volatile LoadState state = LoadState.IDLE;
        /**
         * load sets this from the file, and save sets it to the moment of saving, in milliseconds
         * since the epoch.
         */
        public long timestamp;

        private Playlist playlist;
        /**
         * Set by load for getPlaylist, and rebuilt by save.
         */
        private JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            try {
                // The whole file is read as one string with its line breaks dropped, which JSON
                // text does not need.
                BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
                StringBuilder text = new StringBuilder();
                try {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        text.append(line);
                    }
                } finally {
                    reader.close();
                }
                json = new JSONObject(text.toString());
                // A file without a timestamp fails the load as a JSONException, which is then
                // turned into an IOException.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoadState.FAILED;
                // JSON errors surface as IOException, so callers handle one exception type. The
                // state is FAILED in both cases.
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            // A cancel set from another thread during the read is kept, not overwritten with
            // LOADED.
            if (state == LoadState.LOADING) {
                state = LoadState.LOADED;
            }
        }

        /**
         * Needs json, which only load or save sets, so one of them must have succeeded first.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    // Each track starts from AudioItem.empty() and gets the JSON values whose
                    // names match its public fields.
                    AudioItem item = AudioItem.empty();
                    readFields(tracks.getJSONObject(i), item);
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                // The playlist's own fields come from the top-level object, where items and
                // timestamp match no field. The current index and shuffle order are not stored, so
                // a loaded playlist has no current track and the unshuffled order.
                readFields(json, loaded);
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from Enum.valueOf when a stored enum name is
                // unknown.
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist given to the constructor, so the no-argument store has nothing to
         * save.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            try {
                json = new JSONObject();
                writeFields(playlist, json);
                JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    JSONObject track = new JSONObject();
                    writeFields(playlist.getItem(i), track);
                    tracks.put(track);
                }
                json.put("items", tracks);
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            state = LoadState.SAVED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        /** The public String and enum fields by name; the player state is not kept. */
        private static void writeFields(Object from, JSONObject to) throws JSONException {
            // getFields lists public fields, inherited ones included. Static ones such as
            // appContext are skipped, as are null values.
            for (Field field : from.getClass().getFields()) {
                try {
                    Object value = field.get(from);
                    if (!Modifier.isStatic(field.getModifiers()) && value != null
                            && !(value instanceof AudioService.AudioServiceState)) {
                        // Every value is stored as its toString, so enums go in by name and
                        // readFields can turn them back with valueOf.
                        to.put(field.getName(), value.toString());
                    }
                } catch (IllegalAccessException e) {
                    throw new JSONException(e.toString());
                }
            }
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static void readFields(JSONObject from, Object to) throws JSONException {
            for (Field field : to.getClass().getFields()) {
                // Only public instance fields named in the JSON are set. Other fields keep their
                // values.
                if (Modifier.isStatic(field.getModifiers()) || !from.has(field.getName())) {
                    continue;
                }
                String value = from.getString(field.getName());
                try {
                    // Any field that is not a String is taken to be an enum, so the value must be
                    // one of its constant names.
                    field.set(to, field.getType() == String.class ? value : Enum.valueOf((Class) field.getType(), value));
                } catch (IllegalAccessException e) {
                    throw new JSONException(e.toString());
                }
            }
        }
    }
}
