/*
 * Shows a Playlist in a RecyclerView, with one row per track inflated from the given layout.
 * getItemCount and getItem read the playlist held in the field. onBindViewHolder also asks that
 * playlist which index is current and reads its playerState, so a row's title, state word and
 * activated look all come from that one object. Each RowHolder routes its view's taps and
 * context-menu requests to the two listeners, passing the row's adapter position.
 */
package com.valvotia.ryeowookbestsongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track: its title and, on the current track, the player state (Playing or Paused).
 * The current row is also activated. A tap goes to onTrackClick; a long press opens the row's
 * context menu, filled by populateContextMenu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface TrackClickListener {
        /**
         * A negative index carries no track.
         */
        void onTrackClick(int index);
    }

    public interface TrackMenuListener {
        void populateContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * Replaced by setPlaylist and may be null, in which case the adapter reports no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Any row may differ under a new playlist, so every row is rebound rather than single
        // positions.
        notifyDataSetChanged();
    }

    /**
     * Null when there is no such row.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // The playlist is non-null here, because binding only happens for positions below
        // getItemCount, which is 0 without a playlist.
        boolean current = playlist.isCurrentIndex(position);
        AudioService.PlayerState state = playlist.playerState;
        holder.title.setText(item != null ? item.title : "");
        // Only the current row shows a state, and only Playing or Paused, written as the
        // constant's name. Every other row is cleared, because reused holders keep their old text
        // otherwise.
        holder.state.setText(current && (state == AudioService.PlayerState.Playing
                || state == AudioService.PlayerState.Paused) ? state.name() : "");
        holder.itemView.setActivated(current);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView state;

        RowHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            state = view.findViewById(R.id.row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) when the row is no longer bound
            // to data, which is the negative index the listener must ignore.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
