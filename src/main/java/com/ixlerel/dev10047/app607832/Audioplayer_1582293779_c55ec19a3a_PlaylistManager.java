/*
 * Runs playlist loading, expansion and saving as queued requests on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus in
 * a volatile field and in private SharedPreferences, so other components can poll it through the
 * static getStatus helpers. A loaded or expanded playlist is kept in a static field that EXPAND
 * and SAVE read, so they report an error unless an earlier LOAD or setCurrentPlaylist has filled
 * it. CANCEL is acted on in onStartCommand on the main thread, so it can flag the store or builder
 * while the worker is still busy with an earlier request.
 */
package com.ixlerel.dev10047.app607832;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ixlerel.dev10047.app607832.Playlist.PlaylistBuilder;
import com.ixlerel.dev10047.app607832.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582293779_c55ec19a3a_PlaylistManager extends IntentService
{
    /**
     * Request actions dispatched by onHandleIntent; CANCEL is also intercepted earlier in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.ixlerel.dev10047.app607832.Audioplayer_1582293779_c55ec19a3a.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.ixlerel.dev10047.app607832.Audioplayer_1582293779_c55ec19a3a.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.ixlerel.dev10047.app607832.Audioplayer_1582293779_c55ec19a3a.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.ixlerel.dev10047.app607832.Audioplayer_1582293779_c55ec19a3a.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev10047.app607832.Audioplayer_1582293779_c55ec19a3a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev10047.app607832.Audioplayer_1582293779_c55ec19a3a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev10047.app607832.Audioplayer_1582293779_c55ec19a3a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev10047.app607832.Audioplayer_1582293779_c55ec19a3a.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = "com.ixlerel.dev10047.app607832.Audioplayer_1582293779_c55ec19a3a.PlaylistManager.broadcast.ERROR";

    /**
     * Request extras; a missing MAX_AGE falls back to one day in onHandleIntent, while a value of
     * 0 or less turns the age check off.
     */
    private static final String EXTRA_FILENAME = "com.ixlerel.dev10047.app607832.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev10047.app607832.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev10047.app607832.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev10047.app607832.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev10047.app607832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev10047.app607832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev10047.app607832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extras this service adds to its own broadcasts: the status enum name and the playlist id.
     */
    private static final String EXTRA_STATUS = "com.ixlerel.dev10047.app607832.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev10047.app607832.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Hold the store and builder of the request in progress, so onStartCommand and onDestroy can
     * cancel them from the main thread.
     */
    private volatile PlaylistStore store;
    private volatile PlaylistBuilder builder;

    /**
     * Set by a CANCEL in onStartCommand and read by the worker in onHandleIntent.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager localBroadcast;

    /**
     * Passes a max age of 0, so playlists loaded with this intent are never rejected as stale.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582293779_c55ec19a3a_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public Audioplayer_1582293779_c55ec19a3a_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1582293779_c55ec19a3a_PlaylistManager");
    }

    /**
     * Returns the playlist, or null after recording STALE, NOT_FOUND or ERROR_LOADING; on a
     * cancelled or failed load without an exception it returns null and leaves the status the
     * caller set.
     */
    private Playlist loadPlaylistFile(final String filename, final long maxAgeMillisecs)
    {
        // Assigned to the field before loading, so a CANCEL arriving during store.load can mark
        // this store.
        store = new PlaylistStore();

        if (store != null)
        {
            try
            {
                // The age is measured from when loading started, not from when it finished.
                final long now = System.currentTimeMillis();
                store.load(this, filename);

                if (!(store.isCancelled() || store.hasFailed()))
                {
                    // Example: with a max age of 86400000 and a timestamp 172800000 ms before now,
                    // age exceeds the limit and the playlist is STALE; a timestamp in the future
                    // gives a negative age, also STALE.
                    final long age = now - store.timestamp;

                    if (maxAgeMillisecs > 0)
                    {
                        if (age < 0 || age > maxAgeMillisecs)
                        {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }

                    final Playlist playlist = store.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist here, before onHandleIntent stores it
                    // as current and broadcasts LOADED.
                    AudioService.onPlaylistLoaded(playlist);

                    return playlist;
                }
            }
            catch (final FileNotFoundException e)
            {
                // A missing file is reported as NOT_FOUND without a stack trace, unlike other I/O
                // errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Records SAVED and broadcasts the filename on success; a null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the field makes any later CANCEL target this save rather than an earlier
            // load.
            store = new PlaylistStore(playlist);

            if (store == null)
            {
                return;
            }

            try
            {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(filename);

                return;
            }
            catch (final IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    private void storeStatus(final String key, final PlaylistStatus st)
    {
        // Same preferences file that getStatus reads, so the status is visible to callers outside
        // this service.
        final SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev10047.app607832.Audioplayer_1582293779_c55ec19a3a.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(key, st.name());
                // commit writes synchronously, so a getStatus call right after setStatus sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * Keeps the in-memory status, used by onDestroy and broadcasts, and the persisted one in step.
     */
    private void setStatus(final PlaylistStatus st)
    {
        status = st;
        storeStatus("STATUS", st);
    }

    /**
     * Returns UNKNOWN if no status was ever stored; otherwise the last one written by setStatus,
     * which may outlive the service.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences("com.ixlerel.dev10047.app607832.Audioplayer_1582293779_c55ec19a3a.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
        {
            // The value was written with name(), so valueOf maps it back to the same constant.
            stat = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return stat;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Static, so it is shared by every instance of this service in the process and survives the
     * service being destroyed.
     */
    private static Playlist currentPlaylist;

    public static String getPrefsName()
    {
        return "com.ixlerel.dev10047.app607832.Audioplayer_1582293779_c55ec19a3a.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created here because every broadcast method uses it, and onCreate always runs before
        // onStartCommand and onHandleIntent.
        localBroadcast = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; only a load or save running under another status
        // is marked cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (store != null && (store.isLoading() || store.isSaving()))
            {
                store.state = PlaylistStore.LoadState.CANCELLED;
            }
        }

        // An expansion still running is cancelled whatever the status.
        if (builder != null && (builder.isStarted() || builder.isRunning()))
        {
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Carries the current status name so receivers can tell which step failed; filename and id are
     * added only when non-null.
     */
    private void broadcastError(final String filename, final String id)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (id != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Runs requests one at a time on the worker thread; each branch sets an in-progress status
     * first and ends in a final status and a broadcast.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylistFile(filename, maxAgeMillisecs);

                    // Checked after loading, so a load cancelled midway reports CANCELLED_LOADING
                    // even if loadPlaylistFile returned a playlist.
                    if (!(cancelled ||
                            (store != null && store.isCancelled()) ||
                            (builder != null && builder.isCancelled())))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                final Intent intntLoad = new Intent();
                                intntLoad.setAction(BROADCAST_PLAYLIST_LOADED);
                                intntLoad.addCategory(Intent.CATEGORY_DEFAULT);

                                // Becomes current before the broadcast is sent, so receivers
                                // calling getCurrentPlaylist get this playlist.
                                currentPlaylist = playlist;
                                intntLoad.putExtra(EXTRA_FILENAME, filename);
                                intntLoad.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                localBroadcast.sendBroadcast(intntLoad);
                            }
                        }
                        else
                        {
                            final Intent intntNotLoaded = new Intent();
                            intntNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intntNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status tells receivers why nothing was loaded, for example STALE
                            // or NOT_FOUND.
                            intntNotLoaded.putExtra(EXTRA_STATUS, status.name());
                            intntNotLoaded.putExtra(EXTRA_FILENAME, filename);

                            localBroadcast.sendBroadcast(intntNotLoaded);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // A null or empty filename is rejected without touching the store.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                // Rebuilds the current playlist with tracks read from four string-array resources
                // whose ids come with the intent.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = currentPlaylist;

                if (playlist != null)
                {
                    final String id = playlist.id;

                    // Ids default to 0 when absent, so the caller must supply all four for the
                    // lookups below.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null)
                    {
                        final Resources res = getResources();

                        if (res != null)
                        {
                            final String[] files;
                            final String[] titles;
                            final String[] descriptions;
                            final String[] trackTypes;

                            // Stored in the field so a CANCEL or onDestroy can stop the build
                            // while it runs.
                            builder = new PlaylistBuilder(playlist.id, playlist.title);

                            if (builder != null)
                            {
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);

                                // Copies the metadata of the current playlist so the expanded one
                                // keeps it; id and title go through the constructor.
                                builder.description = playlist.description;
                                builder.category = playlist.category;
                                builder.author = playlist.author;
                                builder.artworkUrl = playlist.artworkUrl;

                                expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation takes precedence even when build returned a playlist, which is
                    // then dropped.
                    if (builder != null && builder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, id);
                    }
                    else if (expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before it becomes current and is
                        // broadcast.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null)
                        {
                            final Intent intntExpanded = new Intent();
                            intntExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intntExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expanded;
                            intntExpanded.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                            localBroadcast.sendBroadcast(intntExpanded);
                        }

                        // Saving runs on this same worker thread, after EXPANDED has been
                        // broadcast, and replaces EXPANDED with SAVED or ERROR_SAVING.
                        if (saveAfter)
                        {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, id);
                    }
                }
                else
                {
                    // No current playlist means nothing to expand; the error carries neither
                    // filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is current at the time this request is handled, which
                // may differ from when it was sent.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // note: already handled in onStartCommand(...)
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
     * is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (store != null)
                {
                    // Marking the store CANCELLED lets a running load or save see it through
                    // isCancelled, which the LOAD branch checks.
                    store.state = PlaylistStore.LoadState.CANCELLED;
                }

                if (builder != null)
                {
                    builder.cancel();
                }

                // Stops the service once the queue is drained; onDestroy then cancels anything
                // still in progress.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
