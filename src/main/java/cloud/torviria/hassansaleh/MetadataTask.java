package cloud.torviria.hassansaleh;

import android.os.AsyncTask;

/** SKELETON (issue 9): reads an item's metadata off the main thread and hands it to a listener. */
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
}
