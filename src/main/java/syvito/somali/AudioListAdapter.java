/*
 * Binds each playlist position to a row view that shows the item's title and description. The row
 * is activated and bold when it holds the playlist's current track, and it shows a cache label
 * when its layout has a status view and a cache store is attached. Taps and long-presses reach the
 * two listeners as adapter positions, which the listeners resolve against the same playlist.
 * Swapping the playlist or the cache store rebinds every row.
 */
package syvito.somali;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a list screen's playlist: title, description and, once a cache store is attached,
 * the item's cache state. The row of the playlist's current track is marked. A tap plays the row
 * through the ItemClickListener; a long-press builds its context menu through the
 * ContextMenuListener.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        /**
         * Negative positions, such as RecyclerView.NO_POSITION, are ignored by the screens.
         */
        void onEpisodeSelected(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * While null the adapter shows no rows, since getItemCount is then 0.
     */
    private Playlist playlist;
    private CacheStore cacheStore;

    /**
     * cacheStore may be null: rows then show no cache state until setCacheStore attaches one.
     */
    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
                            ContextMenuListener contextMenuListener, Playlist playlist,
                            CacheStore cacheStore, int rowLayoutRes) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheStore = cacheStore;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every row, since the whole list may differ.
        notifyDataSetChanged();
    }

    /**
     * null detaches a lost cache service, so rows stop querying it.
     */
    public void setCacheStore(CacheStore cacheStore) {
        this.cacheStore = cacheStore;
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at position, or null.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listeners are set once per holder and read the position when the event fires, so a
        // recycled or moved row reports the position it shows now, or NO_POSITION while it is
        // being removed.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemClickListener.onEpisodeSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        // Reached only when getItemCount is above zero, so playlist is not null here.
        boolean current = playlist.isCurrent(position);
        holder.itemView.setActivated(current);
        holder.title.setText(item != null ? item.title : "");
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item != null ? item.description : "");
        if (holder.status != null) {
            // Without a store or an item the state is NONE, which hides the status view; any other
            // state, such as DOWNLOADING, shows its label.
            CacheItem.CacheStatus state = cacheStore != null && item != null
                    ? cacheStore.getItemState(item.uri) : CacheItem.CacheStatus.NONE;
            holder.status.setVisibility(state != CacheItem.CacheStatus.NONE ? View.VISIBLE : View.GONE);
            // The text is set even while the view is hidden, so a recycled row always holds the
            // label of the item it now shows.
            holder.status.setText(state.getLabel(context));
        }
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        /**
         * Only rows of screens that cache their tracks have it.
         */
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            // findViewById gives null when the layout lacks row_status, which onBindViewHolder
            // checks before using it.
            status = (TextView) row.findViewById(R.id.row_status);
        }
    }
}
