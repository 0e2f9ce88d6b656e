/*
 * Shows a Playlist as RecyclerView rows. The row count and binding read the playlist the adapter
 * holds, and setPlaylist swaps that playlist and redraws. Each holder passes taps and context-menu
 * creation to the two listeners, with the row's position looked up when the event fires. Only the
 * playlist's current index shows a state icon, chosen from its playbackState.
 */
package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist screen: a tap plays the track, a long press opens its context menu, whose
 * chosen item reaches the activity's onContextItemSelected. Main thread only.
 */
class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.Holder> {

    interface TrackClickListener {
        /**
         * position is -1 when the row is no longer in the list.
         */
        void onTrackClick(int position);
    }

    interface TrackContextListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackContextListener contextListener;
    private final int rowLayout;
    /**
     * May be null, giving no rows; onBindViewHolder runs only when getItemCount is positive, so it
     * reads this without a check.
     */
    private Playlist playlist;

    TrackListAdapter(Context context, TrackClickListener clickListener, TrackContextListener contextListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist can differ in size and in its current index.
        notifyDataSetChanged();
    }

    /**
     * Null without a list or for an index outside it.
     */
    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent only
        // supplies the layout params.
        return new Holder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    /**
     * The current track's row shows whether it plays, is paused or is only selected.
     */
    @Override
    public void onBindViewHolder(Holder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(hasDescription ? item.description : "");
        // Holders are reused, so the text is reset too; GONE gives the empty description's space
        // to the title.
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        if (position != playlist.getCurrentIndex()) {
            // Recycled rows may still carry the icon from an earlier current-track binding;
            // INVISIBLE hides it but keeps its space.
            holder.state.setVisibility(View.INVISIBLE);
            return;
        }
        switch (playlist.playbackState) {
            case Playing:
                holder.state.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                break;
            case Paused:
                holder.state.setImageResource(R.drawable.ic_pause_black_24dp);
                break;
            // Any other playbackState only marks the row as the selected track.
            default:
                holder.state.setImageResource(R.drawable.ic_current_track_black_24dp);
                break;
        }
        holder.state.setVisibility(View.VISIBLE);
    }

    class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        /**
         * Views are looked up once per holder, so binding just sets values; the listeners are also
         * attached once per row view.
         */
        Holder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            description = (TextView) row.findViewById(R.id.description_text);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the tap happens, not when the row was bound, so
                    // inserts or removals since binding don't yield a stale index.
                    clickListener.onTrackClick(getAdapterPosition());
                }
            });
            row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    // The position can be -1 here too; getItem turns it into null.
                    contextListener.onCreateTrackContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
