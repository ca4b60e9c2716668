package cloud.torviria.hassansaleh;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** SKELETON (issue 6): the rows of the episode list. */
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
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.episode_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        holder.title.setText(item != null ? item.title : "");
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.episode_title);
        }
    }
}
