package cloud.torviria.hassansaleh;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.findCache) to that file of the
 * app's files, then broadcasts SAVED, or ERROR, with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /** A service started as a foreground service has to show itself as one. */
    static void showInForeground(Service service) {
        service.startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(service, "audio_cache")
            .setContentTitle(service.getString(R.string.status_saving_cache))
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent != null ? intent.getStringExtra("example.app.extra.FILENAME") : null;
        if (filename == null || filename.length() == 0) {
            return;
        }
        String action = "example.app.AudioCacheSaver.broadcast.SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                throw new IOException("No cache is registered as " + filename);
            }
            write(this, filename, cache);
        } catch (IOException e) {
            action = "example.app.AudioCacheSaver.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("example.app.extra.FILENAME", filename));
    }

    /** Writes the cache to a new file first, so a failed write leaves the old one whole. */
    static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
        File file = context.getFileStreamPath(filename);
        File written = new File(file.getPath() + ".new");
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(written));
        try {
            out.writeObject(cache);
        } finally {
            out.close();
        }
        if (!written.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }
}
