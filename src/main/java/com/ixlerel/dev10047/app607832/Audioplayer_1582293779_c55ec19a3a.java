/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a list and drives
 * playback through a bound AudioService, while an AudioCacheService tracks downloaded files.
 * onStart binds both services and registers three local broadcast receivers, and onStop saves the
 * playlist, unbinds the services and unregisters the receivers. The playlist reaches
 * currentPlaylist either straight from resources in onCreate or from the playlist manager's LOADED
 * and EXPANDED broadcasts. Each arrival is handed to the service when the service holds the same
 * playlist or none. Service broadcasts about this playlist then update the seek bar, buttons and
 * title, and shuffle and repeat modes are read from shared preferences before any playlist value.
 */
package com.ixlerel.dev10047.app607832;

import android.Manifest;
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
import android.media.MediaMetadataRetriever;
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
 * Listens for clicks on the play, pause, previous, next, shuffle and repeat buttons, for row taps
 * from PlaylistAdapter, and for the adapter's request to fill a row's context menu. Each context
 * menu entry encodes the action in its group id and the row position in its item id, and
 * onContextItemSelected decodes both.
 */
public class Audioplayer_1582293779_c55ec19a3a extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Managed dialog ids for showDialog and onCreateDialog. The wait dialog (3) is shown first,
     * and preparing it starts the metadata lookup. Its result later replaces it with the info
     * dialog (2).
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_WAIT = 3;

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of the activity and used only by isParentReachable to decide
     * whether the "material" parent can be reached.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set from the binder in audioServiceConnection and cleared in onDestroy. Almost every
     * playback path checks it for null, because it stays null until the connection callback runs
     * after onStart.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound becomes true only in the connection callback. serviceBinding becomes true as
     * soon as bindService is called, so onStart never issues a second bind while the first is
     * pending. onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * autoPlayPending asks for track 0 to start once the service and playlist are ready.
     * autoPlayTrack holds an explicit index from the "AutoPlayTrack" intent extra, with -1 for
     * none. Whichever path consumes one of them resets it, so it runs only once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * displayRotation holds the display rotation captured in onCreate. appIdentifier is looked up
     * lazily from AppIdentity and names the app in share text when nothing better is known.
     */
    private int displayRotation = -1;
    int appIdentifier = -1;

    private AudioCacheControl cacheControl;
    /**
     * Set to true in onStart right when bindService is called, before the connection arrives, so
     * onStop unbinds even if the cache service never connected.
     */
    private boolean cacheBound;

    private int toolbarColor;
    /**
     * Gate which context menu entries and which toolbar share action are offered. They start true,
     * and the matching handlers check them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * The playlist the list displays. It is replaced whenever the playlist manager broadcasts a
     * loaded or expanded playlist. It is compared with the service's playlist through isSameAs to
     * decide whether playback state belongs to this screen.
     */
    private Playlist currentPlaylist;

    /**
     * startProgressWhenReady records that a refresh spinner was requested before the options menu
     * item existed, and onCreateOptionsMenu replays it. needRefreshAction decides whether the
     * refresh item stays in the menu at all. Both flags, plus playlistExpandable, are saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private MenuItem refreshItem;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One toast is reused so that quick repeated messages, such as toggling shuffle, replace each
     * other instead of queueing.
     */
    private Toast toast = null;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Overwritten in onStart from PodcastPreferences. Play intents built here still pass player
     * type 0 explicitly.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private CacheSyncTask syncTask;

    /**
     * State of the track-info dialog: the text fields it shows, its scroll offset, the item being
     * looked up and the running lookup task. Most of these are written into the saved instance
     * state, so a rotation in the middle of a lookup or while the dialog is open restores it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackTitle;
    String trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    Task trackInfoTask;
    /**
     * URI of the last live stream whose metadata lookup failed. isNewBadHtml compares against it
     * so the same stream is not looked up again. It is volatile so that a write made on another
     * thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, so it can be
     * saved and restored and compared with the "no track" placeholder.
     */
    private String statusText;
    private boolean retainingConfig;

    /**
     * Sound-setting request in progress: code 1 ringtone, 2 notification, 3 alarm, and the
     * playlist index of the item. -1 means none. The values survive the round trip through the
     * system write-settings screen (request 50) and the storage permission prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Tint colors for the player controls. applyColorTheme replaces them in onCreate and again
     * when the toolbar swatch is ready. The shuffle and repeat icons switch between them to show
     * on and off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private boolean titleBlinkVisible = false;
    /**
     * Created on the thread that builds the activity, and used to post lookup results back to it
     * before any dialog is touched.
     */
    private final Handler handler = new Handler();

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef. The null checks further down
            // allow for get() returning null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist is adopted, so the controls first show what the service is
            // doing right now.
            updatePlayerControls();

            // The blink was stopped in onStop. It resumes here if the service is paused on this
            // same playlist.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.AudioServiceState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // the service already holds the same playlist: adopt its instance
                    if (currentPlaylist.isSameAs(playlist)) {
                        currentPlaylist = playlist;
                        // Zero start position and start-not-paused mean the next play request
                        // begins at the top of the track and plays right away.
                        audioService.startPosition = 0;
                        audioService.setStartPaused(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // the service has no playlist yet: hand it ours
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setStartPaused(false);
                }
                // An explicit track from the launching intent wins over the generic pending
                // request for track 0. Both are cleared afterwards, so a later reconnection does
                // not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed after the connection because getCurrentShuffleMode and
            // getCurrentRepeatMode can fall back to the service when no preferences are available.
            updateShuffleIcon(getCurrentShuffleMode());
            updateRepeatIcon(getCurrentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. serviceBinding stays set, so onStart will not bind
            // again until onStop has cleared both flags.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // selectFile, then requestLoad for this activity's own cache file, and only then the
            // sync task, because the task reads cacheService and expects the cache entries to be
            // available.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestLoad("Audioplayer_1582293779_c55ec19a3a_cache.dat");
            // The task gets the activity through a field rather than through the outer instance.
            // onStop cancels it and drops the reference.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audioplayer_1582293779_c55ec19a3a.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Only the flags are reset here. cacheService itself is cleared when onStop unbinds.
            cacheControl = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible, which makes the time
     * blink while playback is paused. stopTitleBlink stops the ticking and leaves the view
     * visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and elapsed time to the service's position and reposts itself every 1000
     * ms while the service reports playing. When playback pauses or stops, the loop ends on its
     * own. updatePlayerControls starts it again on the next Playing state.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // -1 from the service means the position is unknown, so the text falls back to
                // "0:00".
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared resolver, passing "material" as the key the resolver looks up.
        return parentResolver.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the event name from the literal: "Audio" lowercased is "audio", plus "_event", giving
     * "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Brings seek bar, times, title and play/pause buttons in line with the service. When the
     * service plays this playlist, the seek bar is enabled, sized to the track duration and given
     * a listener that seeks the service. Otherwise everything is reset to zero with the "no track"
     * title. The seek bar is looked up again on every call because onStop drops the cached
     * reference.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none has been set yet, when
                    // the view was dropped (onStop and playTrackAt do that), or when the
                    // placeholder is showing. This keeps an error or status text from being
                    // overwritten.
                    if (titleView == null || statusText == null || statusText.equals(
                            getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 means the service does not know it yet, so the total shows
                    // "0:00".
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second progress loop when playback is already running at
                    // the time the controls are rebuilt.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on every call. It captures nothing per call, so
                // replacing it changes no behavior.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // fromUser filters out changes made by setProgress in code, so only drags
                        // by the user seek the service. The service is sought only while it plays
                        // this playlist.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                // audioService is known to be non-null here because the enclosing branch required
                // it.
                updatePlaybackButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlaybackButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                // Redraws the rows so none of them keeps showing a playing marker for a playlist
                // the service no longer holds. recyclerView is set in onCreate and is not
                // null-checked.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False when either side is missing. This check decides whether service state and service
     * broadcasts concern this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && currentPlaylist != null &&
                currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Null or empty text is ignored. The single toast is created once and then only has its text
     * replaced.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The view is found lazily and cached. Both setters tolerate a layout without that view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The blinker may have left the elapsed time invisible, so stopping it also forces the view
     * visible. This does nothing before the view has been looked up.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1582293779_c55ec19a3a_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Inflates the controls, wires buttons and the list, restores saved state, then picks how the
     * playlist arrives. If the playlist manager is idle, an expandable playlist is loaded from its
     * saved file and a fixed one is built from resources at once. If the manager is busy, its
     * broadcast will deliver the playlist. Theme colors are applied last, after every control
     * exists.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1582293779_c55ec19a3a_activity_title);

        // With View.NO_ID the inflated root keeps the id declared in its own layout, which
        // onToolbarSwatchReady later looks up as R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The cached play and pause buttons are also used by updatePlaybackButtons, which looks
        // them up lazily if they are still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Most methods call recyclerView.getAdapter() without a null check, so the layout is
        // expected to contain this list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIdentifier == -1) {
            appIdentifier = AppIdentity.getAppId(this);
        }

        boolean activityJustStarted = state == null;
        boolean showingOrShownTrackInfo = false;

        if (!activityJustStarted) {
            // showingOrShownTrackInfo is true when the info dialog was open or a metadata lookup
            // was still running. In both cases the playlist load below asks for a maximum age of 0
            // instead of a day.
            showingOrShownTrackInfo = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingOrShownTrackInfo;
            lastBadHtml = state.getString("LastBad7Html");
            trackInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingOrShownTrackInfo = true;
            }
            trackTitle = state.getString("TrackInfoTitle");
            trackAlbum = state.getString("TrackInfoAlbum");
            trackArtist = state.getString("TrackInfoArtist");
            trackYear = state.getString("TrackInfoYear");
            trackShoutcast = state.getString("TrackInfoShoutcast");
            trackDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            // Puts the saved title back before the service connects, so the screen does not flash
            // the placeholder.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An index of -1 means no track was requested. autoPlayPending is forced off, so only
            // an explicit index from the intent starts playback.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the playlist manager is already loading or expanding, no second request is made.
        // Its broadcast will deliver the playlist to PlaylistManagerReceiver.
        if (!Audioplayer_1582293779_c55ec19a3a_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audioplayer_1582293779_c55ec19a3a_track_types,
                    R.array.Audioplayer_1582293779_c55ec19a3a_track_files);
            // An expandable playlist is read from its saved file, and needRefreshAction keeps the
            // refresh menu item. maxAgeMillisecs is 86400000 ms, one day, unless track info was
            // involved, in which case 0 is passed.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillisecs = !showingTrackInfo && !showingOrShownTrackInfo ?
                        86400000L : // 1 day
                        0L;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // A playlist that cannot be expanded is built directly from the four resource
                // arrays, and the view is set up at once without waiting for any broadcast.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Path, kind and class name are the same as in expandPlaylist, so both paths
                // describe the same playlist.
                builder.path = "Audioplayer_1582293779_c55ec19a3a/playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this, R.array.Audioplayer_1582293779_c55ec19a3a_track_files,
                        R.array.Audioplayer_1582293779_c55ec19a3a_track_titles,
                        R.array.Audioplayer_1582293779_c55ec19a3a_track_descriptions,
                        R.array.Audioplayer_1582293779_c55ec19a3a_track_types);
                resourceBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
                // Modes come from preferences first, so a rebuilt playlist keeps the user's
                // shuffle and repeat choice.
                resourceBuilder.shuffleMode = getCurrentShuffleMode();
                resourceBuilder.repeatMode = getCurrentRepeatMode();
                resourceBuilder.activityClassName = this.getClass().getName();

                currentPlaylist = resourceBuilder.build();
                setupPlaylistView();
            }
        } else {
            // Only on a fresh start are the flags computed here. After recreation they were
            // already restored from the bundle above.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audioplayer_1582293779_c55ec19a3a_track_types,
                        R.array.Audioplayer_1582293779_c55ec19a3a_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Brings back the refresh spinner for an expansion that is still running, for example
            // after a rotation.
            if (Audioplayer_1582293779_c55ec19a3a_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColorTheme to derive the colors from the toolbar theme instead of using a
        // supplied tint.
        applyColorTheme(-1);
    }

    /**
     * Picks the active color from the tint, or from the toolbar theme's text color when the tint
     * is -1. The inactive color is derived from it through ThemeUtils.getTintColor. If the tint is
     * -1 and the theme resolves to 0, activeColor keeps its previous value. Transport buttons and
     * times use the active color. Shuffle and repeat start inactive until their update methods
     * recolor them.
     */
    private void applyColorTheme(int tint) {
        if (tint == -1) {
            int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                tint = ThemeUtils.getToolbarTextColor(ThemeUtils.getThemedContext(this, themeRes));
                activeColor = tint;
            }
        } else {
            activeColor = tint;
        }
        inactiveColor = activeColor;
        int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeRes), activeColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the active color. Sequential mode, and any other
     * value, resets the drawable and dims it with the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        int color;
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color. ONE_TRACK switches to the repeat-one
     * icon in the active color. ALL_TRACKS shows the plain icon in the active color. The color
     * filter set at the end decides the final tint in every case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int color;
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, because onSaveInstanceState and several
     * comparisons read it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * A defaultColor of -1 means no swatch color was found, so the controls keep their background.
     * The text and icon tint is reapplied in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int tint) {
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(tint);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position. Any pending autoplay starts only when the service is stopped, or
     * paused on a different playlist, so active playback is never interrupted. For example, with
     * autoPlayTrack 3 while the service plays another playlist, nothing starts but autoPlayTrack
     * is still reset to -1.
     */
    private void setupPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            currentPlaylist,
                            R.layout.audio_list_row_audioplayer_1582293779_c55ec19a3a
                    )
            );
        } else {
            // replace the adapter's dataset with the updated playlist
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListPosition();

        // Without a bound service, the autoplay request is left pending for onServiceConnected to
        // handle.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Returning here leaves autoPlayPending untouched when it is already false.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shows exactly one of the two buttons. Playing counts only when the service is playing this
     * screen's playlist, so another screen's playback shows the play button here.
     */
    private void updatePlaybackButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the list's no-position value, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Stores the pending request and then needs storage write permission. If it is missing, either
     * an explanation dialog appears first or the system prompt is shown at once, and
     * onRequestPermissionsResult continues with the same code. If the permission is already held,
     * codes 1, 2 and 3 map straight to the ringtone, notification and alarm types, and the pending
     * state is cleared.
     */
    private void requestSoundWithPermission(int requestCode, int pos) {
        pendingRequestCode = requestCode;
        pendingItemIndex = pos;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audioplayer_1582293779_c55ec19a3a.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing the explanation drops the
                                        // pending request, so a later result cannot act on a stale
                                        // item.
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setSoundFromItem(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromItem(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromItem(pos, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Explains the need and, on OK, opens the system write-settings screen for this package with
     * request code 50. onActivityResult resumes with the stored code and index. Cancel or back
     * clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int pos) {
        pendingRequestCode = requestCode;
        pendingItemIndex = pos;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev10047.app607832"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid item, not a live stream, and
     * a phone radio when the type is ringtone. Only then is the item, the playlist folder and the
     * sound type handed to SetRingtoneService. Each failed check shows its own long toast and
     * stops.
     */
    private void setSoundFromItem(int pos, int ringtoneType) {
        if (isExternalStorageReady()) {
            if (currentPlaylist != null) {

                AudioItem item = currentPlaylist.isValidIndex(pos) ? currentPlaylist.getItem(pos) : null;
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev10047.app607832.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlerel.dev10047.app607832.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.ixlerel.dev10047.app607832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException, and the callers here only pass those three types.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Counts a missing TelephonyManager as having telephony. Only a reported phone type of NONE
     * returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays, passing
     * a seed playlist through its static setter and the array ids through intent extras. The
     * result arrives as the PLAYLIST_EXPANDED broadcast, or as ERROR with ERROR_EXPANDING, and
     * both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev10047.app607832.Audioplayer_1582293779_c55ec19a3a.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1582293779_c55ec19a3a_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audioplayer_1582293779_c55ec19a3a/playlist_1";
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.shuffleMode = getCurrentShuffleMode();
        builder.repeatMode = getCurrentRepeatMode();
        builder.activityClassName = this.getClass().getName();

        // The manager expands the playlist handed over here, and the result comes back through the
        // PLAYLIST_EXPANDED broadcast. The intent passes the resource array ids, the target file
        // and whether to save.
        Audioplayer_1582293779_c55ec19a3a_PlaylistManager.setCurrentPlaylist(builder.build());

        // The extras tell the manager which resource arrays to read, which file to write and that
        // it should save after expanding. For that reason the EXPANDED handler does not save the
        // file itself.
        intent.putExtra("com.ixlerel.dev10047.app607832.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1582293779_c55ec19a3a_track_files);
        intent.putExtra("com.ixlerel.dev10047.app607832.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1582293779_c55ec19a3a_track_titles);
        intent.putExtra("com.ixlerel.dev10047.app607832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1582293779_c55ec19a3a_track_descriptions);
        intent.putExtra("com.ixlerel.dev10047.app607832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1582293779_c55ec19a3a_track_types);
        intent.putExtra("com.ixlerel.dev10047.app607832.PlaylistManager.extra.FILENAME",
                "Audioplayer_1582293779_c55ec19a3a_playlist.json");
        intent.putExtra("com.ixlerel.dev10047.app607832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Requests the saved playlist file with a maximum age. The manager answers with
     * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.ixlerel.dev10047.app607832.Audioplayer_1582293779_c55ec19a3a.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1582293779_c55ec19a3a_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev10047.app607832.PlaylistManager.extra.FILENAME",
                "Audioplayer_1582293779_c55ec19a3a_playlist.json");
        intent.putExtra("com.ixlerel.dev10047.app607832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * If the refresh menu item does not exist yet, the flag stays true and onCreateOptionsMenu
     * starts the spinner once the item is available.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = true;
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * True for a non-null URI that is not the last one whose lookup failed. For example, after
     * stream A fails, another request for A returns false and shows the dialog without a new
     * lookup.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it, and OK or cancel clears showingTrackInfo so it is not restored
     * later. Cancelling the wait dialog cancels the running lookup and removes the dialog, so the
     * next showDialog creates it fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        case DIALOG_TRACK_INFO_WAIT:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;

                        // removeDialog drops the cached instance, so the next request goes through
                        // onCreateDialog and onPrepareDialog again and starts a new lookup.
                        removeDialog(DIALOG_TRACK_INFO_WAIT);
                    }
                }
            });
            return dialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * For the info dialog, copies the stored fields into the views and hides each heading, divider
     * and text whose value is null or empty. For the wait dialog, starts the metadata lookup for
     * trackInfoItem, which every completion path turns into the info dialog, or into a toast when
     * no item is set.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View headingView, lineView;
        TextView textView;
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless the dialog was flagged as showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty title shows the "no title" placeholder instead of a blank line.
                textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
            }
            headingView = trackInfoView.findViewById(R.id.artist_heading);
            lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the dialog has laid out its text.
                        // Scrolling earlier would be clamped by a view that has not been measured
                        // yet.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        }
        else if (id == DIALOG_TRACK_INFO_WAIT) {
            // Set by the context menu's info entry or restored from the saved state after
            // recreation.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // A live stream gets a network metadata lookup unless the same URI failed last
                // time. In that case the dialog shows only the item's title and description.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        // trackInfoItem stays set while the lookup runs, so onSaveInstanceState
                        // can store it and a recreated activity restarts the lookup.
                        trackInfoItem = item;
                        StreamMetadataTask.TrackLookupListener streamListener = new StreamMetadataTask.TrackLookupListener() {
                            @Override
                            public void onLookupSucceeded(ShoutcastMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onLookupFailed(String html, int error) {
                                // remember the stream whose page could not be parsed
                                lastBadHtml = item.uri;
                                // Empty metadata shows the dialog with just title and description.
                                showTrackInfo(item, ShoutcastMetadata.empty());
                            }
                        };
                        StreamMetadataTask task = new StreamMetadataTask(streamListener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }
                trackInfoItem = item;
                // Files and assets are read with MediaMetadataRetriever. On success the fields are
                // filled here and the dialog swap is posted to the handler's thread.
                Task.MetadataListener fileListener = new Task.MetadataListener() {
                    @Override
                    public void handleCompletedTask(MediaMetadataRetriever retriever, Task task) {
                        trackInfoTask = null;
                        trackInfoItem = null;

                        // Missing or blank values become "", so onPrepareDialog hides those
                        // sections. The stream-statistics text is always cleared for files.
                        String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        trackTitle = value != null && value.trim().length() > 0 ? value.trim() : "";
                        value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                        trackAlbum = value != null && value.trim().length() > 0 ? value.trim() : "";
                        value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                        trackArtist = value != null && value.trim().length() > 0 ? value.trim() : "";
                        value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                        trackYear = value != null && value.trim().length() > 0 ? value.trim() : "";
                        trackShoutcast = "";
                        trackDescription = item.description;
                        trackInfoScrollY = 0;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_TRACK_INFO_WAIT);
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }

                    @Override
                    public void handleTaskError(Task task) {
                        // A failed read falls back to the same title-and-description dialog that
                        // live streams use.
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                };
                // An asset is opened by relative path. For example, folder "music" with uri
                // "a.mp3" becomes "music/a.mp3", while an empty or null folder uses the uri alone.
                // The opened file descriptor goes to the task.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
                    trackInfoTask = assetTask;
                    try {
                        String filename = item.uri;
                        String folder = currentPlaylist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, ShoutcastMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Anything that is not an asset is passed to the file task by its URI.
                FileMetadataTask fileTask = new FileMetadataTask(fileListener);
                trackInfoTask = fileTask;
                fileTask.execute(item.uri);
                return;
            }
            // Without an item to look up, the wait dialog is removed and an error toast shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_TRACK_INFO_WAIT);
                        Toast.makeText(Audioplayer_1582293779_c55ec19a3a.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /** Drops the pending fetch, as showTrackInfo does (used by the track-info helpers). */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** Resets the info dialog's scroll before it is shown again. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /** The views are filled by onPrepareDialog when showDialog(DIALOG_TRACK_INFO) runs. */
    void updateTrackInfoViews() {
    }

    /**
     * Clears the pending lookup at once, then on the handler's thread replaces the wait dialog
     * with the info dialog. With real stream metadata, the title becomes the item title, two line
     * separators and the song title, for example "Radio", blank line, "Song". A second block lists
     * status, listeners, peak, maximum and bitrate. Artist, album and year are cleared so values
     * from an earlier file lookup do not show.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_WAIT);
                    String shoutcast = "";
                    // ShoutcastMetadata.empty() is compared by identity, so only the sentinel
                    // itself counts as no metadata.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        String br = System.getProperty("line.separator");
                        String title = metadata.getSongTitle();
                        // An empty song title leaves just the item title.
                        trackTitle = title.length() > 0 ? item.title + br + br + title : item.title;
                        // A non-zero streamStatus selects the online text and zero selects
                        // offline.
                        shoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + br +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + br +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 50 returns from the system write-settings screen. If the permission is now
        // granted and a request is pending, the flow continues to the storage permission step.
        // Otherwise the request is dropped. Every result still reaches super.
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Handles the transport and mode buttons. Play hands this playlist to the service and starts
     * its current index. Previous and next go to the service when it plays this playlist, and
     * otherwise only move the selection in the local playlist. Shuffle toggles, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The service takes this screen's playlist before play starts, which replaces
                    // whatever another screen had given it.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.ixlerel.dev10047.app607832.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ixlerel.dev10047.app607832.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    // The service is not on this playlist, so only the highlighted row moves and
                    // nothing starts playing.
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                switch (getCurrentRepeatMode()) {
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
                break;
            default:
                break;
        }
    }

    /**
     * The item id is the row position and the group id selects the action. Groups 11 to 19 cover
     * cache and playback actions. Groups 1 to 3 set sounds, 4 shares and 6 shows track info. Every
     * handled group returns true. A position of -1 and unknown groups fall through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Download then play: a play intent for this row is wrapped in a PendingIntent and
            // handed to the cache service, which can fire it once the file is cached. The play
            // intent also carries the playlist id, the manager's preference name, the title, and a
            // PendingIntent that reloads the saved playlist, so the service can rebuild the
            // playlist if it needs to.
            case 11:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(pos);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep the two PendingIntents from
                        // matching earlier ones. Otherwise the system could return an existing
                        // PendingIntent with old extras.
                        int intentRequestCode = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.ixlerel.dev10047.app607832.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev10047.app607832.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.ixlerel.dev10047.app607832.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.ixlerel.dev10047.app607832.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.ixlerel.dev10047.app607832.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1582293779_c55ec19a3a_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev10047.app607832.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1582293779_c55ec19a3a_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1582293779_c55ec19a3a_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev10047.app607832.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, intentRequestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With a bound cache service the download is called directly.
                            // Otherwise an equivalent DOWNLOAD intent starts the service with the
                            // same URI and autoplay intent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev10047.app607832.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev10047.app607832.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev10047.app607832.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev10047.app607832.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without autoplay. It is sent directly or through a DOWNLOAD intent, like
            // group 11, and applies only to cacheable items that are not live streams.
            case 12:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(pos);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.ixlerel.dev10047.app607832.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev10047.app607832.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixlerel.dev10047.app607832.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service. If it is not bound, the request is
                // skipped.
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(pos);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(pos);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause (16) and stop (17) act only when the row is the current track of the
                // playlist the service holds.
                if (audioService != null && currentPlaylist != null &&
                        currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(pos)) {
                    audioService.startPosition = 0;
                    audioService.setStartPaused(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && currentPlaylist != null &&
                        currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(pos)) {
                    audioService.startPosition = 0;
                    audioService.setStartPaused(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Restart: for the playing row the service seeks to 0 and the cached size is reset
                // to 0. For any other row only the size is reset, which needs the cache service.
                // The list is redrawn only when one of the two happened.
                if (audioService != null && currentPlaylist != null) {
                    boolean updateList = false;
                    if (currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(pos)) {
                        audioService.startPosition = 0;
                        audioService.setStartPaused(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(currentPlaylist.getItemKey(pos), 0);
                        }
                        updateList = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(currentPlaylist.getItemKey(pos), 0);
                        updateList = true;
                    }
                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(pos);
                    if (audioItem != null) {
                        // Delete goes through the bound cache service when available, and
                        // otherwise starts it with a DELETE intent.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.ixlerel.dev10047.app607832.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev10047.app607832.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            case 1:
                if (ringtoneMenuEnabled) {
                    // Sound setting is a two-step flow: write-settings permission first, through
                    // the system screen, then storage permission in requestSoundWithPermission.
                    if (canWriteSystemSettings()) {
                        requestSoundWithPermission(1, pos);
                    } else {
                        requestWriteSettingsPermission(1, pos);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        requestSoundWithPermission(2, pos);
                    } else {
                        requestWriteSettingsPermission(2, pos);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        requestSoundWithPermission(3, pos);
                    } else {
                        requestWriteSettingsPermission(3, pos);
                    }
                }
                break;
            case 6:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(pos);
                    if (audioItem != null) {
                        // The item is stored before showDialog, because preparing the wait dialog
                        // reads trackInfoItem to start the lookup.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_WAIT);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    String menuText;
                    Intent shareItemIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(pos);
                        if (audioItem != null) {
                            menuText = buildListeningText(audioItem);
                            // Falls back to naming the app when the built text is empty.
                            if (menuText.length() == 0) {
                                menuText = getString(R.string.listening_to, AppIdentity.getAppName(this, appIdentifier));
                            }
                            shareItemIntent = new Intent(Intent.ACTION_SEND);
                            shareItemIntent.setType("text/plain");
                            shareItemIntent.putExtra(Intent.EXTRA_TEXT, menuText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareItemIntent != null) {
                        startActivity(shareItemIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens, so they follow changes made with the on-screen buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                item = sub.findItem(getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int itemId = R.id.repeat_mode_off;
                switch (getCurrentRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, keeps share as an always-visible action when enabled, and keeps
     * the refresh item only for playlists that can be refreshed. A spinner that was requested
     * before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again in the same container that onCreate used.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Refresh saves the scroll position before expanding, so restoreListPosition finds it when the
     * new playlist arrives. Share prefers the service's now-playing text plus a web URL, then the
     * selected item, then the app name. The shuffle entries leave consumed false, so
     * super.onOptionsItemSelected also runs for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.share:
                String menuText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
                        menuText = getString(R.string.listening_to, status);
                    }
                    // A web URL is appended after a space. For example, "listening to X" becomes
                    // "listening to X" plus " " plus the item URI.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUrl()) {
                        if (menuText.length() > 0) menuText += " ";
                        menuText += currentItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    menuText = buildListeningText(currentPlaylist.getCurrentItem());
                }
                if (menuText.length() == 0) {
                    menuText = getString(R.string.listening_to, AppIdentity.getAppName(this, appIdentifier));
                }
                Intent shareItemIntent = new Intent(Intent.ACTION_SEND);
                shareItemIntent.setType("text/plain");
                shareItemIntent.putExtra(Intent.EXTRA_TEXT, menuText);
                startActivity(shareItemIntent);
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;
            default:
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Codes 1 to 3 are the sound requests started in requestSoundWithPermission. A grant applies
     * the matching sound to the stored item index. The pending state is cleared afterwards in
     * every case, including denial and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are checked. An expanded but unsaved playlist is expanded
        // again, and a saved one is reloaded if it is older than a day.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audioplayer_1582293779_c55ec19a3a_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // reload playlist if it's older than a day
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The scroll position is saved here so restoreListPosition can return to it after the list is
     * rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();

        // save position of current visible item on list
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Writes the keys that onCreate reads back. The key strings, including "LastBad7Html", must
     * match on both sides. The info dialog's scroll offset is read from the live view only while
     * the dialog is showing, and otherwise the last stored offset is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        if (trackInfoItem != null) {
            out.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        out.putString("LastBad7Html", lastBadHtml);

        out.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        out.putString("TrackInfoTitle", trackTitle);
        out.putString("TrackInfoAlbum", trackAlbum);
        out.putString("TrackInfoArtist", trackArtist);
        out.putString("TrackInfoYear", trackYear);
        out.putString("TrackInfoShoutcast", trackShoutcast);
        out.putString("TrackInfoDescription", trackDescription);

        out.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        out.putBoolean("NeedRefreshAction", needRefreshAction);

        out.putBoolean("PlaylistIsExpandable", playlistExpandable);

        out.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is retaining state. onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services once per start and registers the three local receivers only if they are
     * not registered yet. onStop undoes each of these and nulls the receivers, so the next start
     * registers fresh ones. updatePlayerControls runs last and shows the reset state until the
     * service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.ixlerel.dev10047.app607832.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.ixlerel.dev10047.app607832.extra.PLAYER_TYPE", 0);
            // Binding with the START action intent means the same intent both creates the service
            // and identifies the binding.
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev10047.app607832.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev10047.app607832.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev10047.app607832.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev10047.app607832.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev10047.app607832.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev10047.app607832.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev10047.app607832.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev10047.app607832.Audioplayer_1582293779_c55ec19a3a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev10047.app607832.Audioplayer_1582293779_c55ec19a3a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev10047.app607832.Audioplayer_1582293779_c55ec19a3a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev10047.app607832.Audioplayer_1582293779_c55ec19a3a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev10047.app607832.Audioplayer_1582293779_c55ec19a3a.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when it can be expanded and the manager is not already saving
        // or expanding, which avoids racing its own write.
        if (playlistExpandable && !Audioplayer_1582293779_c55ec19a3a_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // The sync task is cancelled before the cache service is unbound, since the task reads
        // cacheService.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding happens once a bind was made, connected or still pending. serviceBinding is
        // cleared here so the next onStart can bind again.
        if (serviceBound || serviceBinding) {
            // Unbinding is done when a bind was made, whether it has connected yet or is still
            // pending.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these references makes updatePlayerControls look the views up again and refresh
        // the title on the next start.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
        // The service connection starts the blink again after the next onStart.
        stopTitleBlink();
    }

    @Override
    public void onDestroy() {
        // Cancels a running metadata lookup so its callback does not try to show dialogs after the
        // activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Reconciles the cache service's entries for every track in the current playlist with the
     * files on disk and with the playback state, off the main thread. It returns true when any
     * entry changed, and onPostExecute then redraws the list. It stops looping early once
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audioplayer_1582293779_c55ec19a3a activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean save = false;
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                boolean keepDownloaded = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // current item, so no row matches as playing.
                    AudioItem currentItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = activity.currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean playing = item.matches(currentItem);
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // An entry flagged as cached keeps the flag only when keeping
                            // downloads is enabled and its file still exists. Otherwise the flag
                            // is cleared.
                            if (cacheItem.cached) {
                                boolean hasKeptFile = keepDownloaded &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                if (!hasKeptFile) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    save = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                boolean hasKeptFile = keepDownloaded &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                if (hasKeptFile) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
                                }
                                save = true;
                            }
                            CacheItem.CacheItemState state = cacheItem.state;
                            // With auto-download on, QUEUED cacheable non-stream items start
                            // downloading. Any PLAYING or STREAMING mark left on a row that is not
                            // the service's current item becomes STOPPED.
                            if (autoDownload && state == CacheItem.CacheItemState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
                                    && (!isCurrentPlaylist || !playing)) {
                                activity.cacheService.setItemState(uri, CacheItem.CacheItemState.STOPPED);
                                save = true;
                            }
                        }
                        // The service's current row mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. Any other state leaves the row
                        // unchanged.
                        if (isCurrentPlaylist && playing) {
                            // mirror the service's playback state on the selected item
                            CacheItem.CacheItemState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheItemState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheItemState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheItemState.PAUSED;
                            }
                            activity.cacheService.setItemState(uri, newState);
                            save = true;
                        }
                    }
                } else {
                    // Without a bound audio service only the cached flags and DOWNLOADED states
                    // are reconciled, and no playback states are touched.
                    int size = activity.currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                boolean hasKeptFile = keepDownloaded &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                if (hasKeptFile) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                                    continue;
                                }
                                boolean hasKeptFile = keepDownloaded &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                if (hasKeptFile) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
                                }
                            }
                            // Reached for every existing entry that was not skipped above, so the
                            // list is redrawn.
                            save = true;
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return save;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean save = (Boolean) result;
            // A cancelled task never touches the list, even if it finished its work first.
            if (!isCancelled() && save && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons and tells them apart by the which argument. Back
        // or an outside tap goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private SharedPreferences getAppPreferences() {
        // Shuffle and repeat modes are stored in this named preference file. List position uses
        // the activity's own getPreferences file instead.
        return getSharedPreferences("com.ixlerel.dev10047.app607832.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        // Defaults are SEQUENTIAL and OFF when nothing is saved. valueOf throws if a stored name
        // matches no constant.
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        return prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                null;
    }

    /**
     * The saved preference always wins. The playlist, then the service, then SEQUENTIAL are used
     * only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getCurrentRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, shuffling each when the
     * mode is SHUFFLE. The service's playlist is not shuffled again when isIdenticalTo reports it
     * matches the local one that was just shuffled. The mode is then persisted, so it outlives
     * both playlists, and a toast is shown only when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist playlist = audioService != null ?
                audioService.getPlaylist() :
                null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // re-shuffle the service playlist unless it holds the same items as the current one
            boolean reShuffle = shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (currentPlaylist != null ? !playlist.isIdenticalTo(currentPlaylist) : true);
            if (reShuffle) {
                playlist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through its setter rather than a field write. The local
     * playlist and the preference file are updated too, so the mode also applies to playlists
     * loaded later.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A title with artist, album or year becomes, for example, "Song (Artist, Album)". Streams
     * add their URI. An item without a title uses its URI, and a null item gives the bare
     * "listening to" text.
     */
    private String buildListeningText(AudioItem item) {
        // Starts from the bare "listening to" text, which stays when the item is null, or has no
        // title and no URI.
        String status = getString(R.string.listening_to, "");
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() == 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    status = getString(R.string.listening_to, item.uri);
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                String text;
                if (showArtist || showAlbum || showYear) {
                    // Only the fields present are joined with commas. For example, title "Song",
                    // no artist, album "A" and year "Y" gives "Song (A, Y)".
                    text = title + " (";
                    if (showArtist) {
                        text += artist;
                        if (showAlbum) text += ", " + album;
                        if (showYear) text += ", " + year;
                    } else if (showAlbum) {
                        text += album;
                        if (showYear) text += ", " + year;
                    } else if (showYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (item.hasWebUrl()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
                status = getString(R.string.listening_to, text);
            }
        }
        return status;
    }

    /**
     * Selects the row in the playlist, then asks the service to play it when the adapter has an
     * item at that index and the service is available. titleView is dropped so the next control
     * update reads the new title. If the service is not bound yet, the play intent is also used to
     * bind, and onServiceConnected refreshes the controls.
     */
    private void playTrackAt(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setStartPaused(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlerel.dev10047.app607832.extra.TRACK_INDEX", index);
            startService(playIntent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
        }
    }

    private boolean canWriteSystemSettings() {
        // Before Android M no runtime grant exists for system settings, so writing counts as
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // Defaults to the top row when nothing was saved.
            int pos = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is fully visible. The player state
            // and current track of the playlist are saved alongside it.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor e = settings.edit();
                if (e != null) {
                    e.putInt("listIndex", pos);
                    if (currentPlaylist != null) {
                        e.putString("playerState", currentPlaylist.playerState.name());
                        e.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.ixlerel.dev10047.app607832.Audioplayer_1582293779_c55ec19a3a.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1582293779_c55ec19a3a_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev10047.app607832.PlaylistManager.extra.FILENAME",
                "Audioplayer_1582293779_c55ec19a3a_playlist.json");
        // The manager takes the playlist through its static setter, and the intent tells it only
        // which file to write.
        Audioplayer_1582293779_c55ec19a3a_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist playlist) {
        // If the service holds a playlist, the new one takes the service's player state. When the
        // two differ but isSameAs still matches, the new one also takes its current index. The
        // index comes from the service playlist when that still points at the service's current
        // item. Otherwise it is searched in the new playlist by item, then by URI. For example,
        // service index -1 with the playing item found at 4 selects index 4. A playlist that is
        // not the same stops here without reaching the service.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's selection
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, so the service always ends up holding
            // the new playlist in that case.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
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
     * Reacts to the playlist manager. LOADED and EXPANDED install the manager's playlist with the
     * saved modes, sync it with the service, and rebuild the list and icons. NOT_LOADED falls back
     * to expanding from resources. An ERROR carrying ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev10047.app607832.Audioplayer_1582293779_c55ec19a3a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it checks whether the service
                // held the previous playlist, or none, and should follow the new one.
                boolean synchronize = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(currentPlaylist));
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist playlist = Audioplayer_1582293779_c55ec19a3a_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    setupPlaylistView();
                    updateShuffleIcon(getCurrentShuffleMode());
                    updateRepeatIcon(getCurrentRepeatMode());
                    // A freshly loaded playlist is written back through the manager. The EXPANDED
                    // branch skips this because the expand request already asked the manager to
                    // save.
                    savePlaylistFile();
                    if (synchronize) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerControls();
                    // The blink is started again when the service is paused on the new playlist.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.AudioServiceState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.ixlerel.dev10047.app607832.Audioplayer_1582293779_c55ec19a3a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ixlerel.dev10047.app607832.Audioplayer_1582293779_c55ec19a3a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean synchronize = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(currentPlaylist));
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist playlist = Audioplayer_1582293779_c55ec19a3a_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    setupPlaylistView();
                    updateShuffleIcon(getCurrentShuffleMode());
                    updateRepeatIcon(getCurrentRepeatMode());
                    if (synchronize) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh animation is stopped even when no expanded playlist was available.
                stopRefreshAnimation();
            } else if (!"com.ixlerel.dev10047.app607832.Audioplayer_1582293779_c55ec19a3a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev10047.app607832.Audioplayer_1582293779_c55ec19a3a.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixlerel.dev10047.app607832.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws when the status name matches no PlaylistStatus constant. Only
                    // ERROR_EXPANDING leads to an action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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

    /**
     * Mirrors service broadcasts in the controls, but only while the service plays this screen's
     * playlist. State changes set title, buttons, seek bar and blink, then redraw the rows.
     * Position and now-playing broadcasts update the seek bar and title, and an error message
     * replaces the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // ignore broadcasts about another activity's playlist
                return;
            }

            if ("com.ixlerel.dev10047.app607832.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev10047.app607832.extra.PLAYER_TYPE", 0);
                // stateName must name an AudioServiceState constant, because valueOf throws
                // otherwise.
                switch (AudioService.AudioServiceState.valueOf(stateName)) {

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Shows the pause button already while preparing, so the user can cancel
                        // before sound starts.
                        updatePlaybackButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlaybackButtons(false);
                        stopTitleBlink();

                        // The title is cleared when playback stops, unless it already shows the
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // A full control refresh also restarts the once-a-second progress loop.
                        updatePlayerControls();
                        updatePlaybackButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        // While paused the play button shows and the elapsed time blinks until
                        // playback resumes or stops.
                        updatePlaybackButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev10047.app607832.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra defaults to 0. The value moves the seek bar and is formatted with
                    // the same TimeFormatter as the other time texts.
                    int pos = intent.getIntExtra("com.ixlerel.dev10047.app607832.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.ixlerel.dev10047.app607832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // keep the title cleared while the service is stopped
                    if (audioService != null &&
                            audioService.getState() == AudioService.AudioServiceState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // A new text is ignored while the service is stopped and a real title was
                        // showing, so the title stays cleared.
                        text = "";
                    }
                } else {
                    // An empty or missing text shows the "no track" placeholder.
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if (!"com.ixlerel.dev10047.app607832.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev10047.app607832.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The error message replaces the title and is also recorded in statusText.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
