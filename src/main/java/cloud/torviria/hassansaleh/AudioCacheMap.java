package cloud.torviria.hassansaleh;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache records, keyed by the item's uri. It holds at most maxSize records: a new record past
 * that drops the one used longest ago, and that record's downloaded file is deleted. Saved and
 * loaded whole by AudioCacheSaver and AudioCacheLoader, on their own threads, hence the locks.
 */
public class AudioCacheMap implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Told of the deletion of the file of a record the size bound dropped. */
    public interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean deleted);
    }

    /** A cache with room for nothing: whatever is set in it is dropped at once. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public transient StatusListener statusListener;
    public transient DeleteListener deleteListener;

    private final int maxSize;
    /** In order of use, the one used longest ago first. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Lays the records of other over these: what other's record holds (a status other than NONE,
     * a file path with its downloaded flag, a position) replaces what this one holds.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<Map.Entry<String, CacheItem>> records = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                records.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey(), copy(entry.getValue())));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : records) {
                CacheItem from = entry.getValue();
                CacheItem item = record(entry.getKey());
                if (from.status != CacheItem.Status.NONE) {
                    item.status = from.status;
                }
                if (from.filePath.length() > 0) {
                    item.filePath = from.filePath;
                    item.downloaded = from.downloaded;
                }
                if (from.index >= 0) {
                    item.index = from.index;
                }
            }
        }
    }

    /** The directory downloads are saved in. */
    public String getCacheDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
    }

    /**
     * A path in the cache directory for the download of key, named after the uri's last segment
     * and numbered where a file or another record already has that name.
     */
    public synchronized String getNewCacheFilePath(String key) {
        String name = key != null ? Uri.parse(key).getLastPathSegment() : null;
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        if (name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getCacheDirectory(), name);
        for (int i = 1; file.exists() || isPathTaken(file.getAbsolutePath()); i++) {
            file = new File(getCacheDirectory(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    public synchronized void setItemCachePath(String key, String path) {
        CacheItem item = record(key);
        if (item != null) {
            item.filePath = path != null ? path : "";
        }
    }

    public synchronized String getItemPath(String key) {
        return find(key).filePath;
    }

    /** The name of the item's file, without its directory. */
    public synchronized String getItemName(String key) {
        String path = find(key).filePath;
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /** The item's whole file is in the cache. */
    public synchronized boolean isCached(String key) {
        CacheItem item = find(key);
        return item.downloaded && item.filePath.length() > 0;
    }

    public synchronized boolean isDownloaded(String key) {
        return find(key).downloaded;
    }

    public synchronized void setItemFlag(String key, boolean downloaded) {
        CacheItem item = record(key);
        if (item != null) {
            item.downloaded = downloaded;
        }
    }

    /** Sets the status; a change is told to statusListener. */
    public void setItemState(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = record(key);
            changed = item != null && item.status != status;
            if (changed) {
                item.status = status;
            }
        }
        if (changed) {
            notifyStatus(key, status);
        }
    }

    public synchronized CacheItem.Status getItemState(String key) {
        return find(key).status;
    }

    public synchronized void setItemIndex(String key, int index) {
        CacheItem item = record(key);
        if (item != null) {
            item.index = index;
        }
    }

    /** The remembered playback position, -1 when there is none. */
    public synchronized int getItemIndex(String key) {
        return find(key).index;
    }

    public void setItemIndexAndState(String key, int index, CacheItem.Status status) {
        setItemIndex(key, index);
        setItemState(key, status);
    }

    /** The item's record, or CacheItem.empty() when there is none. */
    public synchronized CacheItem getItem(String key) {
        return find(key);
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    private CacheItem find(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /** The record of key, made if there is none (dropping the one used longest ago past the bound). */
    private CacheItem record(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
            while (items.size() > maxSize && eldest.hasNext()) {
                Map.Entry<String, CacheItem> entry = eldest.next();
                eldest.remove();
                deleteFile(entry.getKey(), entry.getValue());
            }
        }
        return item;
    }

    private void deleteFile(final String key, CacheItem item) {
        if (item.downloaded && item.filePath.length() > 0) {
            final String path = item.filePath;
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean deleted) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(key, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    private boolean isPathTaken(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.filePath)) {
                return true;
            }
        }
        return false;
    }

    private static CacheItem copy(CacheItem from) {
        CacheItem item = new CacheItem();
        item.downloaded = from.downloaded;
        item.status = from.status;
        item.filePath = from.filePath;
        item.index = from.index;
        return item;
    }

    /** Written under the lock, so no change lands halfway through a save. */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
