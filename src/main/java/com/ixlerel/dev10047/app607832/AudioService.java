/*
 * Plays the held Playlist on one MediaPlayer at a time. A start intent either plays a track
 * directly or, for a playlist id it does not hold, sends the manager's load intent and waits for
 * handOver or a failure broadcast. load replaces the player and prepares it asynchronously, and
 * onPrepared and onCompletion move playback on. Every state change is broadcast and also stored on
 * the playlist. While the state is Playing, the service is in the foreground and sends the
 * position every second.
 */
package com.ixlerel.dev10047.app607832;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current Playlist with MediaPlayer: asset tracks from the playlist's asset folder, files
 * and http(s) URLs, live streams included; a URL that AudioCacheService holds plays from its cached
 * file. Started with the actions below and bound by the screens, which read the state back from the
 * broadcasts (category DEFAULT, LocalBroadcastManager).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum AudioServiceState { Preparing, Stopped, Playing, Paused }

    /**
     * This prefix is shared by every action, extra and broadcast name the service uses.
     */
    private static final String P = "com.ixlerel.dev10047.app607832.";
    private static final String ACTION_PLAY = P + "audio.action.PLAY";
    private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    private static final String ACTION_STOP = P + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = P + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = P + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = P + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the hooks through which the PlaylistManagers hand over playlists. */
    private static AudioService instance;

    /** Where (ms) the next track starts. */
    public int startPosition;
    /**
     * A one-shot flag that onPrepared consumes, leaving the next prepared track Paused instead of
     * started.
     */
    private boolean startPaused;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Holds the playlist index of the loaded track, or -1 after stop or an error. play compares it
     * to decide between resuming and reloading.
     */
    private int loadedIndex = -1;
    private AudioServiceState state = AudioServiceState.Stopped;
    private String nowPlayingText = "";
    private int playerType;
    /**
     * Set on each load. It is true only when a non-asset track plays from an existing cached file.
     */
    private boolean playingCachedFile;
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // This works only when AudioCacheService returns a ServiceBinder in this process.
            // Until it connects, cacheService is null and tracks play from their uri.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /** A PLAY for a playlist the service does not hold waits for its manager to load it. */
    private String pendingPlaylistId;
    private int pendingIndex;
    private final BroadcastReceiver pendingFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dropPending(true);
        }
    };

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 1000 ms. setState removes it on every change and reposts it
            // only for Playing.
            sendPosition(getCurrentPosition());
            handler.postDelayed(this, 1000);
        }
    };

    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Gets the source of an expansion; it is played only if it already holds tracks. */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called on a manager's worker thread; a waiting PLAY for this playlist starts it. */
    private static void handOver(final Playlist playlist) {
        // Managers call this from worker threads. Posting to the main looper keeps the playlist
        // swap on the thread that runs the rest of the service.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // An empty playlist, or one for another id, is ignored and the wait goes on. For
                // example, an expansion that produced no tracks starts nothing.
                if (service != null && playlist != null && playlist.size() > 0
                        && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                    // The wait is dropped without an error before the playlist is swapped in and
                    // the saved index is played.
                    service.dropPending(false);
                    service.setPlaylist(playlist);
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The cache service is bound for the service's whole life, so load can prefer a cached
        // file. The matching unbind is in onDestroy.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // Without the extra, the previous player type is kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY with no id, or with the id already held, plays directly. Any other id starts
            // a wait for that playlist.
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                waitForPlaylist(intent, id);
            } else {
                // A missing index reaches play as -1, which means the current track.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause is ignored unless the state is Playing, so it does nothing while a track is
            // still Preparing.
            if (state == AudioServiceState.Playing) {
                player.pause();
                setState(AudioServiceState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if ((ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) && playlist != null) {
            if (ACTION_NEXT.equals(action)) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
            } else {
                playlist.previous();
            }
            if (playlist.getCurrentItem() != null) {
                load(playlist.getCurrentItem());
            }
        }
        return START_NOT_STICKY;
    }

    /** Sends the manager's load intent; its failure broadcasts (under the prefix) end the wait. */
    private void waitForPlaylist(Intent intent, String id) {
        // A new wait replaces any earlier one silently, so the failure receiver is never
        // registered twice.
        dropPending(false);
        pendingPlaylistId = id;
        pendingIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (intent.getStringExtra(EXTRA_TITLE) != null) {
            setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
        }
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without a prefix no failure receiver is registered, so the wait ends only through
        // handOver, a later PLAY or onDestroy.
        if (prefix != null) {
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).registerReceiver(pendingFailed, filter);
        }
        try {
            ((PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
        } catch (PendingIntent.CanceledException e) {
            // If the load intent was cancelled, the wait ends at once with the no-playlist error.
            dropPending(true);
        }
    }

    private void dropPending(boolean failed) {
        if (pendingPlaylistId != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(pendingFailed);
            pendingPlaylistId = null;
            if (failed) {
                sendError(getString(R.string.audio_error_no_playlist));
            }
        }
    }

    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // For example, index -1 with current index 3 plays track 3. With no current track (-1), it
        // plays track 0.
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Resuming needs a paused player on the same index and the same uri and type. If the
        // playlist changed underneath, the track reloads from the start.
        if (state == AudioServiceState.Paused && index == loadedIndex
                && AudioItem.same(currentItem, playlist.getItem(index))) {
            player.start();
            setState(AudioServiceState.Playing);
        } else if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            load(playlist.getItem(index));
        }
    }

    private void load(AudioItem item) {
        release();
        currentItem = item;
        // loadedIndex comes from the playlist's current index, so every caller moves the playlist
        // before calling load.
        loadedIndex = playlist.getCurrentIndex();
        setNowPlayingText(item.title);
        send(new Intent(P + "broadcast.TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Assets are never looked up in the cache. A cached entry whose file no longer exists
        // falls back to the item's uri.
        String cachedPath = !item.isAsset() && cacheService != null && cacheService.isCached(item.uri)
                ? cacheService.getItemPath(item.uri) : "";
        playingCachedFile = new File(cachedPath).exists();
        try {
            if (item.isAsset()) {
                // The asset path is the playlist folder joined with the uri. For example, folder
                // "audio" and uri "a.mp3" open "audio/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(playingCachedFile ? cachedPath : item.uri);
            }
            setState(AudioServiceState.Preparing);
            // The result arrives later through onPrepared or onError. The state stays Preparing
            // until then.
            player.prepareAsync();
        } catch (IOException e) {
            // A failure to open the source is reported as an IO error through the same path as the
            // player's own errors.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPosition applies to one track only. It is reset so the following track starts at 0.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        if (startPaused) {
            startPaused = false;
            // The player is prepared but not started, so a later PLAY of this index resumes with
            // start() and does not reload.
            setState(AudioServiceState.Paused);
        } else {
            mp.start();
            setState(AudioServiceState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null) {
            // The playlist chooses the next track according to its repeat and shuffle modes. If it
            // has none, the service stops itself.
            playlist.next(Playlist.AdvanceReason.COMPLETED);
            if (playlist.getCurrentItem() != null) {
                load(playlist.getCurrentItem());
                return;
            }
        }
        stop();
    }

    /** The track cannot be played: the service stops, then reports which track failed. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        release();
        // Clearing the index makes a later PLAY reload the track instead of trying to resume a
        // released player. Returning true marks the error handled, so MediaPlayer does not also
        // call onCompletion.
        loadedIndex = -1;
        setState(AudioServiceState.Stopped);
        sendError(getString(R.string.audio_error_playing, currentItem.title));
        return true;
    }

    private void stop() {
        release();
        loadedIndex = -1;
        setState(AudioServiceState.Stopped);
        // stopSelf ends the service, and onDestroy then unbinds the cache service and clears the
        // instance.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Playing holds the foreground notification; pausing leaves it, stopping removes it. */
    private void setState(AudioServiceState newState) {
        state = newState;
        if (playlist != null) {
            // The state is stored on the playlist too, so a screen holding the playlist sees it
            // without the service.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(P + "broadcast.STATE_CHANGED");
        intent.putExtra(P + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
        // The updater is removed before it can be reposted, so two updaters never run at once.
        handler.removeCallbacks(positionUpdater);
        if (newState == AudioServiceState.Playing) {
            handler.post(positionUpdater);
            // The notification is rebuilt on each entry to Playing, so it shows the current
            // playlist title and track text.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            // Paused keeps the notification but leaves the foreground. Stopped also removes the
            // notification.
            stopForeground(newState == AudioServiceState.Stopped);
        }
    }

    private Notification buildNotification() {
        // The channel is created on each build for Android O and later; creating an existing
        // channel does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // A playlist built by a manager carries no activity class; its id names the screen.
        String screen = playlist.activityClassName != null ? playlist.activityClassName
                : getPackageName() + "." + playlist.id.split("/")[0];
        // The first part of the id names the screen class. For example, id "Audio1/tracks" opens
        // <package>.Audio1. SINGLE_TOP reuses that screen if it is already on top.
        Intent open = new Intent().setClassName(this, screen).putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(playlist.title != null ? playlist.title : getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(P + "extra.NOW_PLAYING_TEXT", text);
        send(intent);
    }

    private void sendPosition(int position) {
        Intent intent = new Intent(P + "broadcast.POSITION_CHANGED");
        intent.putExtra(P + "extra.SEEK_POSITION", position);
        send(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(P + "broadcast.ERROR");
        intent.putExtra(P + "extra.ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // A waiting PLAY ends without an error. Clearing instance last makes any handOver still
        // queued find no service.
        dropPending(false);
        handler.removeCallbacks(positionUpdater);
        release();
        unbindService(cacheConnection);
        instance = null;
        super.onDestroy();
    }

    public AudioServiceState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setStartPaused(boolean startPaused) {
        this.startPaused = startPaused;
    }

    public boolean isTrackLoaded() {
        return state == AudioServiceState.Playing || state == AudioServiceState.Paused;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getCurrentPosition() {
        // A position is reported only for Playing or Paused, so it is -1 while a track is
        // preparing.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (isTrackLoaded()) {
            player.seekTo(millis);
            // The new position is broadcast at once rather than at the next one-second tick.
            sendPosition(millis);
        }
    }

    public boolean isPlaying() {
        return state == AudioServiceState.Playing;
    }

    public boolean isPaused() {
        return state == AudioServiceState.Paused;
    }

    public boolean isStopped() {
        return state == AudioServiceState.Stopped;
    }

    /** Plays from the network rather than from a file, a cached file or an asset. */
    public boolean isStreaming() {
        // A URL track that plays from its cached file does not count as streaming.
        return currentItem != null && currentItem.hasWebUrl() && !playingCachedFile;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, the defaults are sequential play with repeat off.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
