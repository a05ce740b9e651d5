/*
 * Shows a playlist in a RecyclerView, inflating each row from the layout id the caller passes and
 * filling in the title, the description and a play or pause icon. Taps and context-menu creation
 * on a row go to the two listeners with the row's current adapter position. setPlaylist swaps in
 * new data and redraws every row, and a null playlist shows as an empty list.
 */
package com.quaririo.kicauburungmasteran;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists a playlist's tracks with their titles and descriptions; the current track shows whether
 * it plays. A tap and a long press are handed to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null; getItemCount then reports 0, so onBindViewHolder is not reached for a missing
     * playlist.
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
        // The whole list may differ, so every row is rebound rather than reporting finer changes.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Gives null when there is no playlist or isValidIndex rejects the position, for example
        // RecyclerView.NO_POSITION (-1).
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with false applies its layout params without attaching the row,
        // because RecyclerView attaches rows itself.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, not when the holder was created, because
                // holders are recycled across positions. During a pending layout it can be
                // NO_POSITION (-1).
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A null or empty description is GONE rather than INVISIBLE, so it takes no space in the
        // row.
        holder.description.setVisibility(item.description != null && item.description.length() > 0
                ? View.VISIBLE : View.GONE);
        // Only the row at the current index shows the icon, and only while the player is not
        // Stopped. With current index 3 and Paused, row 3 shows the pause icon; when Stopped, no
        // row shows one.
        boolean current = position == playlist.getCurrentIndex()
                && playlist.playerState != AudioService.PlaybackState.Stopped;
        holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
        // Paused picks the pause drawable and every other state picks play. The image is set even
        // when hidden, so a recycled holder never keeps an older icon.
        holder.state.setImageResource(playlist.playerState == AudioService.PlaybackState.Paused
                ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_black_24dp);
    }
}
