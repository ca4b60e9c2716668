package cloud.torviria.hassansaleh;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an asset file, opened by the caller, with MediaMetadataRetriever, and
 * closes the descriptor; the result is MetadataTask.readFileMetadata's map, or null when the file
 * cannot be read.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(TaskListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor file = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readFileMetadata(retriever);
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        finally {
            release(retriever);
            try {
                file.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
