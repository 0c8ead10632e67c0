/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService while AudioCacheService tracks downloaded copies.
 * onStart binds both services and registers three local broadcast receivers, and onStop undoes all
 * of it, so service-driven updates happen only between those two calls. Playlists come either
 * straight from resource arrays or from the PlaylistManager service, whose LOADED and EXPANDED
 * broadcasts replace the playlist field and push it into the player. Player broadcasts keep the
 * seek bar, time labels, play/pause buttons and a blinking paused time in step, but only while the
 * service plays this screen's playlist. Row context menus set sounds after permission steps,
 * share, manage cached copies and show track metadata in dialogs.
 */
package com.ixlerel.dev10047.app607832;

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
import android.content.res.AssetFileDescriptor;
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
 * Listens to its own control buttons, row clicks and row context menus. Most playback commands are
 * Intents sent with startService to the service's class, while direct calls on audioService sit
 * behind null checks or isServicePlaylistCurrent.
 */
public class Audioplayer_1582379128_2afa7aaa1f
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean firstInstance = true;
  /**
   * One resolver shared by every instance of this activity, consulted by isParentReachable with
   * the "material" key.
   */
  private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
  private int toolbarColor;
  private String statusText;
  /**
   * The player, taken from the binder in onServiceConnected; null before the first connection and
   * after onDestroy, so uses are guarded by null checks or isServicePlaylistCurrent.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set to true in onStart as soon as the bind is requested, before the connection arrives, and
   * cleared in onStop after unbinding.
   */
  private boolean cacheServiceBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Started each time the cache service connects and cancelled in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * The scroll offset and the trackInfo strings below hold what dialog 2 shows;
   * onSaveInstanceState writes them to the bundle and onCreate reads them back, so the dialog
   * keeps its text and scroll position after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The row whose metadata is being fetched while progress dialog 3 is up; non-null means a lookup
   * is pending, and it is saved under "GettingTrackInfo".
   */
  AudioItem trackInfoItem;
  /**
   * The running metadata lookup; cancelled when dialog 3 is cancelled and in onDestroy, and
   * cleared once a result arrives.
   */
  Task metadataTask;
  /**
   * Uri of the last live stream whose lookup gave null or empty metadata; shouldFetchMetadata
   * skips that uri next time. volatile makes a write from any thread visible to the UI thread.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource track types call for the PlaylistManager to load or expand the list; it
   * enables playlist saving in onStop and reloading in onRestart.
   */
  private boolean playlistIsExpandable;
  /**
   * Request to play row 0 once both the playlist and the service exist; onServiceConnected and
   * refreshList consume it.
   */
  private boolean autoPlayFirstTrack;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Set when startProgress runs before the options menu exists; onCreateOptionsMenu then starts
   * the spinner on the refresh item.
   */
  private boolean startProgressWhenActionReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is meant to be on screen; its OK and cancel handlers reset it.
   */
  boolean showingTrackInfo;
  /**
   * The list shown by the adapter. onServiceConnected may replace it with the service's own
   * instance, and PlaylistManagerReceiver with the manager's result.
   */
  private Playlist playlist;
  private AudioCacheControl cacheControl;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 until onCreate asks AppIdentity; used for the fallback share text built from the app name.
   */
  int appId = -1;
  /**
   * A sound request waiting on permissions: the menu type 1 to 3 and the row. -1 means none; every
   * dialog exit and permission result resets both.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * controlColor tints the main controls and labels; indicatorColor is the tint for the shuffle
   * and repeat indicators in their off state. applyControlColor replaces both, and these starting
   * values stay only if no toolbar theme resolves.
   */
  private int controlColor = -536870913;
  private int indicatorColor = -536870913;
  /**
   * serviceBound is set once the connection arrives; bindingService covers the gap between
   * bindService and that callback, so onStart does not bind twice and onStop still unbinds a
   * pending bind.
   */
  private boolean serviceBound = false;
  private boolean bindingService = false;
  /**
   * Each flag gates one context menu entry and its handler in onContextItemSelected; shareEnabled
   * gates the share action of the options menu.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareTrackEnabled = true;
  private boolean shareEnabled = true;
  /**
   * The visibility the blinker applies on its next run.
   */
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it run on
   * the UI thread; metadata results are moved there through it.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation read in onCreate; -1 until then.
   */
  private int rotation = -1;
  /**
   * Row index from the "AutoPlayTrack" extra; -1 means no request. It is consumed once, by
   * onServiceConnected or refreshList, whichever finds both playlist and service.
   */
  private int autoPlayTrack = -1;
  /**
   * Links the activity's playlist with the player when binding completes, and runs any pending
   * autoplay request.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service object; the result is checked for null
      // before the playlist work below.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      // Progress views are refreshed here rather than in playTrack because only now is the service
      // known.
      updateProgressViews();
      // A track left paused in this playlist makes the time label blink again, since onStop
      // stopped it.
      if (audioService != null && isServicePlaylistCurrent()
          && audioService.getState() == AudioService.AudioServiceState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // When the service already holds a matching playlist, the activity adopts the service's
          // instance, so both share one object and the adapter shows the service's current row and
          // state. A non-matching, non-empty service playlist is left alone.
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setStartPaused(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // With an empty or missing service playlist, the service gets this one, set to start at
          // position 0 and not paused.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setStartPaused(false);
        }
        // A pending autoplay request runs now that the service exists; the explicit row wins over
        // row 0, and both requests are cleared so playback starts once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirstTrack = false;
        } else if (autoPlayFirstTrack) {
          playTrack(0);
          autoPlayFirstTrack = false;
        }
      }
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };
  /**
   * Once connected, the cache service is given its two file names and CacheSyncTask reconciles the
   * cache entries with the playlist in the background.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;
      cacheService.selectFile("audio_cache.dat");
      cacheService.requestLoad("Audioplayer_1582379128_2afa7aaa1f_cache.dat");
      // Each connection starts a new task; it reads playlist, cacheService and audioService
      // through this activity reference.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audioplayer_1582379128_2afa7aaa1f.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheServiceBound = false;
      // The cache control is dropped together with the binding.
      cacheControl = null;
    }
  };
  // Toggles the current time label on and off while playback is paused.
  private Blinker blinker = new Blinker(new Runnable()
  {
    @Override
    public final void run()
    {
      // INVISIBLE keeps the label's space, so the controls don't shift while it blinks.
      if (currentTimeView != null) {
        TextView view;
        int visibility;
        // Each run applies the stored state and then flips it, so successive runs alternate
        // between shown and hidden.
        if (blinkVisible) {
          view = currentTimeView;
          visibility = View.VISIBLE;
        } else {
          view = currentTimeView;
          visibility = View.INVISIBLE;
        }
        view.setVisibility(visibility);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Moves the seek bar and the current time once a second while the player plays. It reschedules
   * itself only while isPlaying is true, so a pause or stop ends the loop; updateProgressViews
   * starts it again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          // -1 means the player reports no position; the label then reads 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(formatTime(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            // Posting on the seek bar runs the next step on the UI thread 1000 ms later.
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the share text for an item: the title, then artist, album and year in parentheses
   * joined by ", " with empty parts left out, then the uri after a space for items with a web url.
   * For title "Song", artist "Ann", no album and year "Y" the core is "Song (Ann, Y)". An item
   * without a title falls back to its uri alone, and a null item still yields the listening_to
   * template around an empty string.
   */
  private String getShareText(AudioItem item)
  {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist;
        if (artist != null && artist.length() > 0) {
          hasArtist = true;
        } else {
          hasArtist = false;
        }
        boolean hasAlbum;
        if (album != null && album.length() > 0) {
          hasAlbum = true;
        } else {
          hasAlbum = false;
        }
        boolean hasYear;
        if (year != null && year.length() > 0) {
          hasYear = true;
        } else {
          hasYear = false;
        }
        // With no artist, album or year the title stays bare, without empty parentheses.
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          StringBuilder builder;
          if (hasArtist) {
            String withArtist = details + artist;
            // Album follows artist after ", ", and a year is appended the same way, giving "Song
            // (Ann, Best, Y" before the closing parenthesis.
            details = hasAlbum ? withArtist + ", " + album : withArtist;
            if (hasYear) {
              builder = new StringBuilder();
              builder.append(details);
              details = ", ";
              details = builder.append(details).append(year).toString();
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              builder = new StringBuilder();
              details = builder.append(details).append(year).toString();
            }
          } else {
            // Album without artist gives "Song (Best", followed by ", Y" when a year exists.
            details = details + album;
            if (hasYear) {
              builder = new StringBuilder();
              builder.append(details);
              details = ", ";
              details = builder.append(details).append(year).toString();
            }
          }
          title = details + ")";
        }
        // A web url goes after a space; the title is non-empty in this branch, so the space is
        // always added here.
        text = item.hasWebUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        // Without a title the uri alone is shared; when both are empty the text stays "".
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * First step for writing a sound once settings access is settled: records the request, then
   * checks WRITE_EXTERNAL_STORAGE. If it is already granted the sound is set at once and the
   * pending state cleared. Otherwise the system prompt is shown, preceded by an explanation dialog
   * when Android says one is due, and onRequestPermissionsResult finishes the job with the type as
   * request code.
   */
  private void requestStoragePermission(int type, int index)
  {
    // Stored first because the dialog and permission callbacks run later and read these fields,
    // not the arguments.
    this.pendingRequestType = type;
    this.pendingTrackIndex = index;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which) {
              // Declining, cancelling or any other button clears the pending request so a later
              // result cannot act on it.
              case DialogInterface.BUTTON_NEGATIVE:
                {
                  pendingRequestType = -1;
                  pendingTrackIndex = -1;
                  return;
                }
              case DialogInterface.BUTTON_POSITIVE:
                // The request code is the pending type 1 to 3, which onRequestPermissionsResult
                // maps back to a RingtoneManager type.
                ActivityCompat.requestPermissions(Audioplayer_1582379128_2afa7aaa1f.this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    pendingRequestType);
                return;
              default:
                {
                  pendingRequestType = -1;
                  pendingTrackIndex = -1;
                  return;
                }
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      // No explanation needed: the prompt is shown directly, again with the type as request code.
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
      return;
    }
    // Menu types map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to
    // TYPE_ALARM. getRingtoneTypeName accepts only these three.
    switch (type) {
      case 1:
        setRingtone(index, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtone(index, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    this.pendingRequestType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Asks the PlaylistManager service to load the saved playlist JSON if it is no older than
   * maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
   * PlaylistManagerReceiver, and the latter falls back to expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.ixlerel.dev10047.app607832.Audioplayer_1582379128_2afa7aaa1f.PlaylistManager.action.LOAD",
        null, this, Audioplayer_1582379128_2afa7aaa1f_PlaylistManager.class);
    intent.putExtra("com.ixlerel.dev10047.app607832.PlaylistManager.extra.FILENAME",
        "Audioplayer_1582379128_2afa7aaa1f_playlist.json");
    intent.putExtra("com.ixlerel.dev10047.app607832.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Called from the stream lookup listener with metadata that may be null or empty. Clears the
   * lookup state at once, then on the UI thread swaps progress dialog 3 for dialog 2, filled
   * through setTrackInfo.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
  {
    metadataTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // removeDialog rather than dismiss, so the next showDialog(3) builds a fresh progress
          // dialog through onCreateDialog.
          removeDialog(3);
          setTrackInfo(item, metadata);
          // A new dialog starts scrolled to the top.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          shouldFetchMetadata(item.uri);
        }
      });
    }
  }

  /**
   * Marks no lookup as pending; it does not touch any dialog.
   */
  void hideLoadingState()
  {
    metadataTask = null;
    trackInfoItem = null;
  }

  void resetTrackInfo()
  {
    trackInfoScrollY = 0;
  }

  // onPrepareDialog(2) fills the views from the fields when dialog 2 is shown.
  void updateTrackInfoViews() {}

  /**
   * Fills the dialog fields for a stream. Real metadata puts the current song under the item
   * title, after two line separators, and builds a five-line block: online or offline (a non-zero
   * streamStatus is online), current and unique listeners, peak, maximum and bitrate. Null or the
   * empty instance gives only the item title and no block. Artist, album and year are set to "" in
   * both cases, so onPrepareDialog hides those sections.
   */
  private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata)
  {
    String shoutcastInfo;
    // Compared by identity with the shared empty instance, the same test the lookup listener uses.
    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
      String separator = System.getProperty("line.separator");
      // An empty song title leaves only the item title, with no blank lines.
      trackInfoTitle = metadata.getSongTitle().length() > 0
          ? item.title + separator + separator + metadata.getSongTitle() : item.title;
      shoutcastInfo = new StringBuilder()
          .append(getString(metadata.streamStatus != 0
          ? R.string.metadata_status_online
          : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners,
          Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
          .append(getString(R.string.metadata_peak_listeners,
          Integer.valueOf(metadata.peakListeners))).append(separator)
          .append(getString(R.string.metadata_max_listeners,
          Integer.valueOf(metadata.maxListeners))).append(separator)
          .append(getString(R.string.metadata_bitrate,
          Integer.valueOf(metadata.bitrate))).toString();
    } else {
      trackInfoTitle = item.title;
      shoutcastInfo = "";
    }
    trackInfoShoutcast = shoutcastInfo;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Shows shuffle as on by tinting the icon with controlColor and as off with indicatorColor.
   * Without the button nothing happens.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = indicatorColor;
          break;
        case SHUFFLE:
          color = controlColor;
          break;
        default:
          button.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to the activity's playlist, the service's playlist, the indicator and
   * the stored preference, then toasts the message if it is non-empty; menu callers pass null for
   * no toast.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      // When both references are the same object it was already shuffled above and is not shuffled
      // again; any other service playlist gets its own shuffle.
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isIdenticalTo(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so the new mode is stored before getPlaylistMode reads it
        // back.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF shows the plain repeat icon in indicatorColor, ONE_TRACK the repeat-one icon in
   * controlColor and ALL_TRACKS the plain icon in controlColor; the SRC_IN filter after the switch
   * sets the tint each case ends with.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color;
      switch (repeatMode) {
        case OFF:
          view.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          color = indicatorColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = controlColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = controlColor;
          break;
        default:
          view.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Same pattern as setPlaylistMode: updates the service, the activity playlist, the indicator and
   * the "REPEAT_MODE" preference, and toasts only a non-empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * One click listener serves both buttons and tells them apart by which; dismissing by back key
   * or outside touch goes to cancelListener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only while playing this activity's
   * playlist.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause;
    if (playing && isServicePlaylistCurrent()) {
      showPause = true;
    } else {
      showPause = false;
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * True only with a bound cache service and a non-empty name whose path from the cache service
   * exists on disk; CacheSyncTask uses it to decide each item's cached flag.
   */
  private boolean isCachedFileAvailable(String fileName)
  {
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getItemPath(fileName)).exists();
  }

  /**
   * A stream is queried unless it is the one whose last lookup came back empty; a null uri is
   * never queried.
   */
  private boolean shouldFetchMetadata(String uri)
  {
    return uri != null && !uri.equals(lastBadHtml);
  }

  private static String formatTime(int millis)
  {
    return TimeFormatter.format(millis);
  }

  /**
   * Used when Settings.System.canWrite is false. The positive button opens the system screen for
   * this package's write-settings access with request code 50; onActivityResult then checks access
   * again and, if granted, continues with requestStoragePermission for the stored type and row.
   */
  private void requestWriteSettingsPermission(int type, int index)
  {
    this.pendingRequestType = type;
    this.pendingTrackIndex = index;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            {
              pendingRequestType = -1;
              pendingTrackIndex = -1;
              return;
            }
          case DialogInterface.BUTTON_POSITIVE:
            {
              Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
              // The package uri makes the system screen open on this app.
              intent.setData(Uri.parse("package:com.ixlerel.dev10047.app607832"));
              startActivityForResult(intent, 50);
              return;
            }
          default:
            {
              pendingRequestType = -1;
              pendingTrackIndex = -1;
              return;
            }
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Hands a loaded or expanded playlist to the player while keeping its position. If the service
   * holds a different list that is not the same playlist as the new one, it returns and the
   * service keeps its list. Otherwise the player's current track is located in the new list, the
   * player state copied over, and the new list installed with startPosition 0.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.syncState();
        // The index only needs carrying over when the service's list differs from the activity's.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service list's own index is trusted only if the item there is the one the player
          // reports; otherwise the player's item is searched in the new list, first as an item and
          // then by uri. Example: index 2 holds another item, the player's track sits at 5 in the
          // new list, so 5 is used.
          if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                index = newPlaylist.indexOfUri(item.uri);
              }
            } else {
              index = -1;
            }
          }
          // -1 or an out-of-range result leaves the new list's index as it was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copied even when no index was carried over, so the new list reports the player's current
        // state.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * One Toast is reused, so quick repeated messages replace the text instead of queuing.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * -1 asks for the toolbar theme's text color; if the theme attribute resolves to 0 the previous
   * controlColor stays. indicatorColor starts equal to controlColor and becomes a tint derived
   * from it when a toolbar theme exists. Both are then applied to each control found: buttons
   * through SRC_IN color filters, labels through text color.
   */
  private void applyControlColor(int color)
  {
    if (color == -1) {
      int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
      if (theme != 0) {
        color = ThemeUtils.getToolbarTextColor(ThemeUtils.getThemedContext(this, theme));
        this.controlColor = color;
      }
    } else {
      this.controlColor = color;
    }
    indicatorColor = this.controlColor;
    // The theme is resolved again here because the lookup above runs only in the -1 case.
    int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
    if (theme != 0) {
      indicatorColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), this.controlColor);
    }
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.controlColor);
    }
    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(this.controlColor);
    }
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(this.controlColor);
    }
  }

  /**
   * Checks run in order: storage mounted, playlist present, valid row, not a live stream, and a
   * phone radio for the ringtone type (1). Only then are item, folder and type handed to
   * SetRingtoneService. Each failure shows a long toast.
   */
  private void setRingtone(int index, int ringtoneType)
  {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
          }
          // Tested after the live-stream check, so a live stream reports that reason first even on
          // a device without a phone radio.
          if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
          }
          // The service receives the item, the playlist folder and the RingtoneManager type, and
          // answers with a RINGTONE_SET or ERROR broadcast that SetRingtoneReceiver listens for.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.ixlerel.dev10047.app607832.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.ixlerel.dev10047.app607832.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.ixlerel.dev10047.app607832.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
            .show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
        .show();
  }

  private void setTotalTime(String text)
  {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Starts a row through the player. The local index is set even without a service, so the row is
   * at least marked current; the service is commanded only when the adapter has that row and the
   * service exists. The play Intent goes through startService, so the service stays started after
   * unbinding.
   */
  private void playTrack(int index)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null && adapter.getItem(index) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setStartPaused(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.ixlerel.dev10047.app607832.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping the cached title view makes the next setStatusText look it up again.
      titleView = null;
      if (!serviceBound) {
        bindingService = true;
        // Progress views are refreshed from onServiceConnected instead of here.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateProgressViews();
    }
  }

  private void setCurrentTime(String text)
  {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Yields "audio_event".
   */
  private static String getAnalyticsCategory()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Accepts RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int resId;
    if (ringtoneType != RingtoneManager.TYPE_ALARM) {
      switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
          resId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    } else {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  /**
   * Remembers the text in statusText, which updateProgressViews and the receivers compare against
   * the no_track string, and shows it in the title view, found lazily.
   */
  private void setStatusText(String text)
  {
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * Asks the PlaylistManager service to build the playlist from the track resource arrays. The
   * manager first gets an empty descriptor with path, kind, stored modes and this activity's class
   * name; the EXPAND Intent carries the resource ids and asks for a save afterwards. The refresh
   * spinner starts, and PlaylistManagerReceiver stops it on PLAYLIST_EXPANDED or an
   * ERROR_EXPANDING status.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.ixlerel.dev10047.app607832.Audioplayer_1582379128_2afa7aaa1f.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audioplayer_1582379128_2afa7aaa1f_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Audioplayer_1582379128_2afa7aaa1f/playlist_3";
    builder.kind = Playlist.PlaylistKind.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = getRepeatMode();
    builder.activityClassName = getClass().getName();
    Audioplayer_1582379128_2afa7aaa1f_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.ixlerel.dev10047.app607832.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audioplayer_1582379128_2afa7aaa1f_track_files);
    intent.putExtra("com.ixlerel.dev10047.app607832.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audioplayer_1582379128_2afa7aaa1f_track_titles);
    intent.putExtra("com.ixlerel.dev10047.app607832.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audioplayer_1582379128_2afa7aaa1f_track_descriptions);
    intent.putExtra("com.ixlerel.dev10047.app607832.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audioplayer_1582379128_2afa7aaa1f_track_types);
    intent.putExtra("com.ixlerel.dev10047.app607832.PlaylistManager.extra.FILENAME",
        "Audioplayer_1582379128_2afa7aaa1f_playlist.json");
    intent.putExtra("com.ixlerel.dev10047.app607832.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startProgress();
  }

  /**
   * Creates the adapter on first use, otherwise gives the existing one the current playlist, then
   * restores the stored scroll position and handles any pending autoplay.
   */
  private void refreshList()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      // The activity serves as context, click listener and context menu listener of the adapter.
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audioplayer_1582379128_2afa7aaa1f));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
        // Autoplay runs only if the player is stopped, or paused on some other playlist, so a
        // track already running from this list is not restarted. The request is cleared even when
        // it is skipped.
        if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!autoPlayFirstTrack) {
          return;
        }
        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
          playTrack(0);
        }
      }
      autoPlayFirstTrack = false;
    }
  }

  /**
   * Private preferences under a fixed name, holding "PLAYLIST_MODE" and "REPEAT_MODE".
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.ixlerel.dev10047.app607832.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The stored preference comes first; the playlist's mode, then the service's, then OFF apply
   * only when loadRepeatMode gives null, which happens only without a preferences object, since a
   * missing key already yields OFF.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = loadRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private Playlist.ShuffleMode getPlaylistMode()
  {
    Playlist.ShuffleMode mode = loadPlaylistMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * valueOf throws IllegalArgumentException if the stored string names no RepeatMode constant.
   */
  private Playlist.RepeatMode loadRepeatMode()
  {
    SharedPreferences preferences = getAudioPreferences();
    return preferences != null
        ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
        : null;
  }

  /**
   * A missing key gives SEQUENTIAL; a stored name that matches no ShuffleMode constant makes
   * valueOf throw.
   */
  private Playlist.ShuffleMode loadPlaylistMode()
  {
    SharedPreferences preferences = getAudioPreferences();
    return preferences != null
        ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * getPreferences is the activity's own private file, separate from getAudioPreferences;
   * "listIndex" there is the first fully visible row saved by saveListState, 0 if nothing was
   * saved.
   */
  private void restoreListPosition()
  {
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int position = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(position);
      }
    }
  }

  /**
   * Stores the scroll position and, with a playlist, its player state name and current index.
   * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which is stored
   * as 0. Nothing is stored before the layout manager exists.
   */
  private void saveListState()
  {
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void resetProgress()
  {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * The guard for player-driven UI updates: true only when both exist and the service's playlist
   * is the same playlist as this screen's, so another screen's playback never drives these
   * controls.
   */
  private boolean isServicePlaylistCurrent()
  {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Before Android M, writing system settings needs no runtime grant, so access counts as given.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * A missing TelephonyManager counts as a phone. PHONE_TYPE_NONE is a device without a voice
   * radio.
   */
  private boolean hasPhone()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void startBlinking()
  {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * "mounted" is the value of Environment.MEDIA_MOUNTED.
   */
  private static boolean isExternalStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Replaces the refresh item with the progress layout. Before onCreateOptionsMenu has found that
   * item it only sets startProgressWhenActionReady, so the menu starts the spinner later.
   */
  private void startProgress()
  {
    boolean pending;
    if (refreshItem != null) {
      refreshItem.setActionView(R.layout.refresh_progress);
      pending = false;
    } else {
      pending = true;
    }
    startProgressWhenActionReady = pending;
  }

  /**
   * Restores the refresh icon and drops any deferred start.
   */
  private void stopProgress()
  {
    if (refreshItem != null) {
      refreshItem.setActionView(null);
    }
    startProgressWhenActionReady = false;
  }

  /**
   * Syncs seek bar, times, title and play/pause with the player. When the service plays this
   * playlist the bar is enabled, sized from the track duration, and the once-a-second loop started
   * while playing; user drags seek. Otherwise everything resets to 0:00 and no_track, blinking
   * stops and the rows redraw.
   */
  private void updateProgressViews()
  {
    // Looked up each time, since onStop clears the cached seek bar.
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar != null) {
      if (audioService != null && isServicePlaylistCurrent()) {
        this.seekBar.setEnabled(true);
        if (audioService.isTrackLoaded()) {
          // Max and progress come from getDuration and getCurrentPosition, and a drag value goes
          // back unchanged to seekTo, so all three share one unit.
          this.seekBar.setMax(audioService.getDuration());
          // The player's text replaces the title only when none is shown yet or it still reads
          // no_track, so a shown error message stays.
          if (titleView == null || statusText == null
              || statusText.equals(getString(R.string.no_track))) {
            setStatusText(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          String time;
          if (position != -1) {
            this.seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          } else {
            this.seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTime(time);
          int duration = audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (audioService.isPlaying()) {
            this.seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only user drags act, since progress set by code reports fromUser false. A drag while
            // another playlist plays moves the label but does not seek.
            if (fromUser && audioService != null) {
              if (isServicePlaylistCurrent()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(formatTime(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setStatusText(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * The playlist reaches the manager through its static setter, not the Intent; the SAVE action
   * names the JSON file to write.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.ixlerel.dev10047.app607832.Audioplayer_1582379128_2afa7aaa1f.PlaylistManager.action.SAVE",
        null, this, Audioplayer_1582379128_2afa7aaa1f_PlaylistManager.class);
    intent.putExtra("com.ixlerel.dev10047.app607832.PlaylistManager.extra.FILENAME",
        "Audioplayer_1582379128_2afa7aaa1f_playlist.json");
    Audioplayer_1582379128_2afa7aaa1f_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void updateModeIndicators()
  {
    updateShuffleIndicator(getPlaylistMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Restores visibility after stopping, since the blink may have left the label hidden. Does
   * nothing before the label has been found.
   */
  private void stopBlinking()
  {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public final void onItemClick(int position)
  {
    // A negative position names no row, so it is dropped before playTrack could set it as the
    // current index.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getAnalyticsCategory();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry carries the row as its item id and its action as group id: 6 track info, 1
   * ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected decodes the same
   * numbers. Rows outside the playlist get no entries.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Ringtone is offered only on devices with a phone radio, the same check setRingtone makes.
      if (ringtoneEnabled && hasPhone()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareTrackEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audioplayer_1582379128_2afa7aaa1f_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentResolver.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request code 50 is the write-settings screen from requestWriteSettingsPermission. With access
   * now granted and a request pending, the flow continues to the storage permission; without
   * access the pending request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestType != -1 && pendingTrackIndex != -1) {
          requestStoragePermission(pendingRequestType, pendingTrackIndex);
        }
      } else {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Dispatches the control bar by view id; with no service, play, pause and stop do nothing.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Play installs this screen's playlist in the player and starts from its current row, or
          // 0 without a playlist, so it also takes over from another screen's playback.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.ixlerel.dev10047.app607832.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.ixlerel.dev10047.app607832.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAnalyticsCategory();
          getActivityTitleForAnalytics();
          return;
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return;
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return;
        }
      } else {
        // Previous and next go to the player only when it runs this playlist; otherwise they just
        // move the local cursor and redraw the rows, starting nothing.
        if (id == R.id.prev) {
          if (isServicePlaylistCurrent()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            return;
          }
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.next) {
          if (isServicePlaylistCurrent()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            return;
          }
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.indicator_shuffle) {
          // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
          if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
          }
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          return;
        }
        if (id == R.id.indicator_repeat) {
          // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new state.
          Playlist.RepeatMode repeatMode = getRepeatMode();
          switch (repeatMode) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                  getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                  getString(R.string.repeating_all_songs));
              return;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Decodes row context menu picks: the item id is the row, the group id the action. Group 6 shows
   * the progress dialog that starts the metadata lookup; 1 to 3 start the sound flow through the
   * settings and storage steps; 4 shares the row; 11 to 19 are cache and playback actions; other
   * groups go to super. An item id of -1 is left to super; all others return true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId != -1) {
      int groupId = item.getGroupId();
      if (groupId != 6) {
        Intent intent = null;
        boolean changed = false;
        // Labels route the nested cases: break menuGroups ends handling, break trackAnalytics
        // reaches the analytics calls (group 11 downloads and 14/15), break startCacheIntent runs
        // startService on cacheIntent. After startService on playerIntent or cacheIntent the plain
        // breaks leave the outer switch and skip the analytics calls.
        menuGroups: switch (groupId) {
          case 1:
            if (ringtoneEnabled) {
              // Without settings write access the write-settings screen comes first;
              // onActivityResult then resumes with requestStoragePermission.
              if (canWriteSettings()) {
                requestStoragePermission(1, itemId);
                break;
              }
              requestWriteSettingsPermission(1, itemId);
            }
            break;
          case 2:
            if (notificationSoundEnabled) {
              if (canWriteSettings()) {
                requestStoragePermission(2, itemId);
                break;
              }
              requestWriteSettingsPermission(2, itemId);
            }
            break;
          case 3:
            if (alarmSoundEnabled) {
              if (canWriteSettings()) {
                requestStoragePermission(3, itemId);
                break;
              }
              requestWriteSettingsPermission(3, itemId);
            }
            break;
          case 4:
            if (shareTrackEnabled) {
              // A missing playlist or item is reported with a toast and nothing is shared.
              if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                  String shareText = getShareText(audioItem);
                  String text = shareText.length() == 0
                      ? getString(R.string.listening_to,
                      AppIdentity.getAppName(this, appId)) : shareText;
                  intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", text);
                } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (intent != null) {
                startActivity(intent);
              }
            }
            break;
          default:
            {
              trackAnalytics: {
                Intent cacheIntent;
                startCacheIntent: {
                  Intent playerIntent;
                  switch (groupId) {
                    // Group 11 downloads a cacheable, non-live item and plays it when done. The
                    // play command is packed in a PendingIntent for AudioService carrying row,
                    // playlist id, manager prefix, title and a nested PendingIntent that reloads
                    // the playlist JSON. Fresh request codes from IdGenerator matter because
                    // PendingIntents differing only in extras count as equal and would reuse an
                    // earlier one's extras.
                    case 11:
                      if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                          int requestCode = IdGenerator.next();
                          Playlist currentPlaylist = this.playlist;
                          String title = audioItem.title;
                          Intent playIntent = new Intent("com.ixlerel.dev10047.app607832.audio.action.PLAY",
                              null, this, AudioService.class);
                          playIntent.putExtra("com.ixlerel.dev10047.app607832.extra.TRACK_INDEX",
                              itemId);
                          playIntent.putExtra("com.ixlerel.dev10047.app607832.extra.PLAYER_TYPE",
                              0);
                          if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlerel.dev10047.app607832.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                          }
                          playIntent.putExtra("com.ixlerel.dev10047.app607832.extra.PLAYLIST_MANAGER_PREFIX",
                              Audioplayer_1582379128_2afa7aaa1f_PlaylistManager.getActionPrefix());
                          if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev10047.app607832.extra.TITLE",
                                title);
                          }
                          Intent loadIntent = Audioplayer_1582379128_2afa7aaa1f_PlaylistManager.createLoadIntent(this,
                              "Audioplayer_1582379128_2afa7aaa1f_playlist.json");
                          playIntent.putExtra("com.ixlerel.dev10047.app607832.extra.PLAYLIST_LOAD_INTENT",
                              PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                          PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent,
                              0);
                          if (pendingPlay != null) {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD Intent with AUTOPLAY true carries the same PendingIntent.
                            if (cacheService != null) {
                              cacheService.download(audioItem.uri, false, true, pendingPlay);
                              break trackAnalytics;
                            }
                            Intent downloadIntent = new Intent("com.ixlerel.dev10047.app607832.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev10047.app607832.extra.FROM_URI",
                                audioItem.uri);
                            downloadIntent.putExtra("com.ixlerel.dev10047.app607832.extra.AUTOPLAY",
                                true);
                            downloadIntent.putExtra("com.ixlerel.dev10047.app607832.extra.AUTOPLAY_INTENT",
                                pendingPlay);
                            startService(downloadIntent);
                            break trackAnalytics;
                          }
                          // Reached only when PendingIntent.getService returned null.
                          Toast.makeText(this,
                              R.string.error_unable_to_start_audio_service,
                              Toast.LENGTH_LONG).show();
                        }
                      }
                      break menuGroups;
                    // Group 12 downloads without playing, through the bound service or a DOWNLOAD
                    // Intent with AUTOPLAY false.
                    case 12:
                      if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                          if (cacheService == null) {
                            cacheIntent = new Intent("com.ixlerel.dev10047.app607832.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev10047.app607832.extra.FROM_URI",
                                audioItem.uri);
                            cacheIntent.putExtra("com.ixlerel.dev10047.app607832.extra.AUTOPLAY",
                                false);
                            break startCacheIntent;
                          }
                          cacheService.downloadFile(audioItem.uri);
                        }
                      }
                      break menuGroups;
                    // Group 13 cancels a download, only through a bound cache service.
                    case 13:
                      if (this.playlist != null && cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                          cacheService.cancelDownload(audioItem.uri);
                        }
                      }
                      break menuGroups;
                    // Groups 14 and 15 both play the row.
                    case 14:
                    case 15:
                      playTrack(itemId);
                      break trackAnalytics;
                    // Pause and stop (16, 17) act only if the row is the player's current track in
                    // this playlist; startPosition and the paused flag are reset before the
                    // command Intent is built.
                    case 16:
                      if (audioService != null && this.playlist != null
                          && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setStartPaused(false);
                        playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        break;
                      }
                      break menuGroups;
                    case 17:
                      if (audioService != null && this.playlist != null
                          && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setStartPaused(false);
                        playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        break;
                      }
                      break menuGroups;
                    // Group 18 rewinds: for the player's current track it seeks to 0 and sets the
                    // stored item size to 0; for another row only the size is reset, and only with
                    // a bound cache service. Rows redraw when something changed.
                    case 18:
                      if (audioService != null && this.playlist != null) {
                        if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                          audioService.startPosition = 0;
                          audioService.setStartPaused(false);
                          audioService.seekTo(0);
                          if (cacheService != null) {
                            cacheService.setItemSize(this.playlist.getItemKey(itemId), 0);
                          }
                          changed = true;
                        } else if (cacheService != null) {
                          cacheService.setItemSize(this.playlist.getItemKey(itemId), 0);
                          changed = true;
                        }
                        if (changed) {
                          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                          if (adapter != null) {
                            adapter.notifyDataSetChanged();
                          }
                        }
                      }
                      break menuGroups;
                    // Group 19 deletes the cached copy, directly or through a DELETE Intent.
                    case 19:
                      if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                          if (cacheService == null) {
                            cacheIntent = new Intent("com.ixlerel.dev10047.app607832.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev10047.app607832.extra.FROM_URI",
                                audioItem.uri);
                            break startCacheIntent;
                          }
                          cacheService.deleteItem(audioItem.uri);
                        }
                      }
                      break menuGroups;
                    default:
                      return super.onContextItemSelected(item);
                  }
                  // playerIntent is set only by the pause and stop cases, which leave the inner
                  // switch to get here.
                  startService(playerIntent);
                  break;
                }
                startService(cacheIntent);
                break;
              }
              getAnalyticsCategory();
              getActivityTitleForAnalytics();
              break;
            }
        }
      } else if (this.playlist != null) {
        // Group 6: remembering the item and showing dialog 3 makes onPrepareDialog start the
        // lookup.
        AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem != null) {
          trackInfoItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Builds the controls, restores dialog and status state from the bundle, then chooses the
   * playlist source. Unless the PlaylistManager is already loading or expanding, an expandable
   * playlist is loaded asynchronously and any other is built at once from the resource arrays.
   * While the manager is busy only the flags and the spinner are set, and its broadcast supplies
   * the list later.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audioplayer_1582379128_2afa7aaa1f_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      // The control bar comes from a ViewStub; if inflation yields nothing the stub is hidden.
      stub.setLayoutResource(R.layout.music_controls);
      // View.NO_ID lets the inflated root keep the id from its own layout.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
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
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // A fixed size lets RecyclerView skip re-measuring itself when rows change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appId == -1) {
      appId = AppIdentity.getAppId(this);
    }
    boolean restoringTrackInfo;
    // A saved lookup item also counts as restoring the track info dialog, which changes the
    // playlist load age below.
    if (bundle != null) {
      restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = bundle.getString("LastBad7Html");
      trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null) {
        setStatusText(statusText);
      }
      startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null) {
      // The autoplay row is read from the launching Intent on every create, recreation included.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // Only autoPlayTrack can request playback from here; the row-0 request is cleared.
    autoPlayFirstTrack = false;
    if (!Audioplayer_1582379128_2afa7aaa1f_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistIsExpandable = Playlist.isExpandable(this,
          R.array.Audioplayer_1582379128_2afa7aaa1f_track_types,
          R.array.Audioplayer_1582379128_2afa7aaa1f_track_files);
      if (playlistIsExpandable) {
        needRefreshAction = true;
        // Normally a saved playlist up to 86400000 ms (24 hours) old is accepted; while the track
        // info dialog is showing or being restored, 0 is passed instead.
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audioplayer_1582379128_2afa7aaa1f/playlist_3";
        Playlist.PlaylistBuilder filledBuilder = builder.fromResources(this,
            R.array.Audioplayer_1582379128_2afa7aaa1f_track_files,
            R.array.Audioplayer_1582379128_2afa7aaa1f_track_titles,
            R.array.Audioplayer_1582379128_2afa7aaa1f_track_descriptions,
            R.array.Audioplayer_1582379128_2afa7aaa1f_track_types);
        filledBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
        filledBuilder.shuffleMode = getPlaylistMode();
        filledBuilder.repeatMode = getRepeatMode();
        filledBuilder.activityClassName = getClass().getName();
        // The resource-built list is ready now, so the adapter is filled at once; the service gets
        // it when it connects.
        playlist = filledBuilder.build();
        refreshList();
      }
    } else {
      // On a fresh start with a busy manager the flags are computed here; on recreation they came
      // from the bundle.
      if (bundle == null) {
        needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
            R.array.Audioplayer_1582379128_2afa7aaa1f_track_types,
            R.array.Audioplayer_1582379128_2afa7aaa1f_track_files);
      }
      if (Audioplayer_1582379128_2afa7aaa1f_PlaylistManager.isExpanding(this)) {
        startProgress();
      }
    }
    // The volume keys control media volume here.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // The rotation is recorded once per create.
    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      rotation = defaultDisplay.getRotation();
    }
    applyControlColor(-1);
  }

  /**
   * Dialog 2 shows track info in trackInfoView, which onPrepareDialog fills; both of its exits
   * clear showingTrackInfo so it is not restored. Dialog 3 is an indeterminate progress dialog
   * whose cancel stops the lookup and removes itself.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which)
          {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case 3:
        {
          ProgressDialog progressDialog = new ProgressDialog(this);
          dialog = progressDialog;
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
              // With a lookup running the task is cancelled, its state cleared and the dialog
              // removed so the next request builds a fresh one.
              if (metadataTask != null) {
                metadataTask.cancel(true);
                metadataTask = null;
                trackInfoItem = null;
                removeDialog(3);
              }
            }
          });
          break;
        }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Share is pinned to the bar with its icon, or removed when disabled. The refresh item is kept
   * only when needRefreshAction, and a spinner requested earlier starts now that refreshItem
   * exists; otherwise refreshItem is cleared so startProgress defers.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareEnabled) {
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
      if (startProgressWhenActionReady) {
        startProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any metadata lookup and drops the service reference before the base class tears down.
   */
  @Override
  public void onDestroy()
  {
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * goto_current_track only toasts. Refresh saves the scroll position and expands the playlist
   * again. Repeat items need a playlist and report unhandled without one. Share builds text from
   * the playing track, or from the playlist's current row when nothing is loaded, with the app
   * name as fallback. Shuffle items apply the mode but return false, so the base class also sees
   * them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    Playlist.ShuffleMode mode;
    Playlist.RepeatMode repeatMode;
    boolean handled;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        {
          saveListState();
          expandPlaylist();
          getAnalyticsCategory();
          getActivityTitleForAnalytics();
          handled = true;
          break;
        }
      case R.id.repeat_mode_all:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share:
        {
          String shareText = "";
          // From a loaded track: the now-playing text inside listening_to unless it is empty or
          // no_track, then the uri after a space for web items.
          if (audioService != null && audioService.isTrackLoaded()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0
                && !nowPlaying.equals(getString(R.string.no_track))) {
              shareText = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.hasWebUrl()) {
              if (shareText.length() > 0) {
                shareText = shareText + " ";
              }
              shareText = shareText + currentItem.uri;
            }
          } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareText = getShareText(playlist.getCurrentItem());
          }
          String text = shareText.length() == 0
              ? getString(R.string.listening_to,
              AppIdentity.getAppName(this, appId)) : shareText;
          Intent intent = new Intent("android.intent.action.SEND");
          intent.setType("text/plain");
          intent.putExtra("android.intent.extra.TEXT", text);
          startActivity(intent);
          handled = true;
          break;
        }
      case R.id.shuffle_mode_off:
        mode = Playlist.ShuffleMode.SEQUENTIAL;
        setPlaylistMode(mode, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        mode = Playlist.ShuffleMode.SHUFFLE;
        setPlaylistMode(mode, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * The scroll position and track state are saved on every pause, so they outlast the activity
   * being killed in the background.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveListState();
    retainingInstance = false;
  }

  /**
   * Runs before each showDialog. For 2 it copies the trackInfo fields into the views; for 3 it
   * starts the metadata lookup that matches the item's kind.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (this.showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // A null or empty title shows track_has_no_title.
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each section's heading, divider line and text are shown together or hidden together, so
        // an empty field leaves no gap.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // Posted so the scroll runs after the dialog is laid out with the new text; this
            // happens only when a description exists.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    } else if (id == 3) {
      // Live streams query stream metadata; assets and other files read the track's own tags. Each
      // path ends in dialog 2, through showTrackInfo or the onTrackInfo callback, and both remove
      // dialog 3.
      final AudioItem item = this.trackInfoItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // A stream whose last lookup came back empty is not queried again and gets the dialog
          // with only its title and description.
          if (shouldFetchMetadata(item.uri)) {
            this.trackInfoItem = item;
            StreamMetadataTask.TrackLookupListener shoutcastListener = new StreamMetadataTask.TrackLookupListener()
            {
              @Override
              public void onLookupSucceeded(ShoutcastMetadata metadata)
              {
                // An empty answer records the uri in lastBadHtml, which the next request checks.
                if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                  lastBadHtml = item.uri;
                }
                showTrackInfo(item, metadata);
              }
            };
            StreamMetadataTask shoutcastTask = new StreamMetadataTask(shoutcastListener);
            metadataTask = shoutcastTask;
            shoutcastTask.execute(new String[]{item.uri});
            return;
          }
          showTrackInfo(item, ShoutcastMetadata.empty());
          return;
        }
        this.trackInfoItem = item;
        TrackInfoCallback trackListener = new TrackInfoCallback()
        {
          @Override
          public void onTrackInfo(TrackInfo info)
          {
            metadataTask = null;
            trackInfoItem = null;
            removeDialog(3);
            // An empty tag title falls back to the playlist title; artist, album and year are
            // taken as given and their sections hide when empty.
            trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
            trackInfoArtist = info.artist;
            trackInfoAlbum = info.album;
            trackInfoYear = info.year;
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
          }
        };
        if (item.isAsset()) {
          AssetMetadataTask assetTask = new AssetMetadataTask(trackListener);
          metadataTask = assetTask;
          try {
            String uri = item.uri;
            String folder = playlist.folder;
            // Assets open relative to the playlist folder when one is set; a null or empty folder
            // uses the uri itself as the asset path.
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            metadataTask = null;
            this.trackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  removeDialog(3);
                  setTrackInfo(item, null);
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
            return;
          }
        }
        FileMetadataTask mediaTask = new FileMetadataTask(trackListener);
        metadataTask = mediaTask;
        mediaTask.execute(new String[]{item.uri});
        return;
      }
      // Without an item the error is handed to
      // Audioplayer_1582379128_2afa7aaa1f_TrackInfoErrorTask on the UI thread.
      if (handler != null) {
        handler.post(new Audioplayer_1582379128_2afa7aaa1f_TrackInfoErrorTask(this));
      }
    }
  }

  /**
   * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
   * opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(itemId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 are the sound types from requestStoragePermission and map to
   * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. An empty grantResults means
   * the request was interrupted, and nothing is set. The pending request is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Only expandable playlists are refreshed on return: an EXPANDED status from the manager
   * triggers a new expansion, a SAVED one a load accepting up to 24 hours.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistIsExpandable) {
      AdHelper.resume();
      PlaylistStatus status = Audioplayer_1582379128_2afa7aaa1f_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  /**
   * Set when the activity hands over state for a configuration change; cleared again in onPause.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The keys mirror those read in onCreate, including "LastBad7Html" for lastBadHtml. The scroll
   * offset is read from the live view only while dialog 2 is shown; otherwise the key is left out
   * and onCreate's default 0 applies.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (trackInfoItem != null) {
      bundle.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
    bundle.putString("StatusText", statusText);
  }

  /**
   * Reads the player type, binds AudioService with a START Intent and AudioCacheService when no
   * bind is active or pending, registers three local receivers, and refreshes the progress views.
   * Each receiver is registered only when its field is null, and onStop unregisters and nulls it,
   * so after each stop a start registers it once again.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindingService) {
      bindingService = true;
      Intent intent = new Intent("com.ixlerel.dev10047.app607832.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.ixlerel.dev10047.app607832.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      // The cache service is bound in the same step; its connection starts CacheSyncTask.
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
      cacheServiceBound = true;
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev10047.app607832.broadcast.STATE_CHANGED");
      filter.addAction("com.ixlerel.dev10047.app607832.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ixlerel.dev10047.app607832.broadcast.POSITION_CHANGED");
      filter.addAction("com.ixlerel.dev10047.app607832.broadcast.TRACK_CHANGED");
      filter.addAction("com.ixlerel.dev10047.app607832.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev10047.app607832.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ixlerel.dev10047.app607832.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev10047.app607832.Audioplayer_1582379128_2afa7aaa1f.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ixlerel.dev10047.app607832.Audioplayer_1582379128_2afa7aaa1f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ixlerel.dev10047.app607832.Audioplayer_1582379128_2afa7aaa1f.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ixlerel.dev10047.app607832.Audioplayer_1582379128_2afa7aaa1f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ixlerel.dev10047.app607832.Audioplayer_1582379128_2afa7aaa1f.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Refreshed at once so the controls show a state before the service connects;
    // onServiceConnected refreshes again.
    updateProgressViews();
  }

  /**
   * Undoes onStart: saves an expandable playlist unless the manager is busy with it, cancels the
   * cache sync, unbinds both services, unregisters the receivers, forgets cached views and stops
   * the spinner and blinking.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if (playlistIsExpandable && !Audioplayer_1582379128_2afa7aaa1f_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // unbindService throws IllegalArgumentException for a connection that is not bound, hence the
    // flag check. A bind still pending is unbound too.
    if (serviceBound || bindingService) {
      unbindService(serviceConnection);
      serviceBound = false;
      bindingService = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      cacheService = null;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Cached views are dropped so the next lookups find current ones.
    titleView = null;
    seekBar = null;
    stopProgress();
    // The service connection starts the blink again after the next onStart.
    stopBlinking();
  }

  /**
   * A background of -1 leaves the control bar's background alone; the foreground is passed on, so
   * -1 there makes applyControlColor fall back to the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyControlColor(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  /**
   * This layout must hold the ids onCreate looks up, including the recycler it uses without a null
   * check.
   */
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.ixlerel.dev10047.app607832.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.ixlerel.dev10047.app607832.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Takes the manager's results. LOADED and EXPANDED both replace the playlist with the manager's
   * current one, reapply the stored modes, sync it into the player and redraw; LOADED also saves
   * it again and refreshes progress and blinking, EXPANDED stops the spinner. NOT_LOADED falls
   * back to expanding, and an ERROR with status ERROR_EXPANDING stops the spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "com.ixlerel.dev10047.app607832.Audioplayer_1582379128_2afa7aaa1f.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action);
      // updateService stays true only when audioService is non-null and holds no playlist or a
      // matching one. So the service calls guarded by it cannot hit null, and another player's
      // playlist is not replaced.
      boolean updateService = true;
      if (loaded) {
        // Computed before the playlist field is replaced, so it compares the service's list with
        // the previous one.
        if (audioService == null || audioService.getPlaylist() != null
            && !audioService.getPlaylist().isSameAs(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode mode = getPlaylistMode();
        Playlist loadedPlaylist = Audioplayer_1582379128_2afa7aaa1f_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          // The stored modes win over whatever the manager's list carries.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = mode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          // Saved again right after loading, with the modes just applied.
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updateProgressViews();
          if (audioService != null && isServicePlaylistCurrent()
              && audioService.getState() == AudioService.AudioServiceState.Paused) {
            startBlinking();
          }
        }
        return;
      }
      if ("com.ixlerel.dev10047.app607832.Audioplayer_1582379128_2afa7aaa1f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        expandPlaylist();
        return;
      }
      if ("com.ixlerel.dev10047.app607832.Audioplayer_1582379128_2afa7aaa1f.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        if (audioService == null || audioService.getPlaylist() != null
            && !audioService.getPlaylist().isSameAs(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode mode = getPlaylistMode();
        Playlist expandedPlaylist = Audioplayer_1582379128_2afa7aaa1f_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = mode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopProgress();
        return;
      }
      // The first test only excludes PLAYLIST_SAVED, so only ERROR reaches the status check; SAVED
      // needs no action here.
      if (!"com.ixlerel.dev10047.app607832.Audioplayer_1582379128_2afa7aaa1f.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)
          && "com.ixlerel.dev10047.app607832.Audioplayer_1582379128_2afa7aaa1f.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        String status = intent.getStringExtra("com.ixlerel.dev10047.app607832.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws IllegalArgumentException on a status string that names no
          // PlaylistStatus constant.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              stopProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  /**
   * Mirrors player broadcasts into the controls, ignoring all of them while the player runs
   * another screen's playlist. STATE_CHANGED sets buttons, blinking and time, then redraws rows;
   * POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isServicePlaylistCurrent()) {
        return;
      }
      if ("com.ixlerel.dev10047.app607832.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.STATE");
        intent.getIntExtra("com.ixlerel.dev10047.app607832.extra.PLAYER_TYPE", 0);
        // The state string must name an AudioServiceState constant for valueOf.
        switch (AudioService.AudioServiceState.valueOf(state)) {
          case Preparing:
            if (audioService != null) {
              setStatusText(audioService.getNowPlayingText());
            }
            // Preparing already counts as playing for the buttons, and the time restarts at 0:00.
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            // A stopped player blanks the title, but a no_track title is kept.
            if (statusText != null
                && !statusText.equals(getString(R.string.no_track))) {
              setStatusText("");
            }
            break;
          case Playing:
            {
              updateProgressViews();
              updatePlayPauseButtons(true);
              stopBlinking();
              break;
            }
          // Paused shows play and blinks the frozen time.
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.ixlerel.dev10047.app607832.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.ixlerel.dev10047.app607832.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(formatTime(position));
        }
        return;
      }
      if ("com.ixlerel.dev10047.app607832.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track; a non-empty one is blanked while the player is stopped and
        // the title reads something other than no_track, matching the Stopped case above.
        if (nowPlaying != null && nowPlaying.length() != 0) {
          if (audioService != null
              && audioService.getState() == AudioService.AudioServiceState.Stopped
              && statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
            nowPlaying = "";
          }
        } else {
          nowPlaying = getString(R.string.no_track);
        }
        setStatusText(nowPlaying);
        return;
      }
      // TRACK_CHANGED needs nothing here; only ERROR puts its message in the title.
      if (!"com.ixlerel.dev10047.app607832.broadcast.TRACK_CHANGED".equals(action)
          && "com.ixlerel.dev10047.app607832.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.ixlerel.dev10047.app607832.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setStatusText(errorMessage);
        }
      }
    }
  }

  // Brings the cache states of the playlist items in line with the files on disk and the player.
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * Set before execute; every read goes through it from the background thread.
     */
    Audioplayer_1582379128_2afa7aaa1f activity;

    /**
     * Walks every playlist row with a cache entry. A cached flag is cleared when caching is off or
     * the file is gone; a DOWNLOADED entry is flagged cached if its file exists and reset to NONE
     * if not. With a player, queued rows download when auto-download is on, rows marked PLAYING or
     * STREAMING that are not the current track become STOPPED, and the current track gets
     * STREAMING, PLAYING or PAUSED. Returns whether anything changed.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.cacheService != null) {
        boolean cachingEnabled = CachePreferences.isCacheEnabled();
        boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the player runs another list no row is treated as current.
          AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          changed = false;
          // isCancelled is checked per row, so onStop's cancel ends the walk early.
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item.matches(currentItem);
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.cached) {
                  if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.cacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                  if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.cacheService.setItemFlag(uri, true);
                  } else {
                    activity.cacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheItemState state = cacheItem.state;
                if (autoDownload && state == CacheItem.CacheItemState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.cacheService.downloadFile(item.uri);
                  }
                } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
                    && (!isCurrentPlaylist || !isCurrentItem)) {
                  activity.cacheService.setItemState(uri, CacheItem.CacheItemState.STOPPED);
                  changed = true;
                }
              }
              // The current track's state is set from the player even without a cache entry; a
              // player neither playing nor paused leaves it untouched.
              if (isCurrentPlaylist && isCurrentItem) {
                AudioCacheService service;
                CacheItem.CacheItemState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    service = activity.cacheService;
                    newState = CacheItem.CacheItemState.STREAMING;
                  } else {
                    service = activity.cacheService;
                    newState = CacheItem.CacheItemState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  service = activity.cacheService;
                  newState = CacheItem.CacheItemState.PAUSED;
                }
                service.setItemState(uri, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without a player only the file checks run; rows needing no change continue without
          // setting changed.
          int size = activity.playlist.size();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.cached) {
                  if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setItemFlag(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                    continue;
                  }
                  if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.cacheService.setItemFlag(uri, true);
                  } else {
                    activity.cacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {}

    /**
     * Runs on the UI thread and redraws rows only for an uncancelled run that changed something.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
