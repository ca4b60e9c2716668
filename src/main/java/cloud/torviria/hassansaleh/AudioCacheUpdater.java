/*
 * Records one finished download in a cache file. It uses the registered cache when there is one.
 * Otherwise it reads the file's copy, or starts a fresh map. It then marks the key and writes the
 * map back with AudioCacheSaver.write. The request's autoplay extras are echoed, so whoever
 * receives SAVED can start playback.
 */
package cloud.torviria.hassansaleh;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the cache of AUDIO_CACHE_FILENAME (the one in
 * memory, else the one in the file), writes that cache to its file, then broadcasts SAVED, or
 * ERROR, with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent after a restart, is ignored without a broadcast.
        if (intent == null || !"example.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("example.app.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("example.app.extra.KEY");
        String path = intent.getStringExtra("example.app.extra.PATH");
        String action = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                // A map read or made here is not registered, so it lasts only for this request.
                // Its deleteListener is null, so files dropped by the size bound are deleted
                // without anyone being told.
                cache = getFileStreamPath(filename).exists()
                    ? AudioCacheLoader.read(this, filename)
                    : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // Each setter goes through record, which returns null for a null or empty key and then
            // changes nothing. The write below still happens.
            cache.setItemCachePath(key, path);
            cache.setItemFlag(key, true);
            cache.setItemState(key, CacheItem.Status.DOWNLOADED);
            // write goes through a ".new" file and a rename, so on ERROR the previous cache file
            // stays whole.
            AudioCacheSaver.write(this, filename, cache);
        } catch (IOException e) {
            action = "ERROR";
        }
        Intent result = new Intent("example.app.AudioCacheUpdater.broadcast." + action)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("example.app.extra.KEY", key)
            .putExtra("example.app.extra.PATH", path)
            .putExtra("example.app.extra.AUTOPLAY", intent.getBooleanExtra("example.app.extra.AUTOPLAY", false));
        // The autoplay intent is copied only when present, so receivers can test for its absence.
        Parcelable autoplayIntent = intent.getParcelableExtra("example.app.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            result.putExtra("example.app.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
