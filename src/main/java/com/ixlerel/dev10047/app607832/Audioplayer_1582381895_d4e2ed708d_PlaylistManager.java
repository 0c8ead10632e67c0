/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread. Each
 * outcome is reported twice: as a PlaylistStatus saved in private SharedPreferences, and as a
 * local broadcast. Load reads a playlist through a Playlist.PlaylistStore and checks its age.
 * Expand builds a new playlist from the current one plus four string-array resources, and may then
 * save it. Save writes the current playlist. The current playlist lives in a static field that
 * successful load and expand broadcasts replace, so expand and save rely on an earlier load or
 * setCurrentPlaylist call. Cancel is acted on in onStartCommand on the main thread, by flagging
 * the running loader and expander.
 */
package com.ixlerel.dev10047.app607832;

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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1582381895_d4e2ed708d_PlaylistManager extends IntentService {

  /**
   * PREFS_NAME names the private preferences file that holds the persisted status, which
   * readStatus and the static is… helpers read back.
   */
  private static final String
      PREFIX                                = "com.ixlerel.dev10047.app607832.Audioplayer_1582381895_d4e2ed708d.PlaylistManager.",
      PREFS_NAME                            = "com.ixlerel.dev10047.app607832.Audioplayer_1582381895_d4e2ed708d.PlaylistManager";

  /**
   * Matched against the intent action in onHandleIntent, and for CANCEL also in onStartCommand.
   */
  private static final String
      ACTION_LOAD                           = "com.ixlerel.dev10047.app607832.Audioplayer_1582381895_d4e2ed708d.PlaylistManager.action.LOAD",
      ACTION_EXPAND                         = "com.ixlerel.dev10047.app607832.Audioplayer_1582381895_d4e2ed708d.PlaylistManager.action.EXPAND",
      ACTION_SAVE                           = "com.ixlerel.dev10047.app607832.Audioplayer_1582381895_d4e2ed708d.PlaylistManager.action.SAVE",
      ACTION_CANCEL                         = "com.ixlerel.dev10047.app607832.Audioplayer_1582381895_d4e2ed708d.PlaylistManager.action.CANCEL";

  // Broadcast actions
  private static final String
      BROADCAST_PLAYLIST_LOADED             = "com.ixlerel.dev10047.app607832.Audioplayer_1582381895_d4e2ed708d.PlaylistManager.broadcast.PLAYLIST_LOADED",
      BROADCAST_PLAYLIST_NOT_LOADED         = "com.ixlerel.dev10047.app607832.Audioplayer_1582381895_d4e2ed708d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
      BROADCAST_PLAYLIST_EXPANDED           = "com.ixlerel.dev10047.app607832.Audioplayer_1582381895_d4e2ed708d.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
      BROADCAST_PLAYLIST_SAVED              = "com.ixlerel.dev10047.app607832.Audioplayer_1582381895_d4e2ed708d.PlaylistManager.broadcast.PLAYLIST_SAVED",
      BROADCAST_ERROR                       = "com.ixlerel.dev10047.app607832.Audioplayer_1582381895_d4e2ed708d.PlaylistManager.broadcast.ERROR";

  // Parameters of actions
  private static final String
      EXTRA_FILENAME                        = "com.ixlerel.dev10047.app607832.PlaylistManager.extra.FILENAME",
      EXTRA_MAX_AGE_MILLISECS               = "com.ixlerel.dev10047.app607832.PlaylistManager.extra.MAX_AGE_MILLISECS",
      EXTRA_FILES_RES_ID                    = "com.ixlerel.dev10047.app607832.PlaylistManager.extra.FILES_RES_ID",
      EXTRA_TITLES_RES_ID                   = "com.ixlerel.dev10047.app607832.PlaylistManager.extra.TITLES_RES_ID",
      EXTRA_DESCRIPTIONS_RES_ID             = "com.ixlerel.dev10047.app607832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      EXTRA_TRACK_TYPES_RES_ID              = "com.ixlerel.dev10047.app607832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      EXTRA_SAVE_AFTER_EXPANDING            = "com.ixlerel.dev10047.app607832.PlaylistManager.extra.SAVE_AFTER_EXPANDING",

  // Additional information
      EXTRA_PLAYLIST_ID                     = "com.ixlerel.dev10047.app607832.PlaylistManager.extra.PLAYLIST_ID",
      EXTRA_STATUS                          = "com.ixlerel.dev10047.app607832.PlaylistManager.extra.STATUS";

  /**
   * Key under which setStatus stores PlaylistStatus.name().
   */
  private static final String
      PREF_STATUS                           = "STATUS";

  public static String getPrefix() {
    return PREFIX;
  }

  /**
   * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
   * setStatus mirrors every change into preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set on the main thread by a CANCEL intent and read on the worker thread between the steps of
   * LOAD and EXPAND.
   */
  private volatile boolean cancelled;
  private static Playlist currentPlaylist;

  // References to the running loader and expander for cancellation
  private volatile Playlist.PlaylistStore loader;
  /**
   * Each holds the store or builder the latest operation created, so onStartCommand and onDestroy
   * can flag it while the worker thread is still using it.
   */
  private volatile Playlist.PlaylistBuilder expander;

  /**
   * Created in onCreate, before any intent is handled; every broadcast goes through it.
   */
  private LocalBroadcastManager broadcastManager;

  public Audioplayer_1582381895_d4e2ed708d_PlaylistManager() {
    super("Audioplayer_1582381895_d4e2ed708d_PlaylistManager");
  }

  /**
   * Creates an intent that starts this service to perform action LOAD with the
   * given file.
   */
  static Intent createLoadIntent(Context context, String filename) {
    // Putting 0 disables the age check in loadPlaylist, which only applies when the limit is
    // greater than 0; an intent without this extra gets the one-day default instead.
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582381895_d4e2ed708d_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Load a playlist
        setStatus(PlaylistStatus.LOADING);

        // When the age extra is absent, the limit is 86 400 000 ms (24 × 60 × 60 × 1000).
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Default maximum age is one day
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

        // A null or empty name fails at once with ERROR_LOADING; a null name is sent without a
        // filename extra.
        if ((filename == null || "".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        // loadPlaylist sets the status itself (STALE, FRESH, NOT_FOUND or ERROR_LOADING) and
        // returns null in every case except a fresh load.
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Checked after loading finishes, so a cancel overrides whatever status loadPlaylist set,
        // even when a playlist came back; the expander field here is whatever builder the latest
        // EXPAND created.
        if (cancelled || (loader != null && loader.isCancelled())
                      || (expander != null && expander.isCancelled())) {
          // Broadcast cancelled
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // broadcastPlaylistLoaded also makes this playlist the current one.
        if (playlist != null) {
          broadcastPlaylistLoaded(filename, playlist);
        } else {
          // Broadcast not loaded
          Intent notLoadedIntent = new Intent();
          // A null result means stale, missing or unreadable; the status extra lets receivers tell
          // which, and it stays LOADING if the store reported failure without throwing.
          notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
          notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(notLoadedIntent);
        }

      } else if (ACTION_EXPAND.equals(action)) {
        // Expand playlist with array of files, titles and descriptions
        setStatus(PlaylistStatus.EXPANDING);

        // Use currently set playlist for expansion
        Playlist playlist = getCurrentPlaylist();

        // Nothing has been loaded or set, so there is nothing to expand; the error broadcast then
        // carries neither filename nor id.
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // Kept so the later cancel and error broadcasts can name the playlist.
        final String playlistId = playlist.id;

        // Now it's time to expand the current playlist by the read titles, description and files
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        // A missing resource-id extra defaults to 0; getStringArray throws
        // Resources.NotFoundException for an id that does not resolve, and nothing here catches
        // it.
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saving needs both the flag and a filename that is not empty; a null filename passes this
        // test, but savePlaylist then ends in ERROR_SAVING.
        final boolean saveAfterExpanding = !"".equals(filename)
            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        Playlist expandedPlaylist = null;

        // The cancel flag is only checked before building starts; a cancel during addTracks is
        // caught by the expander check further down.
        if (cancelled) {
          // Broadcast cancelled
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
        } else {
          // Get arrays from resources
          Resources res = getResources();
          if (res != null) {
            // Stored in the field before addTracks runs, so a cancel from the main thread can
            // reach the builder mid-run.
            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
            if (expander != null) {
              // Expand with arrays
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);

              // The builder constructor takes only id and title, so the remaining playlist
              // attributes are copied over by hand.
              expander.folder = playlist.folder;
              expander.cover = playlist.cover;
              expander.subfolder = playlist.subfolder;
              expander.description = playlist.description;
              expandedPlaylist = expander
                  .addTracks(files, titles, descriptions, trackTypes)
                  .build();
            }
          }
        }
        // expander.cancel() can be called from onStartCommand or onDestroy while addTracks runs,
        // so this check comes before the success path.
        if (expander != null && expander.isCancelled()) {
          // Broadcast cancelled
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        } else if (expandedPlaylist != null) {
          // Order matters: status EXPANDED first, then AudioService is told, then the broadcast
          // makes the expanded playlist current, and only then the optional save, which moves the
          // status to SAVING and then to SAVED or ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          // Broadcast expanded or save
          broadcastPlaylistExpanded(expandedPlaylist);
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        // Save always writes the current playlist; a null playlist or a null or empty filename
        // ends in ERROR_SAVING and an error broadcast.
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        Playlist playlist = null;

        // Use currently set playlist for saving
        playlist = getCurrentPlaylist();

        savePlaylist(playlist, filename);

      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must exist before onHandleIntent runs, because every outcome is broadcast through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // The loader is flagged cancelled only while it is loading, or saving outside a SAVING status;
    // a save in progress is left to finish.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
      // Don't interrupt saving thread
      loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
    }
    // Cancels the expander only if it has started or is running, so addTracks stops when the
    // service is destroyed.
    if (expander != null && (expander.isStarted() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches a
      // busy worker at once instead of waiting behind it; the intent is still passed to super, and
      // onHandleIntent then does nothing with it.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        if (expander != null) expander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Persisting each change lets other components query progress through readStatus without a
   * service instance.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    saveStatusPref(PREF_STATUS, status);
  }

  private void saveStatusPref(String key, PlaylistStatus status) {
    // Store status for habitual access
    SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor prefEditor = pref.edit();
      if (prefEditor != null) {
        prefEditor.putString(key, status.name());
        // commit writes synchronously; setStatus is only reached from onHandleIntent, so this
        // blocks the worker thread, not the main thread.
        prefEditor.commit();
      }
    }
  }

  /**
   * Reads the persisted status, so the answer reflects the last status written by any service
   * instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns the playlist only on a fresh, uncancelled, successful load; every other path returns
   * null after setting a status, except cancel and hasFailed, which leave the status unchanged.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    // Load playlist if it's there
    loader = new Playlist.PlaylistStore();
    if (loader == null) {
      return null;
    }

    Playlist playlist = null;
    try {
      // The time is taken before the load, so time spent reading the file does not count toward
      // the age.
      final long now = System.currentTimeMillis();
      loader.load(this, filename);
      if (loader.isCancelled() || loader.hasFailed()) return playlist;

      // For example, a limit of 86 400 000 and a timestamp 90 000 000 ms before now give an age of
      // 90 000 000, which is STALE; a timestamp after now gives a negative age and is stale too.
      final long playlistAge = now - loader.timestamp;
      if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
        setStatus(PlaylistStatus.STALE);
        return playlist;
      }

      playlist = loader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);

      // AudioService hears about fresh playlists only; the playlist becomes current later, in
      // broadcastPlaylistLoaded.
      AudioService.onPlaylistLoaded(playlist);
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);

    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, final String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      // Save playlist to file
      loader = new Playlist.PlaylistStore(playlist);
      // The loader field now wraps the playlist being saved, so onDestroy's check sees this store
      // rather than an earlier one.
      if (loader == null) {
        return;
      }

      try {
        loader.save(this, filename);
        // Success returns early; an IOException falls through to the shared error path below.
        setStatus(PlaylistStatus.SAVED);

        broadcastSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Reached for a null playlist, a null or empty filename, or a failed write.
    setStatus(PlaylistStatus.ERROR_SAVING);

    // Broadcast error
    broadcastError(filename, null);
  }

  static PlaylistStatus readStatus(ContextWrapper context) {
    // Read status from shared preferences
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (pref != null && pref.contains(PREF_STATUS)) {
      // valueOf throws IllegalArgumentException for a string that is not a constant name; only
      // saveStatusPref writes this key, using name().
      result = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  /**
   * Broadcast event to indicate that the playlist was loaded.
   */
  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    // Notify about loaded playlist
    Intent loadedIntent = new Intent();
    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Set before the broadcast, so receivers that call getCurrentPlaylist see the newly loaded
    // playlist.
    setCurrentPlaylist(playlist);
    loadedIntent.putExtra(EXTRA_FILENAME, filename);
    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(loadedIntent);
  }

  /**
   * Broadcast event to indicate that the playlist was expanded successfully.
   */
  private void broadcastPlaylistExpanded(Playlist playlist) {
    // Notify about successfully expanded playlist
    Intent expandedIntent = new Intent();
    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    setCurrentPlaylist(playlist);
    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(expandedIntent);
  }

  /**
   * Broadcast event to indicate that the playlist was saved successfully.
   */
  private void broadcastSaved(String filename) {
    // Notify about saved playlist
    Intent savedIntent = new Intent();
    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    savedIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(savedIntent);
  }

  /**
   * Broadcast event to indicate that an error occurred during loading,
   * expanding or saving.
   */
  private void broadcastError(String filename, String playlistId) {
    // Notify about error
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status extra lets a receiver tell apart cancel, load, expand and save failures; filename
    // and id are added only when not null.
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)   errorIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(errorIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
}
