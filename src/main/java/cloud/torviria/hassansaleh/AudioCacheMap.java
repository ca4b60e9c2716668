package cloud.torviria.hassansaleh;

/** SKELETON (issue 5): the cache records, keyed by the item's uri. */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void merge(AudioCacheMap other) { }
    public String getCacheDirectory() { return ""; }
    public String getNewCacheFilePath(String key) { return ""; }
    public void setItemCachePath(String key, String path) { }
    public String getItemPath(String key) { return ""; }
    public String getItemName(String key) { return ""; }
    public boolean isCached(String key) { return false; }
    public boolean isDownloaded(String key) { return false; }
    public void setItemFlag(String key, boolean downloaded) { }
    public void setItemState(String key, CacheItem.Status status) { }
    public CacheItem.Status getItemState(String key) { return CacheItem.Status.NONE; }
    public void setItemIndex(String key, int index) { }
    public int getItemIndex(String key) { return -1; }
    public void setItemIndexAndState(String key, int index, CacheItem.Status status) { }
    public CacheItem getItem(String key) { return CacheItem.empty(); }
}
