/*
 * Shows a playlist in a RecyclerView, one row per track, in the order given by playlist.indexAt.
 * Each bind turns the row's screen position into a track index and keeps it in the ViewHolder, so
 * taps and long presses report the track and not the row. A null playlist shows no rows.
 * setPlaylist swaps in a new playlist and rebinds every row. The bold text and the state marker
 * are read from the playlist only while a row is bound, so they change on screen only after the
 * adapter is notified of a change.
 */
package com.torrotor.music;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist, in play order (the shuffle order while shuffling). The current track is
 * drawn in bold with a marker for the playlist's state: playing, paused or stopped. Listeners get
 * the track index of a row, not its position on the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * The argument is the track index of the tapped row, not its screen position, and is -1 for a
     * row that is being removed.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * As with ItemClickListener, the index is a track index, or -1 for a row that is being
     * removed.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    // Markers of the current row by playback state.
    private static final String MARK_PLAYING = "\u25B6";
    private static final String MARK_PAUSED = "\u275A\u275A";
    private static final String MARK_STOPPED = "\u2022";

    /**
     * A null playlist is allowed and gives an empty list; the field is replaced through
     * setPlaylist.
     */
    Playlist playlist;

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Every row is rebound, because the new playlist may differ in length and order from the old
     * one.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With zero rows for a null playlist, onBindViewHolder never runs without a playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Holders are recycled, so the index is set again on every bind. A holder that keeps an
        // old index would make a tap act on another track.
        holder.index = playlist.indexAt(position);
        // An item can be null, and then the row shows empty text.
        AudioItem item = playlist.itemAt(holder.index);
        // A track without a title shows its URL, as the now playing text does.
        String text = "";
        if (item != null) {
            // An empty title counts as missing, just like a null one.
            text = (item.title != null && item.title.length() > 0) ? item.title : item.url;
        }
        holder.title.setText(text);

        boolean current = playlist.isCurrentIndex(holder.index);
        // Both branches set the typeface and the activated state, so a recycled row that was
        // current before loses its bold text and its activated state.
        holder.title.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        holder.itemView.setActivated(current);
        String mark = "";
        // Preparing shares the playing marker. Any other non-null state shows the stopped marker.
        // A null state, or a row that isn't current, gets empty text, which also clears a marker
        // left by an earlier bind.
        if (current && playlist.state != null) {
            switch (playlist.state) {
                case Preparing:
                case Playing:
                    mark = MARK_PLAYING;
                    break;
                case Paused:
                    mark = MARK_PAUSED;
                    break;
                default:
                    mark = MARK_STOPPED;
                    break;
            }
        }
        holder.state.setText(mark);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView state;
        // The track index bound to this row, so a tap acts on the track the row shows.
        int index = -1;

        /**
         * The holder is both the click listener and the context-menu listener. It is attached once
         * per inflated view, not once per bind, and it reads index only when the event fires.
         */
        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.playlist_item_title);
            state = itemView.findViewById(R.id.playlist_item_state);
            itemView.setOnClickListener(this);
            // A long press opens this row's context menu: View.showContextMenu asks this listener,
            // and the window hands the chosen item to the activity's onContextItemSelected.
            itemView.setOnCreateContextMenuListener(this);
        }

        // A row that is leaving the list (NO_POSITION) reports -1.
        private int trackIndex() {
            // getAdapterPosition gives NO_POSITION once the row has been removed from the adapter,
            // even while its view is still on screen.
            return getAdapterPosition() == RecyclerView.NO_POSITION ? -1 : index;
        }

        @Override
        public void onClick(View view) {
            // With no listener, a tap does nothing.
            if (itemClickListener != null) itemClickListener.onItemClick(trackIndex());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) contextMenuListener.onCreateContextMenu(menu, trackIndex());
        }
    }
}
