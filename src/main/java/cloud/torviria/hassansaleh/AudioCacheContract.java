package cloud.torviria.hassansaleh;

/** What the list rows read of the audio cache. */
public interface AudioCacheContract {

    /** The remembered playback position of the item, -1 when there is none. */
    int getCacheIndex(String cacheKey);

    CacheItem.Status getItemState(String cacheKey);

    boolean isDownloaded(String cacheKey);
}
