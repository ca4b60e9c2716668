package cloud.torviria.hassansaleh;

/** SKELETON (issue 9). */
public class AssetMetadataTask extends MetadataTask<android.content.res.AssetFileDescriptor> {

    public AssetMetadataTask(TaskListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(android.content.res.AssetFileDescriptor... params) {
        return StreamInfo.empty();
    }
}
