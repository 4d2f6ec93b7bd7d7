/*
 * Feeds a Playlist to a RecyclerView: each row is inflated from playlist_item, and its click and
 * context-menu events go to the listeners given at construction, with the row's position at the
 * time of the event. Binding shows the item's title and description and, on the current track
 * alone, an icon chosen from the playlist's player state. The adapter reads the playlist on every
 * bind, so after the list or its state changes, setPlaylist or notifyDataSetChanged has to run
 * before the rows show it.
 */
package com.prirovex.laguperpisahansekolah;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of the track list: title, description and a marker of the current
 * track that shows whether it plays or is paused.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    public interface OnContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    /**
     * Public and reassignable, but only setPlaylist also rebinds the rows.
     */
    public Playlist playlist;
    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows as an empty list, so no row is bound.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(
                LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the row is clicked, not when it was created, since one
                // holder may be bound to different rows over time.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // A long press opens the row's context menu
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // GONE, not INVISIBLE: a null or empty description takes no room in the row.
        holder.description.setVisibility(
                item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        if (playlist.isCurrent(position)) {
            switch (playlist.playerState) {
                case Playing:
                // A track that is still preparing shows the play icon, like one that plays.
                case Preparing:
                    holder.state.setImageResource(android.R.drawable.ic_media_play);
                    break;
                case Paused:
                    holder.state.setImageResource(android.R.drawable.ic_media_pause);
                    break;
                // Any other player state shows the radio-button marker instead of play or pause.
                default:
                    holder.state.setImageResource(android.R.drawable.radiobutton_on_background);
                    break;
            }
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space in the row, unlike GONE.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.playlist_item_title);
            description = (TextView) itemView.findViewById(R.id.playlist_item_description);
            state = (ImageView) itemView.findViewById(R.id.playlist_item_state);
        }
    }
}
