/*
 * Binds each item of a playlist to a row inflated from the given layout, and passes clicks and
 * long presses on a row to the screen's listeners as a position. The playlist and the cache source
 * can be replaced at any time; each replacement rebinds every row. Rows are recycled, so each bind
 * sets every view again.
 */
package com.mivorio.dev5592.app509392;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an episode list screen: one for each item of the playlist, made from the screen's
 * row layout. A row shows the item's title and description, and for a remote item the cache state
 * of its address while a cache source is set. The current track's row is activated. A click on a
 * row goes to the ItemClickListener, a long press builds the row's context menu through the
 * ContextMenuListener; both get the item's position in the playlist.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Must contain row_title, row_description and row_status; ViewHolder looks them up once per
     * inflated row.
     */
    private final int layoutId;
    /**
     * May be null, and the list then shows no rows.
     */
    private Playlist playlist;
    private CacheSource cacheSource;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, CacheSource cacheSource, int layoutId) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheSource = cacheSource;
        this.layoutId = layoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Null while no cache service is bound: the rows then show no cache state. */
    public void setCacheSource(CacheSource cacheSource) {
        this.cacheSource = cacheSource;
        notifyDataSetChanged();
    }

    /** The playlist's item at position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        AudioItem item = getItem(position);
        // Guards against a position outside the playlist, which getItem answers with null.
        if (item == null) return;

        holder.titleView.setText(item.title);
        // Html.fromHtml turns the feed's markup into plain text; a row with no text left hides the
        // description instead of leaving a blank line.
        String description = item.description != null ? Html.fromHtml(item.description).toString().trim() : "";
        holder.descriptionView.setText(description);
        holder.descriptionView.setVisibility(description.length() > 0 ? View.VISIBLE : View.GONE);

        String status = "";
        // Local items and live streams show no cache state, and no row shows one while no cache
        // source is set.
        if (cacheSource != null && item.isRemote() && !item.isLiveStream()) {
            status = cacheSource.getStatus(item.uri).getLabel(context);
        }
        holder.statusView.setText(status);
        holder.statusView.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);

        // Set on every bind, both ways, so a recycled row does not keep the highlight of the row
        // it showed before.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));

        // The listeners keep the position of this bind; setPlaylist and setCacheSource rebind
        // every row, so they follow a new list.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) itemClickListener.onItemClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null) contextMenuListener.onCreateItemContextMenu(menu, position);
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;
        final TextView statusView;

        public ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            descriptionView = (TextView) itemView.findViewById(R.id.row_description);
            statusView = (TextView) itemView.findViewById(R.id.row_status);
        }
    }
}
