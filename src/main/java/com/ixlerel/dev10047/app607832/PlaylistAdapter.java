/*
 * Binds a Playlist to RecyclerView rows. Each row has a title and a marker image that shows only
 * on the current track while the player state is Playing or Paused. Listeners are attached once
 * per holder and read the holder's adapter position when the event happens, so a recycled row
 * reports its current position. setPlaylist swaps the data and redraws every row.
 */
package com.ixlerel.dev10047.app607832;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a Playlist in rows of the given layout: the title, and on the current track a playing or
 * paused marker. A tap and a long press go to the two listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, in which case the adapter shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Refreshes everything, since the new playlist may differ in size and current track.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time. It can be NO_POSITION (-1) while a layout is
                // pending, and the listener receives it as is.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // An index the playlist does not have shows an empty title.
        holder.title.setText(item != null ? item.title : "");
        int marker = 0;
        // Binding only happens when getItemCount is positive, so playlist is non-null here.
        if (playlist.getCurrentIndex() == position) {
            if (playlist.playerState == AudioService.AudioServiceState.Playing) {
                marker = R.drawable.row_playing;
            } else if (playlist.playerState == AudioService.AudioServiceState.Paused) {
                marker = R.drawable.row_paused;
            }
        }
        if (marker != 0) {
            holder.state.setImageResource(marker);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, rather than GONE, keeps the row's layout the same whether or not it is
            // marked.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Looks up the two views once per row, so binding does no findViewById.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            state = (ImageView) row.findViewById(R.id.row_state);
        }
    }
}
