package cloud.torviria.hassansaleh;

/** SKELETON (issue 9). */
public class UrlMetadataTask extends MetadataTask<String> {

    public UrlMetadataTask(TaskListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... params) {
        return StreamInfo.empty();
    }
}
