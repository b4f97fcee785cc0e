/*
 * Feeds a RecyclerView from a Playlist that the screen can swap at any time through setPlaylist,
 * which redraws every row. Row views come from the layout resource given at construction. Each
 * RowHolder finds its three views once and registers itself as the row's click and context-menu
 * listener. Binding reads the item, the playlist's current index and its playback state. The
 * holder forwards events through the adapter's listeners, either of which may be null.
 */
package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists a screen's playlist, one row per track from the screen's row layout. The row of the
 * playlist's current index is marked with the playlist's playback state. Taps and context-menu
 * creation are handed to the screen with the row position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    private final int rowLayoutRes;
    /**
     * Not final and may be null; getItemCount then reports zero, so no rows are bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemContextListener contextListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Shows another playlist (or none) and redraws the rows.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The item at that position, or null when out of range.
     */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false inflates with the parent's layout params but leaves attaching the row to
        // the RecyclerView.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText((item != null) ? item.title : null);
        holder.description.setText((item != null) ? item.description : null);
        // playlist is not null here: rows are bound only when getItemCount is above zero, and that
        // needs a playlist.
        if (playlist.isCurrentIndex(position)) {
            // Preparing counts as playing, so a track that is still buffering already shows the
            // playing icon; any other state shows the paused icon.
            boolean playing = playlist.playbackState == AudioService.PlaybackState.Playing
                    || playlist.playbackState == AudioService.PlaybackState.Preparing;
            holder.state.setImageResource(playing ? R.drawable.ic_row_playing : R.drawable.ic_row_paused);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // Holders are recycled, so the icon must be hidden explicitly or a reused row would
            // keep the marker; INVISIBLE keeps its space so the text does not shift.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final ImageView state;
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            state = (ImageView) row.findViewById(R.id.row_state);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data is
                // changing, and that value is passed on unchanged.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextListener != null) {
                contextListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
