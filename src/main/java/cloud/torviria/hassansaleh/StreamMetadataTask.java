package cloud.torviria.hassansaleh;

/** SKELETON (issue 9). */
public class StreamMetadataTask extends MetadataTask<String> {

    public StreamMetadataTask(TaskListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... params) {
        return StreamInfo.empty();
    }
}
