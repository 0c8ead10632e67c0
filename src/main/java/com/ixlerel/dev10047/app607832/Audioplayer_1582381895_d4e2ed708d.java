/*
 * Runs an audio playlist screen: it shows the tracks in a list, drives playback through a bound
 * AudioService, and keeps the player bar in step with that service through local broadcasts. The
 * playlist comes from one of two places. It is built at once from resource arrays, or, when those
 * arrays need expanding, it is loaded or expanded in the background by the PlaylistManager
 * service, whose broadcasts replace the playlist field and pass it to the audio service. onStart
 * binds the audio and cache services and registers three receivers, and onStop undoes all of it,
 * so service-driven UI updates arrive only between those two calls. Row context menus set a track
 * as a system sound after the settings and storage permission steps, share it, manage cached
 * downloads, or open a track info dialog filled by background metadata tasks.
 */
package com.ixlerel.dev10047.app607832;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens to clicks on the player bar buttons and to row clicks and row context menu creation from
 * PlaylistAdapter; all three listener roles are passed to the adapter in refreshPlaylistView.
 */
public class Audioplayer_1582381895_d4e2ed708d extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean savedStateEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when no title view exists, saved as
     * "StatusText", and compared with the no_track string to decide whether the service's title
     * should replace it.
     */
    private String statusText;
    /**
     * Set when the playback service connects and cleared only in onDestroy. Most uses check it for
     * null first, and isPlayingThisPlaylist includes that check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set to true as soon as the bind is requested in onStart, not only on connection, so onStop
     * unbinds the cache connection even when it never connected.
     */
    private boolean cacheBound;
    /**
     * Null until the cache service connects and again after onStop. Each cache action checks it
     * and, where possible, falls back to sending an intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started on every cache service connection and cancelled in onStop, which also ends its item
     * loop early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog(2). onPrepareDialog(2) fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is captured on save, restored through a posted
     * scrollTo, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text for the sections of the track info dialog. A null or empty value hides the heading,
     * rule and text of its section in onPrepareDialog(2).
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. It is saved as
     * "GettingTrackInfo", and a restored non-null value makes onCreate treat the info dialog as
     * showing.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata lookup. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when a result is shown.
     */
    Task infoTask;
    /**
     * Uri of the last stream whose lookup returned no metadata. dialog 3 skips a new lookup for
     * that same uri and shows empty metadata instead. It is kept across recreation under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays must be expanded. The
     * playlist then comes from PlaylistManager, is saved in onStop, and is reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh starts track 0, if the service is
     * stopped or paused on another playlist; each of those paths clears it again.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * Remembers a request to show the refresh spinner made before the options menu existed.
     * onCreateOptionsMenu replays it, and it survives recreation through the saved state.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and a restored true value makes onCreate load the playlist with a maximum age of
     * 0.
     */
    boolean showingTrackInfo;

    /**
     * List shown in the RecyclerView. It may stay null until PlaylistManager broadcasts a loaded
     * or expanded playlist, which then replaces this reference.
     */
    private Playlist playlist;
    private AudioCacheControl cacheControl;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves it through AppIdentity; the share fallbacks use it to name the
     * app.
     */
    int appId = -1;
    /**
     * Sound type 1, 2 or 3 (ringtone, notification, alarm) and the row index of a set-as-sound
     * request. They are kept while permission dialogs or the settings screen are open, and reset
     * to -1 when the flow ends or is refused.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused, so each new message replaces the text of the
     * same toast.
     */
    private Toast toast = null;
    /**
     * Colors for the player bar. activeColor tints buttons and labels, inactiveColor tints mode
     * icons that are off; both are replaced in applyThemeColors.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBinding is set when a bind is requested and serviceBound when it connects. onStop
     * unbinds if either is set, and onStart binds only when neither is.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag gates a context menu entry or the share action, both when the menu is built and
     * when the choice is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the blinker applies on its next tick; it flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the activity's main looper; the lookup
     * results use it to reach the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. The first
     * service connection or list refresh that can use it plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the playback service. On connection it shows the service's state and reconciles
     * which Playlist object the activity and the service share.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceRef is read. The result is
            // checked for null below before the playlist is reconciled.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed first so the seek bar, times and title match the service before
            // blinking or playback starts.
            refreshPlayerUi();
            // onStop stops the blinker, so a paused track on this playlist has it started again
            // here.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.AudioServiceState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds an equivalent playlist, the activity adopts
                    // the service's instance. Current index and player state then come from the
                    // service, and the adapter is rebound to that instance.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Later plays start from position 0 and unpaused.
                        audioService.startPosition = 0;
                        audioService.setStartPaused(false);
                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service has no playlist or an empty one, so it is given the activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setStartPaused(false);
                }
                // A pending auto-play request wins over refreshPending; both are consumed so a
                // later connection does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else {
                    if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }
            // Icons follow the saved modes, which getShuffleMode and getRepeatMode read from
            // preferences first.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service. On connection it selects the cache file, requests a load of this
     * screen's cache data, and starts a CacheSyncTask to reconcile the list with the cache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Both file names are passed as they stand. The first is selected and the second is
            // queued for loading before the sync task reads cache items.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Audioplayer_1582381895_d4e2ed708d_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields from its background thread through this
            // reference.
            cacheSyncTask.activity = Audioplayer_1582381895_d4e2ed708d.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Only the flags are cleared here; audioCacheService itself is cleared in onStop.
            cacheControl = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused.
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // Flipping after each tick makes the time alternate between shown and hidden;
                // stopBlinking forces it back to visible.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It reposts itself only while the service reports
     * playing, so it stops when playback pauses or stops, and refreshPlayerUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the time label then shows
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The repost goes through the seek bar's own queue. It is skipped once seekBar
                    // is null after onStop, because the null check above ends the run.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Produces "audio_event": "Audio" lowercased to "audio" plus "_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display labels for error toasts. Every caller
     * passes one of those three types.
     */
    private String soundTypeName(int type) {
        String result;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            // Any other type throws IllegalArgumentException rather than returning a blank label.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * Example: title "Song", album "A" and artist "B" give "Song (A, B)". With a year "Y"
     * as well, the text is "Song (A, B, Y)". A remote item adds a space and its uri. An empty
     * title falls back to the uri, and a null item formats an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            // With a usable title the metadata is added in parentheses. Without one, the uri alone
            // is used and no parentheses are added.
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                if (album != null && album.length() > 0)
                    hasAlbum = true;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;
                if (year != null && year.length() > 0)
                    hasYear = true;

                // Present fields are joined by ", " in album, artist, year order, and missing ones
                // are skipped. For example, artist "B" alone gives "Song (B)", and year "Y" alone
                // gives "Song (Y)". With none of the three, the title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    String text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist)
                            text += ", " + artist;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear)
                            text += ", " + year;
                    } else {
                        if (hasYear)
                            text += year;
                    }
                    title = text + ")";
                }

                // Only remote items append their uri, so a shared text carries a link for web
                // tracks and not for local ones.
                if (item.hasWebUrl()) {
                    result = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    result = title;
                }
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0)
                    result = item.uri;
            }
        }

        // The result always goes through the listening_to format string, including an empty result
        // from a null item or missing uri.
        return getString(R.string.listening_to, result);
    }

    /**
     * Second step of setting a track as a system sound, after the write settings check. Type 1, 2
     * or 3 also serves as the permission request code, which onRequestPermissionsResult switches
     * on. The pending fields are written first because each asynchronous path reads them back
     * later.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingItemIndex = trackIndex;

        // Storage write permission is needed before SetRingtoneService is asked to act; without it
        // the request is deferred to the permission flow.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the explanation dialog comes first. Its
            // positive button requests the permission with the stored code, and the negative
            // button, any other button or a cancel drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // showPermissionDialog hands this same listener to both buttons,
                                // so the button is told apart only by which.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audioplayer_1582381895_d4e2ed708d.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
                return;
            }
            // Without a rationale the permission is requested at once. The answer arrives in
            // onRequestPermissionsResult, which completes and clears the pending request.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type
            );
            return;
        }
        // The permission is already granted, so the track is set right away. Types other than 1, 2
        // and 3 do nothing.
        switch (type) {
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Clearing here stops a later onActivityResult(50) from replaying this finished request.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
     * second makes the receiver expand the playlist from resources.
     */
    private void loadPlaylistFromFile(long millis) {
        Intent intent = new Intent("com.ixlerel.dev10047.app607832.Audioplayer_1582381895_d4e2ed708d.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1582381895_d4e2ed708d_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev10047.app607832.PlaylistManager.extra.FILENAME",
                "Audioplayer_1582381895_d4e2ed708d_playlist.json");
        // Callers pass 24*60*60*1000 = 86,400,000 ms (one day), or 0 from onCreate when the info
        // dialog was showing or pending.
        intent.putExtra("com.ixlerel.dev10047.app607832.PlaylistManager.extra.MAX_AGE_MILLISECS", millis);
        startService(intent);
    }

    /**
     * Shows stream info once a lookup has finished, or at once with empty metadata. The lookup
     * state is cleared right away, and the dialog swap is posted to the handler so it runs on the
     * main thread whichever thread called this.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) creates it anew and runs a fresh lookup in onPrepareDialog.
                    removeDialog(3);
                    fillStreamTrackInfo(item, info);
                    // A new info page starts at the top rather than at the previous dialog's
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A stream without usable metadata is remembered, so the next request skips
                    // the lookup.
                    if ((info == null || info == ShoutcastMetadata.empty()) && isDifferentFromLastHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    void clearTrackInfo() {
        infoTask = null;
        pendingTrackItem = null;
    }

    /** onPrepareDialog(2) fills the views from the fields when dialog 2 is shown. */
    void updateTrackInfoViews() {
    }

    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the dialog fields from stream metadata. The title gains the current song after two
     * line separators; for example, item "Radio" and song "Tune" give "Radio", a blank line, then
     * "Tune". The status block lists online or offline, current and unique listeners, peak,
     * maximum and bitrate, one per line.
     */
    private void fillStreamTrackInfo(AudioItem item, ShoutcastMetadata info) {
        String msg;
        // The metadata is compared by reference with ShoutcastMetadata.empty(); that object and
        // null both mean no metadata.
        if (info != null && info != ShoutcastMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + nl + nl + info.getSongTitle() : item.title;
            // A nonzero streamStatus selects the online text and zero selects offline.
            msg = getString(info.streamStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + nl
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + nl
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + nl
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + nl
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            msg = "";
        }

        trackInfoShoutcast = msg;
        // Streams have no artist, album or year here, so those sections are hidden in
        // onPrepareDialog(2); the description still comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Asks PlaylistManager to rebuild the playlist from the four resource arrays and save it
     * afterwards. Before sending the intent, a new playlist with the current modes and this
     * activity's class name is set as the manager's current playlist. The PLAYLIST_EXPANDED
     * broadcast then reads the manager's current playlist back.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev10047.app607832.Audioplayer_1582381895_d4e2ed708d.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audioplayer_1582381895_d4e2ed708d_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audioplayer_1582381895_d4e2ed708d/playlist_2";
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The static setter is called before startService, so the manager already holds this
        // playlist when the EXPAND intent is handled.
        Audioplayer_1582381895_d4e2ed708d_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlerel.dev10047.app607832.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1582381895_d4e2ed708d_track_files);
        intent.putExtra("com.ixlerel.dev10047.app607832.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1582381895_d4e2ed708d_track_titles);
        intent.putExtra("com.ixlerel.dev10047.app607832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1582381895_d4e2ed708d_track_descriptions);
        intent.putExtra("com.ixlerel.dev10047.app607832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1582381895_d4e2ed708d_track_types);
        intent.putExtra("com.ixlerel.dev10047.app607832.PlaylistManager.extra.FILENAME",
                "Audioplayer_1582381895_d4e2ed708d_playlist.json");
        // The manager saves the expanded list to the same JSON file that loadPlaylistFromFile
        // reads.
        intent.putExtra("com.ixlerel.dev10047.app607832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4
     * share, 6 info) and the item id carries the row index, which onContextItemSelected reads
     * back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // An invalid index leaves the menu empty, so nothing is shown for that row.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is offered only when the row has an item, since its handler needs
                // one.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check in setTrackAsSound.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1582381895_d4e2ed708d_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Possible parent screens come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared resolver with the "material" style name.
        return parentResolver.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the return from the write settings screen opened in
     * requestWriteSettingsPermission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // The result code is not consulted; the permission is checked again instead. When
                // it is granted, the stored request moves on to the storage permission step, and
                // when it is still denied, the request is dropped.
                if (canWriteSettings()) {
                    if (pendingRequestCode == -1 || pendingItemIndex == -1)
                        break;
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        // Other request codes, and this one afterwards, still reach the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player bar buttons by view id. Play, pause and stop talk to the service
     * through intents, while previous and next move only the local playlist when the service plays
     * another list.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();
        // Play hands the activity's playlist to the service and sends its play action for the
        // current index, with player type 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // Without a playlist the index defaults to 0.
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev10047.app607832.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.ixlerel.dev10047.app607832.extra.PLAYER_TYPE", 0);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, it moves to the previous track itself.
            // Otherwise only the local current index moves, and the list is redrawn to mark the
            // new row.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                // Without a playlist there is nothing to move, so an error toast is shown instead.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes, and each change shows a toast naming the new
            // mode.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast at each
            // step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles row menu choices. The item id is the row index set in onCreateItemContextMenu, and
     * the group id selects the action. Groups 11 to 19 cover cache and playback actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 is not a row index, so the superclass handles it.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        Intent intent = null;
        int groupId = item.getGroupId();
        // Group 6 opens the info flow in the else branch; all other groups go through the switch.
        if (groupId != 6) {
            switch (groupId) {
                case 1:
                    // Writable system settings lead straight to the storage permission step.
                    // Otherwise the settings screen is requested first, and both routes record the
                    // pending type and index.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(1, itemId);
                        else
                            requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(2, itemId);
                        else
                            requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(3, itemId);
                        else
                            requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    // Share builds its text from the chosen row. When that text is empty, it falls
                    // back to naming the app, and it starts the chooser only when an intent was
                    // built.
                    if (shareMenuEnabled) {
                        // Get the selected item via the context menu.
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String nowPlaying = buildNowPlayingText(selectedItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppIdentity.getAppName(this, appId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                // Download and then play. A play intent for the row is wrapped in a PendingIntent
                // and handed to the cache download. It carries the playlist id, the manager
                // prefix, the title, and a second PendingIntent that reloads the playlist file.
                // Live streams and items that are not cacheable are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator. With
                            // flags 0, PendingIntents matching an earlier one by intent and
                            // request code are reused with the older extras, so separate downloads
                            // would otherwise share one play intent.
                            int requestCode = IdGenerator.next();
                            Playlist playlistCopy = playlist;
                            String trackName = selectedItem.title;
                            Intent playIntent = new Intent("com.ixlerel.dev10047.app607832.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.ixlerel.dev10047.app607832.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.ixlerel.dev10047.app607832.extra.PLAYER_TYPE", 0);
                            if (playlistCopy != null)
                                playIntent.putExtra("com.ixlerel.dev10047.app607832.extra.PLAYLIST_ID",
                                        playlistCopy.id);
                            playIntent.putExtra("com.ixlerel.dev10047.app607832.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1582381895_d4e2ed708d_PlaylistManager.getPrefix());
                            if (trackName != null && !trackName.isEmpty())
                                playIntent.putExtra("com.ixlerel.dev10047.app607832.extra.TITLE", trackName);
                            Intent loadIntent = Audioplayer_1582381895_d4e2ed708d_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audioplayer_1582381895_d4e2ed708d_playlist.json");
                            playIntent.putExtra("com.ixlerel.dev10047.app607832.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // A null PendingIntent leads to the error toast below.
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent carries the same uri and autoplay PendingIntent to
                                // AudioCacheService.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true, autoPlayIntent);
                                } else {
                                    intent = new Intent("com.ixlerel.dev10047.app607832.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlerel.dev10047.app607832.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.ixlerel.dev10047.app607832.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlerel.dev10047.app607832.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only, with autoplay false, through the bound service or an intent. Live
                // streams and items that are not cacheable are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.ixlerel.dev10047.app607832.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev10047.app607832.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.ixlerel.dev10047.app607832.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(selectedItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound service; without it the choice does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:
                case 15:
                    playTrack(itemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the row is the service's current track in the
                    // same playlist, so choosing them on another row does nothing.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setStartPaused(false);
                        intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setStartPaused(false);
                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Restart seeks to 0 when the row is the current track and resets the cached size
                // for the row's key. For any other row only the size is reset, and only when the
                // cache service is bound. The list is redrawn when either happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updateNeeded = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setStartPaused(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemKey(itemId), 0);
                            }
                            updateNeeded = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemKey(itemId), 0);
                            updateNeeded = true;
                        }
                        if (updateNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached copy, through the bound service or through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.ixlerel.dev10047.app607832.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev10047.app607832.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteItem(selectedItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            // Info stores the chosen item and opens the progress dialog; onPrepareDialog(3) starts
            // the actual lookup.
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    pendingTrackItem = selectedItem;
                    showDialog(3);
                }
            }
        }

        return true;
    }

    /**
     * Builds the screen. The player controls are inflated, listeners are wired, saved state is
     * restored, and the playlist is either built now or requested from PlaylistManager. Theme
     * colors are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean showingInfo = false;

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1582381895_d4e2ed708d_activity_title);

        // The controls live in the music_controls layout, so the stub must be inflated before the
        // buttons are looked up below.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // Inflate the layout and add it to the parent ViewGroup.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own root id in place rather than giving it the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflatedContainer = stub.inflate();
            if (inflatedContainer == null) {
                // Failed to inflate, so hide the ViewStub.
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setOnClickListener(this);
        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setOnClickListener(this);

        // The list is expected in the layout. Fixed size tells RecyclerView that adapter changes
        // do not resize it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A value set before onCreate is kept.
        if (appId == -1)
            appId = AppIdentity.getAppId(this);

        // A pending lookup counts as showing info, so the playlist below is loaded with a maximum
        // age of 0.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                showingInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The title is restored at once so the bar does not show a blank while the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // The deferred spinner request and the refresh item flag are restored before
            // onCreateOptionsMenu reads them.
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A track to play once the service and the playlist are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Starting with refreshPending false means only an explicit auto-play track starts
        // playback on its own.
        refreshPending = false;

        // When the manager is idle, the source is chosen here. An expandable list is loaded from
        // the saved file and arrives later by broadcast. Any other list is built synchronously
        // from the resource arrays and shown at once.
        if (!Audioplayer_1582381895_d4e2ed708d_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist
                    .isExpandable(this, R.array.Audioplayer_1582381895_d4e2ed708d_track_types,
                            R.array.Audioplayer_1582381895_d4e2ed708d_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 24*60*60*1000 = 86,400,000 fits in an int and widens to the long parameter.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                // A showing or pending info dialog forces age 0 on the load request.
                if (showingTrackInfo || showingInfo)
                    maxAgeMillis = 0;

                loadPlaylistFromFile(maxAgeMillis);
            } else {
                // Non-expandable lists take their files, titles, descriptions and types straight
                // from the four arrays, with the current modes applied.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audioplayer_1582381895_d4e2ed708d/playlist_2";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        R.array.Audioplayer_1582381895_d4e2ed708d_track_files,
                        R.array.Audioplayer_1582381895_d4e2ed708d_track_titles,
                        R.array.Audioplayer_1582381895_d4e2ed708d_track_descriptions,
                        R.array.Audioplayer_1582381895_d4e2ed708d_track_types);
                tracksBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.activityClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy. On a fresh start only the flags are recomputed, and the
            // result arrives through the receiver registered in onStart.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audioplayer_1582381895_d4e2ed708d_track_types,
                        R.array.Audioplayer_1582381895_d4e2ed708d_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in progress shows the spinner, deferred if the menu is not
            // built yet.
            if (Audioplayer_1582381895_d4e2ed708d_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout topAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, topAdLayout);

        // The current display rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the progress shown during a lookup. Other ids
     * go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a recreated activity does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                // An indeterminate progress dialog; onPrepareDialog(3) starts the lookup each time
                // it is shown.
                ProgressDialog infoDialog = new ProgressDialog(this);
                dialog = infoDialog;
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                // Cancelling the progress cancels the running lookup and removes the dialog, so
                // the next request builds it again. Without a running task, the dialog just
                // closes.
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds the options menu. Share is forced onto the bar or removed, and the refresh item is
     * kept only when the playlist can be refreshed. A spinner request deferred earlier is then
     * applied to it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is cached so showRefreshAction and hideRefreshAction can change its
        // action view later.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout topAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, topAdLayout);
    }

    /**
     * A running lookup is cancelled and the references are dropped before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Items that are consumed clear continueWithSuper, and all others
     * also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean continueWithSuper = true;

        int id = item.getItemId();
        // The scroll position is saved before expanding, so the rebuilt list can restore it in
        // refreshPlaylistView.
        if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            continueWithSuper = false;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            continueWithSuper = false;
        } else if (id == R.id.repeat_mode_off) {
            // Repeat items are consumed only with a playlist; without one they fall through to the
            // superclass.
            if (playlist != null) {
                Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                setRepeatMode(newMode, null);
                continueWithSuper = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(newMode, null);
                continueWithSuper = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(newMode, null);
                continueWithSuper = false;
            }
        } else if (id == R.id.shuffle_mode_off) {
            // Shuffle items change the mode but leave continueWithSuper set, so the superclass
            // also sees them.
            Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(newMode, null);
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(newMode, null);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            continueWithSuper = false;
        } else if (id == R.id.share) {
            // Share text comes from the service's now-playing text, from the local current track
            // when nothing is loaded, or from the app name as a last resort.
            String nowPlaying = "";
            if (audioService != null && audioService.isTrackLoaded()) {
                String nowPlayingTitle;
                nowPlayingTitle = audioService.getNowPlayingText();
                // The no_track placeholder is not worth sharing, so it is left out and only the
                // uri may remain.
                if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track)))
                    nowPlaying = getString(R.string.listening_to, nowPlayingTitle);
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasWebUrl()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a loaded service track, the local current track is used, but only when
                // the playlist has one (index not -1).
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to,
                        AppIdentity.getAppName(this, appId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            continueWithSuper = false;
        }

        if (continueWithSuper) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The list scroll position and the playlist's current state are written to preferences
     * whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the track info fields, or starts a lookup when progress dialog 3 opens.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Without the inflated view, or once the dialog is no longer meant to show,
                // nothing is filled.
                if (showingTrackInfo && trackInfoView != null) {
                    View section;
                    TextView value;

                    // An empty or null title falls back to the track_has_no_title text.
                    value = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (value != null) {
                        value.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Every section below follows one pattern: its heading, rule and text are
                    // shown when the field has text and set to GONE otherwise.
                    section = trackInfoView.findViewById(R.id.artist_heading);
                    View headerLine = trackInfoView.findViewById(R.id.artist_line);
                    value = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (section != null)
                            section.setVisibility(View.VISIBLE);
                        if (headerLine != null)
                            headerLine.setVisibility(View.VISIBLE);
                        if (value != null) {
                            value.setText(trackInfoArtist);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (section != null)
                            section.setVisibility(View.GONE);
                        if (headerLine != null)
                            headerLine.setVisibility(View.GONE);
                        if (value != null)
                            value.setVisibility(View.GONE);
                    }

                    section = trackInfoView.findViewById(R.id.album_heading);
                    headerLine = trackInfoView.findViewById(R.id.album_line);
                    value = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (section != null)
                            section.setVisibility(View.VISIBLE);
                        if (headerLine != null)
                            headerLine.setVisibility(View.VISIBLE);
                        if (value != null) {
                            value.setText(trackInfoAlbum);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (section != null)
                            section.setVisibility(View.GONE);
                        if (headerLine != null)
                            headerLine.setVisibility(View.GONE);
                        if (value != null)
                            value.setVisibility(View.GONE);
                    }

                    section = trackInfoView.findViewById(R.id.year_heading);
                    headerLine = trackInfoView.findViewById(R.id.year_line);
                    value = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (section != null)
                            section.setVisibility(View.VISIBLE);
                        if (headerLine != null)
                            headerLine.setVisibility(View.VISIBLE);
                        if (value != null) {
                            value.setText(trackInfoYear);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (section != null)
                            section.setVisibility(View.GONE);
                        if (headerLine != null)
                            headerLine.setVisibility(View.GONE);
                        if (value != null)
                            value.setVisibility(View.GONE);
                    }

                    section = trackInfoView.findViewById(R.id.shoutcast_heading);
                    headerLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (section != null)
                            section.setVisibility(View.VISIBLE);
                        if (headerLine != null)
                            headerLine.setVisibility(View.VISIBLE);
                        if (value != null) {
                            value.setText(trackInfoShoutcast);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (section != null)
                            section.setVisibility(View.GONE);
                        if (headerLine != null)
                            headerLine.setVisibility(View.GONE);
                        if (value != null)
                            value.setVisibility(View.GONE);
                    }

                    section = trackInfoView.findViewById(R.id.description_heading);
                    headerLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (section != null)
                            section.setVisibility(View.VISIBLE);
                        if (headerLine != null)
                            headerLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position once the layout is ready.
                            final ScrollView scrollView1 = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after layout, when the description's
                            // height is known; trackInfoScrollY is read at run time.
                            if (scrollView1 != null) {
                                scrollView1.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView1.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (section != null)
                            section.setVisibility(View.GONE);
                        if (headerLine != null)
                            headerLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;
            case 3: {
                // The lookup chosen depends on the item: live streams use stream metadata, assets
                // use an asset file descriptor, and anything else is read as a file uri.
                final AudioItem item = pendingTrackItem;
                // With no item to look up, an error task is posted and no lookup starts.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audioplayer_1582381895_d4e2ed708d_TrackInfoErrorTask(this));
                    }
                    break;
                }
                // For a live stream, a lookup runs unless its uri matches the last stream without
                // metadata; that case shows empty info at once.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamMetadataTask task = new StreamMetadataTask(new StreamMetadataTask.TrackLookupListener() {
                            @Override
                            public void onLookupSucceeded(ShoutcastMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        });
                        infoTask = task;
                        task.execute(item.uri);
                        break;
                    }
                    showTrackInfo(item, ShoutcastMetadata.empty());
                    break;
                }
                // File and asset results come back through the load callback, which holds this
                // activity and the item.
                pendingTrackItem = item;
                TrackInfoCallback listener = new Audioplayer_1582381895_d4e2ed708d_TrackInfoLoadCallback(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    infoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        // The asset path joins the playlist folder and the uri. For example,
                        // folder "music" and uri "a.mp3" give "music/a.mp3", while a null or empty
                        // folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(getAssets().openFd(path));
                    } catch (IOException exception) {
                        // When the asset cannot be opened, the lookup state is cleared and a
                        // fallback task shows what the item alone provides.
                        exception.printStackTrace();
                        infoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audioplayer_1582381895_d4e2ed708d_TrackInfoFallbackTask(this, item));
                        }
                    }
                    break;
                }
                // Non-asset items pass their uri to the file metadata task.
                FileMetadataTask task = new FileMetadataTask(listener);
                infoTask = task;
                task.execute(item.uri);
            }
            break;
        }
    }

    /**
     * Before the menu shows, the radio items that match the saved shuffle and repeat modes are
     * checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleToggle = menu.findItem(R.id.shuffle_mode);
        if (shuffleToggle != null) {
            SubMenu subMenu = shuffleToggle.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    itemId = R.id.shuffle_mode_off;
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        // Repeat defaults to the off item, and ONE_TRACK and ALL_TRACKS select their own items.
        MenuItem repeatToggle = menu.findItem(R.id.repeat_mode);
        if (repeatToggle != null) {
            SubMenu subMenu = repeatToggle.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Storage permission answers. Codes 1 to 3 match the sound types used in
     * setSoundWithPermission, and a grant applies the stored row. An empty result or a denial does
     * nothing more.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        // Pending values are cleared for every code, including those handed to the superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return to an expandable list, the manager's stored status is read. EXPANDED triggers a
     * new expansion and SAVED reloads the file with a one-day maximum age; any other status
     * changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audioplayer_1582381895_d4e2ed708d_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // If the playlist was previously saved, reload it.
                loadPlaylistFromFile(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Flags that the activity is being kept for a configuration change; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        final Object result;
        retainingInstance = true;
        result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    /**
     * Writes the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when a lookup is running, and its presence alone reopens
        // the info flow.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live only while the dialog shows. Otherwise the key is left
        // out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the three local receivers. Each step is
     * guarded so repeated starts do not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is refreshed from preferences each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked, so a bind still in progress is not requested again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlerel.dev10047.app607832.audio.action.START", null, this,
                    AudioService.class);
            // The START intent carries player type 0, the same value the play intents use.
            intent.putExtra("com.ixlerel.dev10047.app607832.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            // cacheBound is set before the connection arrives, so onStop unbinds even if it never
            // connected.
            cacheBound = true;
        }

        // Each receiver is registered with LocalBroadcastManager only when none is registered yet;
        // onStop unregisters it and sets it to null.
        if (audioReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.ixlerel.dev10047.app607832.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.ixlerel.dev10047.app607832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.ixlerel.dev10047.app607832.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.ixlerel.dev10047.app607832.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.ixlerel.dev10047.app607832.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev10047.app607832.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev10047.app607832.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev10047.app607832.Audioplayer_1582381895_d4e2ed708d.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev10047.app607832.Audioplayer_1582381895_d4e2ed708d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter
                    .addAction("com.ixlerel.dev10047.app607832.Audioplayer_1582381895_d4e2ed708d.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev10047.app607832.Audioplayer_1582381895_d4e2ed708d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev10047.app607832.Audioplayer_1582381895_d4e2ed708d.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // The service may not be connected yet. In that case this shows the idle player bar until
        // onServiceConnected refreshes it.
        refreshPlayerUi();
    }

    /**
     * Saves the playlist when needed, cancels the cache sync, unbinds both services and
     * unregisters the receivers. This undoes onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved here, unless the manager is already saving or expanding.
        if (playlistExpandable && !Audioplayer_1582381895_d4e2ed708d_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancelling makes the task's loop stop and its post-execute step skip the list redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending bind is unbound too.
        if (serviceBound || serviceBinding) {
            // Unbinding covers a bind still pending, and both flags are reset so onStart binds
            // again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache reference is dropped with the binding, so the cache actions fall back to
        // intents.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing trackTitleView makes refreshPlayerUi take the title from the service again
        // after the next connection. seekBar is found again in refreshPlayerUi.
        trackTitleView = null;
        seekBar = null;

        // The spinner and any deferred spinner request are cleared while the screen is stopped.
        hideRefreshAction();
        // The service connection starts the blink again after the next onStart.
        stopBlinking();
    }

    /**
     * Applies toolbar colors once they are known. A titleColor of -1 leaves the player bar
     * background unchanged, and bodyColor goes to applyThemeColors, where -1 means the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        LinearLayout layout;

        if (titleColor != -1) {
            toolbarColor = titleColor;
            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        // Button and label tints are applied after the background so they sit on the new color.
        applyThemeColors(bodyColor);
    }

    /**
     * Nothing is done when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * activeColor comes from bodyColor, or from the toolbar theme's text color when bodyColor is
     * -1. inactiveColor is a tint derived from activeColor by the theme. When the theme attribute
     * does not resolve (0), inactiveColor equals activeColor.
     */
    private void applyThemeColors(int bodyColor) {
        int themeResId;

        if (bodyColor == -1) {
            themeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getToolbarTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            activeColor = bodyColor;
        }
        // inactiveColor starts as activeColor so it stays defined when no theme resolves.
        inactiveColor = activeColor;
        themeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The mode icons start in the inactive color; updateRepeatIcon and updateShuffleIcon
        // recolor them for the current modes.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Stops the progress shown on the refresh action item, if it exists.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Clearing the flag also cancels a spinner request still waiting for the menu.
        startProgressWhenActionReady = false;
    }

    /**
     * True only for a non-null uri different from the last stream without metadata. A null uri
     * therefore never starts a stream lookup.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Uses Playlist.isSameAs, not reference equality, so an equivalent playlist instance still
     * counts as this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Resolves the cached file path through the cache service and checks the disk. An unbound
     * service, a null name or an empty name gives false.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Hands a new playlist to the service while keeping its current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // When the service's list is not equal to the new one, the current index is
                // rebuilt. A service playlist that is not the same playlist returns early and is
                // left as is.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise the item is searched in the new list, first as an item and
                    // then by uri. For example, if the current item moved to index 5, the new
                    // list's current index becomes 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.same(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem savedItem = audioService.getCurrentItem();
                        if (savedItem != null) {
                            currentIndex = newPlaylist.indexOf(savedItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(savedItem.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new list takes the service's player state so rows can mark the playing
                // track.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Binds the list to the playlist and then settles any pending auto-play. It does nothing
     * before onCreate has found the RecyclerView.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        // The first call creates the adapter, with this activity as its click, menu and context
        // menu listener. Later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audioplayer_1582381895_d4e2ed708d));
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // The saved scroll position is restored after every rebinding.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // An auto-play track starts only when the service is stopped, or paused on another
            // playlist, so ongoing playback of this list is not interrupted. The request is
            // consumed either way.
            if (autoPlayTrack >= 0) {
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Without an auto-play track, nothing starts unless a refresh is pending, and then
                // track 0 plays under the same condition.
                if (!refreshPending)
                    return;
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
                    playTrack(0);
            }
            refreshPending = false;
        }
    }

    /**
     * Plays a row. The local current index is set, the item is fetched through the adapter, and
     * the service gets the playlist and a play intent for that index. Nothing is sent without an
     * adapter item or a connected service.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setStartPaused(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.ixlerel.dev10047.app607832.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshPlayerUi take the new title from the
            // service.
            trackTitleView = null;
            // Without a live binding, the service is bound again with the play intent, and the
            // connection callback refreshes the UI. Otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * First step when system settings are not writable. It stores the pending request and explains
     * why. OK opens the system screen for this package, and any other answer drops the request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingItemIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev10047.app607832"));
                                // The settings screen returns through onActivityResult with
                                // request 50, which re-checks the permission.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Scrolls to the row stored under "listIndex" in this activity's own preferences, or row 0
     * when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(Activity.MODE_PRIVATE);
        if (sp != null) {
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row for restoreListPosition, plus the playlist's player state
     * and current index.
     */
    private void saveListPosition() {
        if (layoutManager == null)
            return;

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // When no row is fully visible (-1), row 0 is stored instead.
        if (index == -1)
            index = 0;

        SharedPreferences sp = getPreferences(Activity.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putInt("listIndex", index);
                if (playlist != null) {
                    spe.putString("playerState", playlist.playerState.name());
                    spe.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before the screen pauses.
                spe.commit();
            }
        }
    }

    /**
     * Asks PlaylistManager to write the current playlist to the JSON file that
     * loadPlaylistFromFile reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev10047.app607832.Audioplayer_1582381895_d4e2ed708d.PlaylistManager.action.SAVE", null, this,
                Audioplayer_1582381895_d4e2ed708d_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev10047.app607832.PlaylistManager.extra.FILENAME",
                "Audioplayer_1582381895_d4e2ed708d_playlist.json");
        // The playlist is handed over through the static setter before the SAVE intent starts the
        // service.
        Audioplayer_1582381895_d4e2ed708d_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The label is looked up once and cached, and missing views are skipped.
     */
    private void setCurrentTime(String value) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the icon, and stores its enum
     * name under "REPEAT_MODE". A null or empty msg shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String msg) {
        if (audioService != null)
            audioService.setRepeatMode(newMode);
        if (playlist != null)
            playlist.repeatMode = newMode;
        updateRepeatIcon(newMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // The stored name is what loadSavedRepeatMode parses, so it takes precedence over
                // the playlist's own mode from then on.
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * icon, and stores the enum name under "PLAYLIST_MODE". Switching to SHUFFLE reshuffles the
     * local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled separately only when isIdenticalTo says it
                // differs from the local one; with no local playlist it is always shuffled.
                boolean differentPlaylist = (playlist != null ? !servicePlaylist.isIdenticalTo(playlist) : true);
                if (differentPlaylist)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(newMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * The total time label is looked up once and cached, and a missing view is skipped.
     */
    private void setTotalTime(String value) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Checks that external storage is mounted, that the row exists, that it is not a live stream,
     * and that telephony exists for a ringtone. SetRingtoneService then gets the item, the
     * playlist folder and the RingtoneManager type. Each failed check shows its own toast.
     */
    private void setTrackAsSound(final int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                        .show();
                    return;
                }
                // A ringtone needs telephony; notification and alarm sounds do not.
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra(
                        "com.ixlerel.dev10047.app607832.SetRingtoneService.AUDIO_ITEM",
                        item);
                intent.putExtra(
                        "com.ixlerel.dev10047.app607832.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra(
                        "com.ixlerel.dev10047.app607832.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The text is stored before the view is looked up, so it survives in saved state even with no
     * view.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * it is this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThis = (playing && isPlayingThisPlaylist());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playingThis)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingThis)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Syncs the player bar with the service. When the service plays this playlist, it sets the
     * seek range, title, position and times, starts polling while playing and wires seeking.
     * Otherwise it resets everything to the idle state.
     */
    private void refreshPlayerUi() {
        // The seek bar is looked up on every call because onStop clears it; without one, nothing
        // is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            // Scrubber SeekBar
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only when no title view is cached yet, no
                // title is stored, or the no_track placeholder is showing.
                if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                String timeText;
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);

                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // Polling starts only while playing; progressRunnable reposts itself after that.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is attached on each refresh and replaces the previous one.
            seekBar
                    .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar arg0, int progress,
                                                            boolean isFromUser) {
                            // Only user drags seek. Programmatic setProgress calls also reach this
                            // method, with isFromUser false, and are ignored.
                            if (isFromUser && audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar arg0) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar arg0) {
                        }

                    });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // The idle state disables seeking, shows the no_track placeholder, stops blinking and
            // redraws the rows.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Resets the seek bar, looking it up again if needed, and the time label to "0:00".
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Shows the spinner on the refresh item. Before the menu exists, the request is stored for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Starts the blinker that toggles the current time label while paused.
     */
    private void startBlinking() {
        if (progressBlinker != null)
            progressBlinker.start();
    }

    /**
     * Stops blinking only once the time label is known, and always leaves the label visible.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Sets the repeat icon for the mode. OFF and ALL_TRACKS share the plain repeat drawable, and
     * ONE_TRACK uses the single-track drawable. OFF gets the inactive color and the other modes
     * the active color. A missing icon skips all of it.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newMode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon == null)
            return;
        int color;
        switch (newMode) {
            case OFF:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * SEQUENTIAL resets the drawable and uses the inactive color. SHUFFLE keeps the current
     * drawable and only switches to the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newMode) {
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon == null)
            return;
        int color;
        switch (newMode) {
            case SEQUENTIAL:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * A named preference file shared for the shuffle and repeat modes, separate from
     * getPreferences, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        final String PREFS_NAME = "com.ixlerel.dev10047.app607832.AudioActivity";
        return getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
    }

    /**
     * The saved preference wins, and OFF is read when none is stored. The playlist and service
     * fallbacks apply only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * The same order as getRepeatMode, with SEQUENTIAL read when nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * From API 23 (M) writing system settings needs an explicit grant; older versions grant it
     * with the install.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * valueOf throws IllegalArgumentException for a stored name that no RepeatMode constant
     * matches.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode result;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            result = Playlist.RepeatMode.valueOf(settings.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Like loadSavedRepeatMode, with "PLAYLIST_MODE" and SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode result;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            result = Playlist.ShuffleMode.valueOf(settings.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Shows a rationale with OK and Cancel. Both buttons call okCallback, which tells them apart
     * by which, and cancelCallback handles back or a touch outside.
     */
    private void showPermissionDialog(String rationaleMsg,
                                      DialogInterface.OnClickListener okCallback,
                                      DialogInterface.OnCancelListener cancelCallback) {
        new AlertDialog.Builder(this)
                .setMessage(rationaleMsg)
                .setPositiveButton(android.R.string.ok, okCallback)
                .setNegativeButton(android.R.string.cancel, okCallback)
                .setOnCancelListener(cancelCallback)
                .create()
                .show();
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev10047.app607832.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev10047.app607832.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies PlaylistManager results. A loaded or expanded playlist replaces the field,
     * NOT_LOADED falls back to expanding from resources, and an ERROR_EXPANDING status hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean isPlaying;

            if ("com.ixlerel.dev10047.app607832.Audioplayer_1582381895_d4e2ed708d.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Whether the service holds the old playlist, or none at all, is computed before
                // the field is replaced, because afterwards isSameAs would compare against the new
                // list.
                isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist result = Audioplayer_1582381895_d4e2ed708d_PlaylistManager.getCurrentPlaylist();
                // The saved modes are applied to the new list before it reaches the service, the
                // adapter and the icons.
                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // A freshly loaded list is saved again at once, under the same file name.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.AudioServiceState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ixlerel.dev10047.app607832.Audioplayer_1582381895_d4e2ed708d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file was found, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.ixlerel.dev10047.app607832.Audioplayer_1582381895_d4e2ed708d.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // An expansion is applied like a load, but without calling savePlaylist here, and
                // the spinner is hidden afterwards.
                Playlist result = Audioplayer_1582381895_d4e2ed708d_PlaylistManager.getCurrentPlaylist();
                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.ixlerel.dev10047.app607832.Audioplayer_1582381895_d4e2ed708d.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.ixlerel.dev10047.app607832.Audioplayer_1582381895_d4e2ed708d.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // An ERROR broadcast names a PlaylistStatus in its STATUS extra; valueOf turns
                // that name into the enum.
                String statusString = intent
                        .getStringExtra("com.ixlerel.dev10047.app607832.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*
     * The class that listens for playback events.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates the player bar from playback broadcasts: state changes, position,
            // now-playing text and errors.
            String action = intent.getAction();
            // Broadcasts are ignored unless the service's playlist is the same as this activity's,
            // so other playback leaves these controls alone.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.ixlerel.dev10047.app607832.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev10047.app607832.extra.PLAYER_TYPE", 0);
                // The state extra is a constant name of AudioServiceState, which valueOf parses.
                AudioService.AudioServiceState state = AudioService.AudioServiceState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the service's title and the pause button and resets the
                    // time, before any position arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the seek bar and buttons and blanks the title, unless the
                    // no_track placeholder is showing.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs a full refresh, which also restarts position polling.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list marks the track's new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.ixlerel.dev10047.app607832.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and the time label, but only while the seek
                // bar is known.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev10047.app607832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.ixlerel.dev10047.app607832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A stopped service turns a real
                // title into a blank instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.AudioServiceState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.ixlerel.dev10047.app607832.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev10047.app607832.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message; a missing message leaves
                // the title unchanged.
                String msg = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with what the
     * service is playing. It reports whether anything changed so the list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheServiceConnection before execute; the background thread reads the activity's
         * fields through it.
         */
        Audioplayer_1582381895_d4e2ed708d activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            // Work happens only when a playlist and a bound cache service both exist.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Read once per run, so changing the preferences during a run has no effect until
                // the next run.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean allowAutoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty(), so no item counts as playing.
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();
                    // The loop stops early once the task is cancelled in onStop.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isItemPlaying = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                // A record flagged as cached whose file is missing, or whose cache
                                // is disabled, loses the flag. A DOWNLOADED record gets the flag
                                // when the file is present and cache is enabled, and is reset to
                                // NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(fileName, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemState(fileName, CacheItem.CacheItemState.NONE);
                                    }
                                    result = true;
                                }
                                // A QUEUED record starts downloading when auto download is allowed
                                // and the item is cacheable and not a live stream. A PLAYING or
                                // STREAMING record for an item not playing here becomes STOPPED.
                                CacheItem.CacheItemState cacheState = cacheItem.state;
                                if (allowAutoDownload && cacheState == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheItemState.PLAYING
                                        || cacheState == CacheItem.CacheItemState.STREAMING)
                                        && (!playingThis || !isItemPlaying)) {
                                    activity.audioCacheService.setItemState(fileName, CacheItem.CacheItemState.STOPPED);
                                    result = true;
                                }
                            }
                            // The item the service is playing on this playlist gets STREAMING or
                            // PLAYING, or PAUSED when the service is paused.
                            if (playingThis && isItemPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemState(fileName, CacheItem.CacheItemState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemState(fileName, CacheItem.CacheItemState.PLAYING);
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(fileName, CacheItem.CacheItemState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the cached flag is reconciled with the
                    // files on disk, and play states are left alone.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (activity.audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                // A valid cached file needs no change and moves on; otherwise the
                                // flag is cleared.
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(fileName, false);
                                } else {
                                    // Only DOWNLOADED records without the flag are checked against
                                    // the disk.
                                    if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemState(fileName, CacheItem.CacheItemState.NONE);
                                    }
                                }
                                // Every record that reaches this point changed, so the run reports
                                // a change.
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The background step returns a boxed Boolean, which is unboxed here.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

}
