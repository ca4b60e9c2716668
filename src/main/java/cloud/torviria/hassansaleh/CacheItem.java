package cloud.torviria.hassansaleh;

import android.content.Context;

import java.io.Serializable;

/** One record of the audio cache: the state of an item's download and where its playback stands. */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Status {
        NONE(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        READY(R.string.status_ready),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int labelId;

        Status(int labelId) {
            this.labelId = labelId;
        }

        /** The text a status line shows for the status; empty for NONE. */
        public String getLabel(Context context) {
            return labelId != 0 ? context.getString(labelId) : "";
        }
    }

    private static final CacheItem EMPTY = new CacheItem();

    /** The file at filePath holds the whole download. */
    public boolean downloaded;
    public Status status = Status.NONE;
    public String filePath = "";
    /** The playback position in milliseconds, -1 when none is remembered. */
    public int index = -1;

    /** The record read for an item the cache does not hold; never changed. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
