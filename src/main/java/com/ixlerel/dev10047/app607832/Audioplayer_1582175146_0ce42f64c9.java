/*
 * Shows one audio playlist in a RecyclerView, plays a tapped row through AudioService and answers
 * a long press with a track-info dialog. Getting the list takes two steps with the playlist
 * manager service. onCreate asks it to LOAD the saved file, and its local broadcast, heard only
 * between onStart and onStop, either shows the manager's loaded playlist or makes this screen
 * start an EXPAND from resource arrays. The info path runs showDialog(3), onPrepareDialog, lookUp,
 * then a helper that writes the package-private track fields, sets infoReady and calls
 * showDialog(2), whose preparation reads those fields back through updateTrackInfoViews.
 */
package com.ixlerel.dev10047.app607832;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The fourth player screen in its shortest form: its list comes through its own PlaylistManager
 * (LOAD of the saved file, else EXPAND of its arrays), a tap plays the row through AudioService,
 * and a long press gives the track info through the helpers _MetadataLookupListener,
 * _TrackInfoLoadCallback, _TrackInfoFallbackTask and _TrackInfoErrorTask: dialog 3 is the wait
 * while a track's info is looked up, dialog 2 shows the fields the helpers fill.
 */
public class Audioplayer_1582175146_0ce42f64c9 extends AndromoActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The same name goes to LOAD, to EXPAND for saving, and to the load intent handed to
     * AudioService, so the file the expansion writes is the one later loads read.
     */
    private static final String FILENAME = "Audioplayer_1582175146_0ce42f64c9_playlist.json";
    /**
     * Extra keys are this prefix plus a suffix, e.g. EXTRA + "FILENAME"; the manager must read the
     * same full keys.
     */
    private static final String EXTRA = "com.ixlerel.dev10047.app607832.PlaylistManager.extra.";

    /**
     * Set true by the helpers once every track field is written; onPrepareDialog refreshes dialog
     * 2 only then. Nothing here sets it back to false.
     */
    boolean infoReady;
    /**
     * Shown as the title when trackTitle is null or empty.
     */
    String trackUri;
    /**
     * Written by the helpers and onMetadataResolved, read by updateTrackInfoViews; a null or empty
     * value hides its row.
     */
    String trackTitle, trackArtist, trackAlbum, trackShoutcast, trackDuration;
    /** The page text of the last stream lookup that failed with -3 or -1. */
    String lastBadHtml;
    /**
     * Null until dialog 2 is first created; the view methods skip their work until then.
     */
    private View trackInfoView;
    /**
     * Null until a LOADED or EXPANDED broadcast reaches showPlaylist; taps and long presses read
     * it.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    /** The row whose info dialog 3 looks up. */
    private AudioItem pendingTrackItem;
    /**
     * Made with the activity on the main thread, so posted tasks run there, after the current
     * onPrepareDialog has returned.
     */
    private final Handler handler = new Handler();

    /** LOADED and EXPANDED show the manager's playlist; NOT_LOADED expands the arrays. */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All three actions share the manager's broadcast prefix, so the suffix alone tells
            // them apart; LOADED and EXPANDED both end in showPlaylist.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                showPlaylist();
            }
        }
    };

    /** The music-controls stub of audio_main is left uninflated. */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // While the manager is busy, its result arrives later as a broadcast.
        if (!Audioplayer_1582175146_0ce42f64c9_PlaylistManager.isLoadingOrExpanding(this)) {
            // MAX_AGE_MILLISECS is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; the L makes the
            // extra a long, so the manager must read it as one.
            Intent intent = new Intent(Audioplayer_1582175146_0ce42f64c9_PlaylistManager.getPackagePrefix() + "action.LOAD",
                    null, this, Audioplayer_1582175146_0ce42f64c9_PlaylistManager.class);
            intent.putExtra(EXTRA + "FILENAME", FILENAME);
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
            startService(intent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        String broadcast = Audioplayer_1582175146_0ce42f64c9_PlaylistManager.getPackagePrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        // An intent matches only if each of its categories is in the filter; adding DEFAULT lets
        // broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Results broadcast while the screen is stopped are not received by this receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
    }

    private void showPlaylist() {
        // Reads the manager's static playlist, shared with the service, rather than any data from
        // the broadcast.
        playlist = Audioplayer_1582175146_0ce42f64c9_PlaylistManager.getLoadedPlaylist();
        // This activity is passed as context, click listener and context-menu listener.
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audioplayer_1582381895_d4e2ed708d));
    }

    /** The manager builds the tracks from the four arrays into this shell, then saves them. */
    private void expandPlaylist() {
        // The shell is registered with the manager before the service starts, so it already exists
        // when EXPAND runs.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audioplayer_1582175146_0ce42f64c9/playlist_4";
        Audioplayer_1582175146_0ce42f64c9_PlaylistManager.setLoadedPlaylist(builder.build());
        Intent intent = new Intent(Audioplayer_1582175146_0ce42f64c9_PlaylistManager.getPackagePrefix() + "action.EXPAND",
                null, this, Audioplayer_1582175146_0ce42f64c9_PlaylistManager.class);
        // Only resource ids are passed; the manager reads the arrays itself.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1582175146_0ce42f64c9_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1582175146_0ce42f64c9_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1582175146_0ce42f64c9_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1582175146_0ce42f64c9_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * The service plays the row of this playlist; when it holds another list, it loads this one
     * from the saved file through the manager first.
     */
    @Override
    public void onItemClick(int position) {
        // The row position is used as the track index, so the adapter's order must match the
        // playlist's.
        Intent intent = new Intent("com.ixlerel.dev10047.app607832.audio.action.PLAY", null, this, AudioService.class);
        intent.putExtra("com.ixlerel.dev10047.app607832.extra.TRACK_INDEX", position);
        intent.putExtra("com.ixlerel.dev10047.app607832.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.ixlerel.dev10047.app607832.extra.PLAYLIST_MANAGER_PREFIX",
                Audioplayer_1582175146_0ce42f64c9_PlaylistManager.getPackagePrefix());
        // IdGenerator.next() gives each PendingIntent its own request code, so it does not replace
        // an earlier one built from an equal intent; FLAG_IMMUTABLE stops the receiver from
        // changing its extras.
        intent.putExtra("com.ixlerel.dev10047.app607832.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                IdGenerator.next(), Audioplayer_1582175146_0ce42f64c9_PlaylistManager.createLoadIntent(this, FILENAME),
                PendingIntent.FLAG_IMMUTABLE));
        startService(intent);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        menu.setHeaderTitle(playlist.getItem(index).title);
        // Group 6, with the row index as item id; onContextItemSelected reads the index back from
        // getItemId.
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
    }

    /** Track info (group 6), the only entry: dialog 3 looks the row up. */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Stored before showDialog(3) because onPrepareDialog, called inside it, passes this row
        // to lookUp.
        pendingTrackItem = playlist.getItem(item.getItemId());
        showDialog(3);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
            // Managed dialogs are created once, so this view is kept and reused by every later
            // showing of dialog 2.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        case 3:
            // Indeterminate, so it shows a spinner rather than a percentage.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog(2), after onCreateDialog on the first. A
        // helper's earlier updateTrackInfoViews found trackInfoView null then, so this call fills
        // the new view.
        if (id == 2 && infoReady) {
            updateTrackInfoViews();
        } else if (id == 3) {
            // Every showing of dialog 3 starts a new lookup for the pending row.
            lookUp(pendingTrackItem);
        }
    }

    /**
     * A live stream's status page, an asset's or a file's tags; the helpers close dialog 3. With no
     * item, or an asset that cannot be opened, they run after dialog 3 is shown.
     */
    private void lookUp(AudioItem item) {
        if (item == null) {
            handler.post(new Audioplayer_1582175146_0ce42f64c9_TrackInfoErrorTask(this));
        } else if (item.type.isLiveStream()) {
            // The task reads the stream's status page from the item's uri and reports through the
            // listener.
            new StreamMetadataTask(new Audioplayer_1582175146_0ce42f64c9_MetadataLookupListener(this, item)).execute(item.uri);
        } else if (item.isAsset()) {
            try {
                // Assets live under the playlist's folder: folder "music" and uri "a.mp3" open
                // "music/a.mp3". openFd throws IOException when the asset is missing or stored
                // compressed.
                new AssetMetadataTask(new Audioplayer_1582175146_0ce42f64c9_TrackInfoLoadCallback(this, item))
                        .execute(getAssets().openFd(playlist.folder + "/" + item.uri));
            } catch (IOException e) {
                handler.post(new Audioplayer_1582175146_0ce42f64c9_TrackInfoFallbackTask(this, item));
            }
        } else {
            // Any other item is a file, read by its uri.
            new FileMetadataTask(new Audioplayer_1582175146_0ce42f64c9_TrackInfoLoadCallback(this, item)).execute(item.uri);
        }
    }

    /** Shows a live stream's status from its status page, as the other players' showTrackInfo. */
    void onMetadataResolved(AudioItem item, ShoutcastMetadata metadata) {
        // Closes and discards the wait dialog before dialog 2 opens.
        removeDialog(3);
        trackUri = item.uri;
        String status = "";
        // empty() is compared by reference, so only that instance counts as no data.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String br = System.getProperty("line.separator");
            String title = metadata.getSongTitle();
            // E.g. item title "Radio" and song "Live" give "Radio", a blank line, then "Live"; an
            // empty song leaves just the item title.
            trackTitle = title.length() > 0 ? item.title + br + br + title : item.title;
            // A streamStatus of 0 reads as offline and any other value as online; the five lines
            // are joined with the platform line separator.
            status = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + br +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + br +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + br +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackTitle = item.title;
        }
        // A stream has no artist or album rows; the status text goes into the Shoutcast row.
        trackArtist = "";
        trackAlbum = "";
        trackShoutcast = status;
        trackDuration = item.duration;
        // infoReady is set after the fields, then showDialog(2)'s onPrepareDialog repeats the
        // update on the live view.
        updateTrackInfoViews();
        infoReady = true;
        prepareTrackInfoDialog();
        showDialog(2);
    }

    /** Nothing more to close: removeDialog(3) has already closed the wait dialog. */
    void hideProgressDialog() {
    }

    /** Puts the fields into dialog 2 once it is made; a field that is empty hides its row. */
    void updateTrackInfoViews() {
        if (trackInfoView == null) {
            return;
        }
        // The title falls back from trackTitle to trackUri, then to the no-title string; e.g. an
        // empty title with uri "a.mp3" shows "a.mp3".
        String title = trackTitle != null && trackTitle.length() > 0 ? trackTitle : trackUri;
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title));
        showRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
        showRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
        // Year and description get null here, so those rows are always hidden on this screen.
        showRow(R.id.year_heading, R.id.year_line, R.id.year_text, null);
        showRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackShoutcast);
        showRow(R.id.description_heading, R.id.description_line, R.id.description_text, null);
        showRow(R.id.duration_heading, R.id.duration_line, R.id.duration_text, trackDuration);
    }

    /** Dialog 2 opens at its top. */
    void prepareTrackInfoDialog() {
        if (trackInfoView != null) {
            trackInfoView.scrollTo(0, 0);
        }
    }

    private void showRow(int headingId, int lineId, int textId, String text) {
        // Heading, divider line and text share one visibility, so a row appears or disappears
        // whole.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }
}
