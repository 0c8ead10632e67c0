package com.ixlerel.dev10047.app607832;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. The current
 * status is kept in a field and also persisted to SharedPreferences, so the static query methods
 * can read it from other components.
 */
public class Audioplayer_1582175146_0ce42f64c9_PlaylistManager extends IntentService {

  private static final String BASE = "com.ixlerel.dev10047.app607832.Audioplayer_1582175146_0ce42f64c9.PlaylistManager";
  private static final String STATUS = "STATUS";
  private static final String ACTION_LOAD = BASE + ".action.LOAD";
  private static final String ACTION_SAVE = BASE + ".action.SAVE";
  private static final String ACTION_CANCEL = BASE + ".action.CANCEL";
  private static final String ACTION_EXPAND = BASE + ".action.EXPAND";
  private static final String EXTRA_FILENAME = "com.ixlerel.dev10047.app607832.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev10047.app607832.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev10047.app607832.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev10047.app607832.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev10047.app607832.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev10047.app607832.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev10047.app607832.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev10047.app607832.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.ixlerel.dev10047.app607832.PlaylistManager.extra.STATUS";
  private static final String BCAST_PLAYLIST_EXPANDED = BASE + ".broadcast.PLAYLIST_EXPANDED";
  private static final String BCAST_PLAYLIST_LOADED = BASE + ".broadcast.PLAYLIST_LOADED";
  private static final String BCAST_PLAYLIST_NOT_LOADED = BASE + ".broadcast.PLAYLIST_NOT_LOADED";
  private static final String BCAST_PLAYLIST_SAVED = BASE + ".broadcast.PLAYLIST_SAVED";
  private static final String BCAST_ERROR = BASE + ".broadcast.ERROR";
  /**
   * Static, so the playlist outlives any one service instance for as long as the process lives. It
   * is shared by load, expand and save.
   */
  private static Playlist loadedPlaylist = null;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel these
   * while onHandleIntent is working on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistBuilder builder;
  private volatile Playlist.PlaylistStore store;

  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  public Audioplayer_1582175146_0ce42f64c9_PlaylistManager() {
    super("Audioplayer_1582175146_0ce42f64c9_PlaylistManager");
  }


  /**
   * Creates {@link Intent} to load playlist from file.
   *
   * @param context  Context
   * @param filename name of file containing the playlist
   * @return an {@link Intent}
   */
  static Intent createLoadIntent(Context context, String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context,
        Audioplayer_1582175146_0ce42f64c9_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
    // onHandleIntent would default to one day.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Loads playlist stored in file using {@link Playlist.PlaylistStore}.
   *
   * @param filename      name of file to load
   * @param staleAgeMsecs max playlist age in milliseconds after which the
   *                      playlist is considered invalid
   * @return loaded Playlist or null
   */
  private Playlist loadPlaylist(String filename, long staleAgeMsecs) {
    Playlist playlist = null;
    store = new Playlist.PlaylistStore();
    if (store != null) {
      try {
        long currentTimeMsecs = System.currentTimeMillis();
        // Read playlist headers but don't yet load the entries:
        store.load(this, filename);
        // Continue only if the store has neither been cancelled nor failed:
        if (!store.isCancelled() && !store.hasFailed()) {
          // Check to see whether the store is stale,
          // or non-stale but with invalid timestamp:
          long playlistAgeMsecs =
              currentTimeMsecs - store.timestamp;
          // Example: with staleAgeMsecs 86,400,000 (one day) and a timestamp 90,000,000 ms old,
          // the playlist is STALE. A negative age (timestamp in the future) is also STALE. With 0,
          // nothing is ever stale.
          if (staleAgeMsecs > 0 &&
              (playlistAgeMsecs < 0 ||
                  playlistAgeMsecs > staleAgeMsecs)) {
            setStatus(PlaylistStatus.STALE);
            // Returns null; the caller then broadcasts PLAYLIST_NOT_LOADED carrying STALE.
            return playlist;
          }
          // Else it's fresh, load the playlist entries:
          playlist = store.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
      } catch (FileNotFoundException e) {
        // A missing file gets its own status and no stack trace, unlike other read errors.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Returns saved status for the specified context.
   *
   * @param context context for which to load status
   * @return saved status, or PlaylistStatus.UNKNOWN
   */
  static PlaylistStatus getSavedStatus(ContextWrapper context) {
    // PlaylistStatus.valueOf throws IllegalArgumentException if the stored string is not a
    // constant name.
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    // Must use the same preferences name as saveStatus, or the saved status is never seen.
    SharedPreferences prefs =
            context.getSharedPreferences(BASE, Context.MODE_PRIVATE);
    if (prefs != null &&
            prefs.contains(STATUS))
      playlistStatus = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  public static String getPackagePrefix() {
    // Prefix ends in '.', matching the ".action." and ".broadcast." names built from BASE.
    return BASE + '.';
  }

  /**
   * Sets the playlist kept in memory.
   *
   * @param p playlist to set
   */
  static void setLoadedPlaylist(Playlist p) {
    loadedPlaylist = p;
  }

  private void savePlaylist(Playlist p, String filename) {
    // A null or empty filename or playlist fails with ERROR_SAVING. A null filename is left out of
    // the error broadcast.
    if (p == null ||
        filename == null ||
        "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    store = new Playlist.PlaylistStore(p);
    if (store == null) return;
    try {
      store.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Every path calls this before broadcasting, so receivers reading the saved status and the
   * EXTRA_STATUS extra see the new value.
   */
  private void setStatus(PlaylistStatus s) {
    status = s;
    saveStatus(STATUS, s);
  }

  private void broadcastPlaylistSaved(String filename) {
    final Intent intent = new Intent();
    intent.setAction(BCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus val) {
    SharedPreferences prefs =
        getSharedPreferences(BASE, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString(key, val.name());
        // commit() writes synchronously, so the new status is stored before this method returns.
        ed.commit();
      }
    }
  }

  /**
   * EXTRA_STATUS comes from the status field, so setStatus must run before this call.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(BCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }


  /**
   * Gets loaded playlist.
   *
   * @return loaded playlist or null
   */
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * Returns true if the playlist is expanding, for the specified context.
   *
   * @param context context for which to check expanding state
   * @return true if the playlist is being expanded, otherwise false
   */
  static boolean isExpanding(ContextWrapper context) {
    return (getSavedStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns true if the playlist is loading or expanding, for the specified context.
   *
   * @param context context for which to check loading state
   * @return true if the playlist is being loaded or expanded, otherwise false
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus savedStatus = getSavedStatus(context);
    return (savedStatus == PlaylistStatus.LOADING ||
            savedStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns true if the playlist is saving or expanding, for the specified context.
   *
   * @param context context for which to check saving state
   * @return true if the playlist is being saved or expanded, otherwise false
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus savedStatus = getSavedStatus(context);
    return (savedStatus == PlaylistStatus.SAVING ||
            savedStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Cancel unfinished store and builder work
    // by the time the service dies:
    if (status != PlaylistStatus.SAVING) {
      if (store != null && (store.isLoading() || store.isSaving()))
        store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
    }
    if (builder != null && (builder.isStarted() || builder.isRunning()))
      builder.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // ACTION_CANCEL is also queued here by super.onStartCommand, but it matches no branch and is
    // ignored.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename =
            intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day only when the extra is absent; createLoadIntent always sets 0.
        final long maxAgeMsecs =
            intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                AlarmManager.INTERVAL_DAY);
        if (filename == null ||
            "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        final Playlist p = loadPlaylist(filename, maxAgeMsecs);
        // Checked after loading, so a load that completed after a cancel request is still reported
        // as CANCELLED_LOADING.
        if (cancelled ||
            (store != null && store.isCancelled()) ||
            (builder != null && builder.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (p != null) {
          broadcastPlaylist(p, filename);
          return;
        }
        // Reached for STALE, NOT_FOUND and ERROR_LOADING, or LOADING when the store had failed. The
        // status rides along in the broadcast.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }
      if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist p = null;
        Playlist srcPlaylist = loadedPlaylist;
        if (srcPlaylist != null) {
          // All four array ids must be supplied. The default 0 is not a valid resource id, so
          // getStringArray would throw Resources.NotFoundException.
          int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesArrayResId =
              intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsArrayResId =
              intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesArrayResId =
              intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename disables auto-save. A null filename passes this check, and
          // savePlaylist then rejects it with ERROR_SAVING.
          boolean autoSave = (!"".equals(filename) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, srcPlaylist.id);
            p = null;
          } else if (srcPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              builder = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.title);
              if (builder != null) {
                String files[] = resources.getStringArray(filesArrayResId);
                String titles[] = resources.getStringArray(titlesArrayResId);
                String descriptions[] = resources.getStringArray(descriptionsArrayResId);
                String trackTypes[] = resources.getStringArray(trackTypesArrayResId);
                builder.author = srcPlaylist.author;
                builder.imageUrl = srcPlaylist.imageUrl;
                builder.description = srcPlaylist.description;
                builder.siteUrl = srcPlaylist.siteUrl;
                p = builder.
                  addTracks(files, titles, descriptions, trackTypes).
                  build();
              }
            }
          }
          // Catches builder.cancel() called from onStartCommand while the tracks were being built.
          if (builder != null && builder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, srcPlaylist.id);
            return;
          }
          // Status moves EXPANDED, then SAVING, then SAVED (or ERROR_SAVING) when autoSave is on.
          // The expanded broadcast goes out before the save starts.
          if (p != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist. loadedPlaylist is replaced by it in
            // broadcastExpandedPlaylist.
            AudioService.onPlaylistExpanded(p);
            broadcastExpandedPlaylist(p);
            // If saving requested:
            if (autoSave) {
              savePlaylist(p, filename);
            }
            return;
          }
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, srcPlaylist.id);
          return;
        }
        // There is no playlist in memory to expand, so the error carries no playlist id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is in memory; null gives ERROR_SAVING.
        savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        return;
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread, so these flags reach a job already running on the worker thread.
    if (intent != null &&
        ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (store != null)
        store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
      if (builder != null)
        builder.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Broadcasts the expanded playlist to observers.
   * @param playlist playlist to broadcast
   */
  private void broadcastExpandedPlaylist(Playlist playlist) {
    if (playlist != null) {
      // Broadcast the result:
      final Intent intent = new Intent();
      intent.setAction(BCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Also keep it in memory:
      loadedPlaylist = playlist;

      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  /**
   * Broadcasts the loaded playlist to observers.
   * @param playlist playlist to broadcast
   * @param filename name of file containing playlist
   */
  private void broadcastPlaylist(Playlist playlist, String filename) {
    if (playlist != null) {
      // Broadcast the result:
      final Intent intent = new Intent();
      intent.setAction(BCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Also keep it in memory:
      loadedPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }
}
