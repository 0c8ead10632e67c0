package com.ixlerel.dev10047.app607832;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * The fourth player screen, as far as its track-info helpers ($16..$19) use it: dialog 3 is the
 * wait while a track's info is looked up, dialog 2 shows the fields the helpers fill.
 */
public class Audioplayer_1582175146_0ce42f64c9 extends AndromoActivity {

    boolean infoReady;
    String streamUrl;
    String trackTitle, trackArtist, trackAlbum, trackArtwork, trackDuration;
    /** The text of the last stream lookup that failed with -3 or -1. */
    String audioFocusFilename;
    private View trackInfoView;

    /** The screen has no layout of its own; it shows its dialogs over an empty window. */
    @Override
    protected void setContentView() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        case 3:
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
        if (id == 2 && infoReady) {
            refreshNowPlaying();
        }
    }

    /** Shows a live stream's status from its status page, as the other players' showTrackInfo. */
    void onMetadataResolved(AudioItem item, ShoutcastMetadata metadata) {
        removeDialog(3);
        streamUrl = item.uri;
        String status = "";
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String br = System.getProperty("line.separator");
            String title = metadata.getSongTitle();
            trackTitle = title.length() > 0 ? item.title + br + br + title : item.title;
            status = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + br +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + br +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + br +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackTitle = item.title;
        }
        trackArtist = "";
        trackAlbum = "";
        trackArtwork = status;
        trackDuration = item.duration;
        refreshNowPlaying();
        infoReady = true;
        updateMetadataViews();
        showDialog(2);
    }

    /** No lookup state is kept here; removeDialog(3) has already closed the wait dialog. */
    void hideProgressDialog() {
    }

    /** Puts the fields into dialog 2 once it is made; a field that is empty hides its row. */
    void refreshNowPlaying() {
        if (trackInfoView == null) {
            return;
        }
        String title = trackTitle != null && trackTitle.length() > 0 ? trackTitle : streamUrl;
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title));
        showRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
        showRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
        showRow(R.id.year_heading, R.id.year_line, R.id.year_text, null);
        showRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackArtwork);
        showRow(R.id.description_heading, R.id.description_line, R.id.description_text, null);
        showRow(R.id.duration_heading, R.id.duration_line, R.id.duration_text, trackDuration);
    }

    /** Dialog 2 opens at its top. */
    void updateMetadataViews() {
        if (trackInfoView != null) {
            trackInfoView.scrollTo(0, 0);
        }
    }

    private void showRow(int headingId, int lineId, int textId, String text) {
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }
}
