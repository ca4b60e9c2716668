package cloud.torviria.hassansaleh;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a file at a url (http, https, file:// or a path) with
 * MediaMetadataRetriever; the result is MetadataTask.readFileMetadata's map, or null when the
 * source cannot be read.
 */
public class UrlMetadataTask extends MetadataTask<String> {

    public UrlMetadataTask(TaskListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readFileMetadata(retriever);
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        finally {
            release(retriever);
        }
    }
}
