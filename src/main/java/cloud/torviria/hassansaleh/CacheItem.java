package cloud.torviria.hassansaleh;

import android.content.Context;

/** SKELETON (issue 5): one record of the audio cache. */
public class CacheItem {

    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        STREAMING,
        PLAYING,
        PAUSED,
        STOPPED;

        public String getLabel(Context context) {
            return name();
        }
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public Status status = Status.NONE;
    public String filePath = "";

    public static CacheItem empty() {
        return EMPTY;
    }
}
