/*
 * Runs each download request on the IntentService's single worker thread, while CANCEL intents are
 * caught in onStartCommand on the main thread and stored with a time in the shared static map. The
 * worker checks that map before connecting, after each read and once the stream ends. It compares
 * the cancel time with the request's own TIMESTAMP, so only cancels sent after the request stop
 * it. Every outcome goes back through the local broadcast manager as an intent built from the
 * request's extras, and a partial file is deleted on cancel or failure.
 */
package cloud.torviria.hassansaleh;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one intent after the other, and tells of it in
 * broadcasts: DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES, 0 when unknown), then
 * DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE). Each carries FROM_URI, TO_PATH and the
 * request's AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT back.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "example.app.FileDownloader.";
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * The time of the last CANCEL of each uri. A CANCEL is read on the main thread as it comes
     * (queued behind the download, it would come too late) and stops a download requested
     * before it.
     */
    private static final Map<String, Long> cancels = new ConcurrentHashMap<>();

    /**
     * Set in onCreate, which runs before any intent is handled, so broadcast can use it without a
     * null check.
     */
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("example.app.extra.FROM_URI");
            if (fromUri != null) {
                // A CANCEL without TIMESTAMP takes the current time, so it stops every pending or
                // running download of that uri asked for up to now.
                cancels.put(fromUri, intent.getLongExtra("example.app.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The super call still queues the CANCEL for the worker thread, where onHandleIntent drops
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("example.app.extra.FROM_URI");
        String toPath = intent.getStringExtra("example.app.extra.TO_PATH");
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            return;
        }
        // A download still waiting in the queue when its cancel came ends here before any
        // connection is opened.
        if (isCancelled(intent)) {
            broadcast("broadcast.CANCELLED", intent);
            return;
        }
        broadcast("broadcast.DOWNLOADING", intent);
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("example.app.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any code other than 200, such as 404, ends the download as an error carrying the
            // code and reason text.
            if (code != HttpURLConnection.HTTP_OK) {
                error(intent, getString(R.string.error_http_status, code, connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            // Parameters and case are dropped before the check, so "Audio/MPEG; charset=x" becomes
            // "audio/mpeg"; a missing header gives an empty type.
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("example.app.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                error(intent, getString(R.string.error_unacceptable_mime_type, mimeType));
                return;
            }
            // getContentLength gives -1 when the length is unknown, which becomes 0 here and in
            // TOTAL_BYTES.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long lastProgress = 0;
            File directory = file.getParentFile();
            if (directory != null) {
                // If the directories cannot be made, opening the stream below throws and the catch
                // reports an error.
                directory.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk is always reported; after that
                    // at most one PROGRESS goes out per 250 ms, except that the chunk reaching a
                    // known total, say 20000 of 20000 bytes, is always sent.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS || done == total) {
                        lastProgress = now;
                        broadcast(progress(intent, done, total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Rechecked after the loop because break leaves a partial file, and a cancel arriving
            // after the last read still counts.
            if (isCancelled(intent)) {
                file.delete();
                broadcast("broadcast.CANCELLED", intent);
                return;
            }
            broadcast("broadcast.DOWNLOADED", intent);
        } catch (IOException | RuntimeException e) {
            // A failure at any step, including a malformed uri, removes whatever was written; the
            // message falls back to toString when the exception has none.
            file.delete();
            error(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** A CANCEL of the uri came after this download was asked for. */
    private static boolean isCancelled(Intent request) {
        Long cancelled = cancels.get(request.getStringExtra("example.app.extra.FROM_URI"));
        // A request without TIMESTAMP reads as 0, so any recorded cancel of its uri stops it;
        // equal times also count as cancelled.
        return cancelled != null && cancelled >= request.getLongExtra("example.app.extra.TIMESTAMP", 0L);
    }

    private void error(Intent request, String message) {
        broadcast(result("broadcast.ERROR", request).putExtra("example.app.extra.ERROR_MESSAGE", message));
    }

    private Intent progress(Intent request, long done, long total) {
        return result("broadcast.PROGRESS", request)
            .putExtra("example.app.extra.PROGRESS_BYTES", done)
            .putExtra("example.app.extra.TOTAL_BYTES", total);
    }

    private void broadcast(String action, Intent request) {
        broadcast(result(action, request));
    }

    private void broadcast(Intent intent) {
        broadcaster.sendBroadcast(intent);
    }

    private static Intent result(String action, Intent request) {
        Intent intent = new Intent(PREFIX + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("example.app.extra.FROM_URI", request.getStringExtra("example.app.extra.FROM_URI"));
        intent.putExtra("example.app.extra.TO_PATH", request.getStringExtra("example.app.extra.TO_PATH"));
        intent.putExtra("example.app.extra.AUDIO_CACHE_FILENAME",
            request.getStringExtra("example.app.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("example.app.extra.AUTOPLAY", request.getBooleanExtra("example.app.extra.AUTOPLAY", false));
        if (request.hasExtra("example.app.extra.AUTOPLAY_INTENT")) {
            intent.putExtra("example.app.extra.AUTOPLAY_INTENT",
                (android.os.Parcelable) request.getParcelableExtra("example.app.extra.AUTOPLAY_INTENT"));
        }
        return intent;
    }
}
