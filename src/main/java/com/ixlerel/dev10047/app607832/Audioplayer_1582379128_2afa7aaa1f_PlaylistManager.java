/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread,
 * reports each outcome as a local broadcast, and records progress as a status held both in a field
 * and in private shared preferences. onHandleIntent picks the job by intent action. Load reads a
 * stored playlist and checks its age. Expand builds a new playlist from the current one plus four
 * string-array resources and can save it afterward. Save writes the current playlist to a file.
 * Cancel requests pass through onStartCommand on the main thread, where they flag the running
 * loader or builder. The static current playlist is read and replaced by these jobs and by other
 * classes through the static accessors.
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

public class Audioplayer_1582379128_2afa7aaa1f_PlaylistManager extends IntentService {

	/**
	 * Every action name shares this prefix, which getActionPrefix exposes to callers.
	 */
	private static final String ACTION_PREFIX = "com.ixlerel.dev10047.app607832.Audioplayer_1582379128_2afa7aaa1f.PlaylistManager.";
	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Preferences file holding the persisted status under the key "STATUS", so getStatus can
	 * report progress to callers that have no service instance.
	 */
	private static final String PREFS_NAME = "com.ixlerel.dev10047.app607832.Audioplayer_1582379128_2afa7aaa1f.PlaylistManager";
	
	private static final String EXTRA_PREFIX             = "com.ixlerel.dev10047.app607832.PlaylistManager.extra.";
	static final String EXTRA_FILENAME             = EXTRA_PREFIX + "FILENAME";

    /**
     * Ids of the string-array resources that expand reads; a missing extra yields 0.
     */
    static final String EXTRA_FILES_RES_ID         = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID        = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID   = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    
    private static final String ON_LOAD_ACTION_PREFIX    = "com.ixlerel.dev10047.app607832.Audioplayer_1582379128_2afa7aaa1f.PlaylistManager.broadcast.";
    static final String ON_PLAYLIST_LOADED   			 = ON_LOAD_ACTION_PREFIX + "PLAYLIST_LOADED";
    static final String ON_PLAYLIST_NOT_LOADED 			 = ON_LOAD_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String ON_PLAYLIST_EXPANDED      		 = ON_LOAD_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ON_PLAYLIST_SAVED        = ON_LOAD_ACTION_PREFIX + "PLAYLIST_SAVED";
    static final String ON_ERROR = ON_LOAD_ACTION_PREFIX + "ERROR";
    
    /**
     * A missing extra means one day; createLoadIntent puts 0, which turns the age check in
     * loadPlaylist off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS         = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS         			= EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID         		= EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING 		= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
	/**
	 * Static so it outlives each service instance; expand and save read it when their job starts,
	 * not when the intent is queued.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the worker thread and read by onDestroy on the main thread; its name is also sent
	 * in EXTRA_STATUS of error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status  = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set only by a cancel intent and never reset, so every later load or expand handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Replaced by each load and each save, so it always refers to the most recent store job;
	 * volatile because cancel touches it from the main thread.
	 */
	private volatile Playlist.PlaylistStore   loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	public Audioplayer_1582379128_2afa7aaa1f_PlaylistManager() {
		super("Audioplayer_1582379128_2afa7aaa1f_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * With max age 0 the test maxAgeMillis > 0 in loadPlaylist fails, so a playlist of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1582379128_2afa7aaa1f_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return i;
	}
	
	/**
	 * These checks read the persisted status, not the field, so they reflect the last status
	 * written, even by an instance that is gone.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast in this class goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// This runs before the intent is queued, so it can reach a job already running on the
			// worker thread; the loader is cancelled by setting its state directly.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
				stopSelf();
			}
		}
		// The cancel intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
        // A running save is left alone so the file is not cut short, while a running builder is
        // cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isStarted())) {
            expander.cancel();
        }
        super.onDestroy();
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
				final String filename 	= intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING and no load attempt.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading and wins even when a playlist came
                    // back, so the current playlist is then kept as it was.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent events = new Intent();
                            events.setAction(ON_PLAYLIST_LOADED);
                            events.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            events.putExtra(EXTRA_FILENAME, filename);
                            events.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(events);
                        }
                    } else {
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING; if the store failed
                        // without an exception, the status stays LOADING.
                        Intent events = new Intent();
                        events.setAction(ON_PLAYLIST_NOT_LOADED);
                        events.addCategory(Intent.CATEGORY_DEFAULT);
                        events.putExtra(EXTRA_STATUS, status.name());
                        events.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(events);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Work on the playlist as it was when expanding started
                final Playlist source = currentPlaylist;
                String savedPlaylistId = null;
                Playlist playlist = null;
				
				// With no current playlist there is nothing to expand, so the error carries
				// neither filename nor id.
				if (source != null) {
                    savedPlaylistId = source.id;
					// Each id must name a string-array resource; getStringArray throws
					// Resources.NotFoundException otherwise, and nothing here catches it.
					final int filesId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename    = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off here, but a null one does not;
					// savePlaylist then reports ERROR_SAVING for it.
					final boolean saveAfter  = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
					} else if (source != null) {
						Resources res = getResources();
						if (res != null) {
                            // Kept in the field so a cancel intent or onDestroy can stop it while
                            // it builds.
                            expander = new Playlist.PlaylistBuilder(source.id, source.title);
                            if (expander != null) {
								String[] files        = res.getStringArray(filesId);
								String[] titles       = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes   = res.getStringArray(trackTypesId);
								
                                // Copied from the source so the expanded playlist keeps its
                                // folder, prefix, path and shuffle mode.
                                expander.folder = source.folder;
                                expander.prefix = source.prefix;
                                expander.path   = source.path;
                                expander.shuffleMode   = source.shuffleMode;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

                    // A builder cancelled mid-build wins over any playlist it returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, savedPlaylistId);
                    } else if (playlist != null) {
                        // The order is fixed: status EXPANDED, AudioService told, current playlist
                        // replaced, broadcast sent, then the optional save, which moves the status
                        // on to SAVING and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent events = new Intent();
                            events.setAction(ON_PLAYLIST_EXPANDED);
                            events.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            events.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(events);
                        }

                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, savedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			} else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current when this job runs; a null one ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
            }
		}
	}

    /**
     * The status name is always sent; filename and playlist id are added only when known, so
     * receivers must check before reading them.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent events = new Intent();
        events.setAction(ON_ERROR);
        events.addCategory(Intent.CATEGORY_DEFAULT);
        events.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            events.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            events.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(events);
    }

    /**
     * Returns the playlist only when it loads and is fresh enough, with status FRESH. For example,
     * with a one-day limit of 86400000 and a timestamp two days old, ageMillis is 172800000, so
     * the status becomes STALE and null is returned. A timestamp in the future gives a negative
     * age and is also STALE. A failed or cancelled load returns null and leaves the status as it
     * was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The store wraps the given playlist and takes over the loader field, so cancel and onDestroy
     * see the save. Success broadcasts the saved filename; an exception or invalid input sets
     * ERROR_SAVING and broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlist);
            if (loader != null) {
                   try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent events = new Intent();
        events.setAction(ON_PLAYLIST_SAVED);
        events.addCategory(Intent.CATEGORY_DEFAULT);
        events.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(events);
    }
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

    /**
     * Keeps the field and the persisted copy in step; every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so a getStatus call made right
                // after sees the new value.
                editor.commit();
            }
        }
    }

}
