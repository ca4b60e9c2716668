package cloud.torviria.hassansaleh;

/** Told of every status change of an item of an AudioCacheMap. */
public interface StatusListener {
    void onStatusChanged(String file, CacheItem.Status status);
}
