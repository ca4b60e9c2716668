package cloud.torviria.hassansaleh;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the episode list: each shows the episode's title and its state, from the player
 * (playing, paused) for the playlist's current track, else from the cache (queued, downloading,
 * downloaded), with the remembered play position. A tap selects the episode; a long press opens
 * the context menu the menu listener fills.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onEpisodeSelected(int position);
    }

    public interface OnItemMenuListener {
        void buildContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemMenuListener menuListener;
    private Playlist playlist;
    private AudioCacheContract cache;

    public EpisodeAdapter(Context context, OnItemClickListener clickListener,
                          OnItemMenuListener menuListener, Playlist playlist, AudioCacheContract cache) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCache(AudioCacheContract cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.episode_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onEpisodeSelected(holder.getAdapterPosition());
                }
            }
        });
        // Also makes the row long-clickable; the menu's choices go to the activity's
        // onContextItemSelected.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (menuListener != null) {
                    menuListener.buildContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        holder.title.setText(item != null ? item.title : "");
        String status = "";
        if (item != null) {
            CacheItem.Status state = getStatus(position, item);
            if (state != CacheItem.Status.NONE) {
                status = state.getLabel(context);
            }
            int index = cache != null ? cache.getCacheIndex(item.uri) : -1;
            if (index > 0) {
                status += (status.length() > 0 ? "  " : "") + TimeFormat.formatMillis(index);
            }
        }
        holder.status.setText(status);
    }

    /**
     * PLAYING or PAUSED for the playlist's current track while the player is so; otherwise QUEUED
     * or DOWNLOADING while the cache fetches the file, DOWNLOADED once it holds it, or NONE.
     */
    private CacheItem.Status getStatus(int position, AudioItem item) {
        if (playlist.isCurrentIndex(position)) {
            if (playlist.state == AudioService.State.Playing) {
                return CacheItem.Status.PLAYING;
            }
            if (playlist.state == AudioService.State.Paused) {
                return CacheItem.Status.PAUSED;
            }
        }
        if (cache == null) {
            return CacheItem.Status.NONE;
        }
        CacheItem.Status state = cache.getItemState(item.uri);
        if ((state == CacheItem.Status.QUEUED) || (state == CacheItem.Status.DOWNLOADING)) {
            return state;
        }
        return cache.isDownloaded(item.uri) ? CacheItem.Status.DOWNLOADED : CacheItem.Status.NONE;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.episode_title);
            status = (TextView) view.findViewById(R.id.episode_status);
        }
    }
}
