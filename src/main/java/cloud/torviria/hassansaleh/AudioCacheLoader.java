/*
 * Turns a FILENAME request into a cache held in memory: it checks that the file exists,
 * deserializes it with read, and hands the map to AudioCacheService.registerCache. The result goes
 * out as a local broadcast. AudioCacheUpdater also calls read, when no cache is registered under
 * the name it needs.
 */
package cloud.torviria.hassansaleh;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache saved in FILENAME of the app's files and registers it under that name
 * (AudioCacheService.registerCache), then broadcasts LOADED; FILE_NOT_FOUND or ERROR when it
 * cannot. Every broadcast carries FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A request with no FILENAME ends here without any broadcast, so a screen waiting on that
        // file hears nothing.
        String filename = intent != null ? intent.getStringExtra("example.app.extra.FILENAME") : null;
        if (filename == null || filename.length() == 0) {
            return;
        }
        String action;
        // Checking for the file first tells a missing file (FILE_NOT_FOUND) apart from one that
        // exists but cannot be read (ERROR).
        if (!getFileStreamPath(filename).exists()) {
            action = "FILE_NOT_FOUND";
        } else {
            try {
                // registerCache is not reached when read throws, so a failed read registers
                // nothing.
                AudioCacheService.registerCache(filename, read(this, filename));
                action = "LOADED";
            } catch (IOException e) {
                action = "ERROR";
            }
        }
        // The action is appended to the broadcast prefix, so "LOADED" gives
        // example.app.AudioCacheLoader.broadcast.LOADED. MERGE_AND_DELETE is echoed back as given,
        // and is false when absent; this service itself neither merges nor deletes.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent("example.app.AudioCacheLoader.broadcast." + action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("example.app.extra.FILENAME", filename)
                .putExtra("example.app.extra.MERGE_AND_DELETE",
                    intent.getBooleanExtra("example.app.extra.MERGE_AND_DELETE", false)));
    }

    /** The cache saved in the file (AudioCacheSaver.write). */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            // A file holding another serialized type fails the cast, and both failures become an
            // IOException, so callers handle one kind of error.
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException("Not a cache file: " + file, e);
        } finally {
            in.close();
        }
    }
}
