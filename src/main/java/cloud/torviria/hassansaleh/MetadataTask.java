package cloud.torviria.hassansaleh;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads an item's metadata off the main thread and hands the result to a listener on the main
 * thread. A task cancelled with cancel(true) hands nothing on.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Object> {

    public interface TaskListener {
        void taskFinished(MetadataTask task, Object result);
    }

    private final TaskListener listener;

    protected MetadataTask(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (listener != null) {
            listener.taskFinished(this, result);
        }
    }

    /**
     * A file's title, album, artist and year (keys "title", "album", "artist", "year"; a value is
     * null where the file has none), read by a retriever whose source is set. It is a Map, not a
     * StreamInfo, because a file has no stream status: the listener shows the item's own fields
     * for it.
     */
    static Map<String, String> readFileMetadata(MediaMetadataRetriever retriever) {
        Map<String, String> metadata = new HashMap<>();
        metadata.put("title", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        metadata.put("album", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        metadata.put("artist", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        metadata.put("year", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        return metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
