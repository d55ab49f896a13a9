/*
 * Binds a Playlist to a RecyclerView, taking the row count and each row's title from the playlist
 * and drawing the row at the playlist's current index as activated. Taps and long presses go to
 * the two listener interfaces as adapter positions. setPlaylist swaps the data and redraws every
 * row, and a null playlist shows an empty list.
 */
package com.garmetro.orgenlampung;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks by title, with the current track activated. A tap plays the track; a
 * long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    public interface TrackClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Layout inflated for every row; it must hold a TextView with id row_title, which
     * TrackViewHolder looks up.
     */
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist there are zero rows, so onBindViewHolder, which calls the playlist
        // directly, is not reached.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder rather than on each bind. getAdapterPosition is
        // read when the event fires, so a recycled or moved row reports the position it shows now.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A missing item clears the title so a recycled row does not keep its old text.
        holder.title.setText(item != null ? item.title : "");
        // Set on every bind, to true or false, so a recycled row does not stay activated after the
        // current track moves.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
        }
    }
}
