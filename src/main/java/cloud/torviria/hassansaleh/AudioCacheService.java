package cloud.torviria.hassansaleh;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import cloud.torviria.hassansaleh.AudioCacheMap.DeleteListener;
import cloud.torviria.hassansaleh.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Audio Download Manager class, for loading/saving files from list of Audio
 * management database.
 */
public class AudioCacheService extends Service implements AudioCacheContract {
    /**
     * The same id is used by startForeground and by the progress updates, so progress replaces the
     * foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;
    private static final String NOTIFICATION_CHANNEL = "audio_cache";
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Static, so registered caches outlive a single service instance within the process. It is
     * created lazily by registerCache and keyed by cache filename.
     */
    private static Map<String, AudioCacheMap> caches; // Collection of all registered caches

    /**
     * isDirty() compares this with lastSaveTime. It is updated on every item status change, on
     * setItemIndex and after merges and loads.
     */
    private long lastChangeTime; // Time the database was last changed
    /**
     * Set only when a SAVED result matches savingFilename.
     */
    private long lastSaveTime; // Time when list was last saved to file
    /**
     * "" means no save is in flight; it is reset when the saver reports SAVED, CANCELLED or ERROR.
     */
    private String savingFilename; // The filename that is being saved to file
    /**
     * "" means no load is in flight; it guards startLoader against duplicate requests for the same
     * file.
     */
    private String loadingFilename; // The filename that is being loaded from
    // file
    private String pendingFilename = ""; // Save/load pending filename
    private String currentFilename = ""; // The current cache filename
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set to null again whenever it empties, so every reader checks for null first.
     */
    private Set<String> downloadingFiles; // Collection of currently downloading
    // files
    private int activeDownloads; // The number of active downloads for this
    // service

    private StatusListener cacheListener = new StatusListener() {
        // Every status change marks the cache dirty by moving lastChangeTime past lastSaveTime. It
        // is then broadcast and forwarded to the external listener.
        @Override
        public final void onStatusChanged(String file, Status status) {
            // Save last change time
            lastChangeTime = System.currentTimeMillis();

            // Broadcast status change
            broadcastManager.sendBroadcast(
                new Intent().setAction("example.app.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("example.app.extra.STATUS", status.name())
                    .putExtra("example.app.extra.FILE", file)
            );

            // Notify status change listener
            if (statusListener != null) {
                statusListener.onStatusChanged(file, status);
            }
        }
    };

    //region      Core Audio Cache Service
    private DeleteListener deleteListener = new DeleteListener() {
        @Override
        public final void onDeleteResult(String fromUri,
            String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener); // List (database) of media files

    // Get the default maximum number of media files to hold (cache size)
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    // Start the service in foreground with the download notification and
    // count it as an active download
    private void startForegroundNotification(Notification notification) {
        // Every increment must be matched by a decrement in one of the receivers, or the service
        // stays in the foreground.
        activeDownloads++;
        startForeground(NOTIFICATION_ID, notification);
    }

    // Stop the service when it has no download running, saving the cache
    // first if it changed
    static void stopIfIdle(Context context, AudioCacheService audioCacheService) {
        if (audioCacheService != null && audioCacheService.activeDownloads <= 0) {
            audioCacheService.saveIfChanged();
            audioCacheService.stopSelf();
        }
    }

    // Request database saver for saving it to local file
    static void requestSave(Context context,
        AudioCacheService audioCacheService) {
        // A running instance saves directly. Otherwise a service instance is started with
        // ONLY_IF_CHANGED, so that instance writes only if it has seen a change since its last
        // save.
        if (audioCacheService != null) {
            audioCacheService.saveIfChanged();
        } else {
            Intent saveIntent = // Send save-only request
                new Intent("example.app.AudioCache.action.SAVE_CACHE", null,
                    context.getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra("example.app.extra.ONLY_IF_CHANGED", true);
            context.startService(saveIntent);
        }
    }

    // Register for global caches manager with a filename, this will allow other
    // services & components to perform cache operation based on that file
    public static void registerCache(String filename, AudioCacheMap audioCache) {
        // Null or empty names are ignored, and a null cache unregisters the name.
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (audioCache != null) {
                    caches.put(filename, audioCache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    // Mark filename as does not exists
    private static void markNotFound(Context context,
        String filename) {
        // The flag persists as "notfound_<filename>" and is read by mergeAndDelete. apply() writes
        // asynchronously.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // Start saver with the given cache
    private void startSaver(String filename, AudioCacheMap audioCache) {
        // Only one save per filename can be in flight. A save for a different filename replaces
        // savingFilename, so the saver results for the earlier file no longer match and are
        // ignored by AudioCacheSaverReceiver.
        if (filename != null && filename.length() > 0 && audioCache != null &&
            !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Register cache for global access
            registerCache(filename, audioCache);
            // Set saver parameters
            intent.putExtra("example.app.extra.FILENAME", filename);
            savingFilename = filename;
            // Start saver
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If the file is not in memory, a fresh cache is installed (holding the current one's items
     * when save is true) and the file is loaded asynchronously. A later LOADED for this file calls
     * back here with save true, and the registered map then takes over, absorbing the current one
     * if they differ.
     */
    private void switchCache(String filename, boolean save) {
        // Find cache for filename
        AudioCacheMap audioCache = findCache(filename);
        if (audioCache == null) {
            // File does not exists in memory, create a new cache

            // Create new cache, keeping the current one's items when saving
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            if (save) {
                cache.merge(previous);
            }
            // Set cache listener
            cache.statusListener = cacheListener;
            // Register the cache globally
            registerCache(filename, cache);
            // Start loader to load data from file
            startLoader(filename);
        } else {
            // Re-set database events to listen to them
            audioCache.deleteListener = deleteListener;
            audioCache.statusListener = cacheListener;
            // List already exists in memory, do a smooth switch
            if (save && cache != null && audioCache != cache) {
                // Merge the current cache into the found one
                audioCache.merge(cache);
            }
            // Set the new in-memory cache
            cache = audioCache;
        }
        // Set current filename
        currentFilename = filename;
    }

    /**
     * Returns null for a null or empty name, or when nothing is registered under it.
     */
    public static AudioCacheMap findCache(String filename) {
        // Skip invalid filenames
        if (filename == null || filename.length() <= 0) {
            return null;
        }
        // Search for filename in global caches
        return caches != null ? caches.get(filename) : null;
    }

    // Save current in-memory cache to local file only if changed
    private void saveIfChanged() {
        // startSaver ignores an empty name, so with no file selected nothing is written even when
        // dirty.
        if (isDirty()) {
            System.currentTimeMillis();
            startSaver(currentFilename, cache);
        }
    }

    private void broadcastAlreadyInCache(String fromUri,
        String toPath) {
        Intent intent = new Intent();
        intent.setAction("example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("example.app.extra.FROM_URI", fromUri);
        intent.putExtra("example.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private boolean isDirty() {
        // Strictly greater than, so equal times count as clean. For example, a change at 5000 and
        // a save at 5200 is clean; a further change at 5300 makes it dirty again.
        return lastChangeTime > lastSaveTime;
    }
    //endregion   Core Audio Cache Service

    //region      Notifications
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    android.support.v4.content.LocalBroadcastManager broadcastManager;
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so setContentText and setProgress on later calls change this
        // shared builder. startDownload resets the text to "".
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(), NOTIFICATION_CHANNEL)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }
    //endregion   Notifications

    //region      Pending Downloads
    private void addDownloading(String fromUri) {
        if (downloadingFiles == null) {
            downloadingFiles = new android.support.v4.util.ArraySet<>();
        }
        downloadingFiles.add(fromUri);
    }
    //endregion   Pending Downloads

    //
    // Public interface
    //

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind, not onBind, when clients bind again.
        return true;
    }

    // Perform database startup code
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        // Initialize notification channel in android O or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                NOTIFICATION_CHANNEL,
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Initialize cache
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // cache still null or empty, re-init it
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Set cache change listener
        cache.statusListener = cacheListener;

        // Register for file-downloader broadcasts
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("example.app.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("example.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("example.app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("example.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("example.app.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver= new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Register for & create audio-cache-saver broadcasts
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("example.app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("example.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("example.app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A new instance starts with no save in flight.
                savingFilename = "";
            }
        }

        // Register for & create audio-cache-loader broadcasts
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("example.app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("example.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("example.app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // A new instance starts with no load in flight.
                loadingFilename = "";
            }
        }

        // Register for & create audio-cache-updater broadcasts
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("example.app.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("example.app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("example.app.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    // Free resources when the service is about to terminate
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result callbacks reach this instance after
        // destruction. The final save below still starts, but its SAVED broadcast is never
        // received here.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            // Cleared before saveIfChanged() below, so the same-filename guard in startSaver
            // cannot skip the final save of a file whose earlier save is still in flight.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save in-memory cache if changed
        saveIfChanged();

        // The map may stay in the static caches after this service dies, so its listeners are
        // detached here to stop it calling back into the destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // Perform database actions including cache list, save & load local files,
    // download files, etc. based on the action intent
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system never restarts the service with a null intent, but
        // every start must carry an action.
        final String action = intent.getAction();
        if (action.equals("example.app.AudioCache.action.START")) {
            // Service starts

        } else if (action.equals("example.app.AudioCache.action.SAVE_CACHE")) {
            // Start saver
            String filename = intent.getStringExtra("example.app.extra.FILENAME");
            // Falls back to the current file. If both are empty, startSaver ignores the request.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // Check for only-if-changed flag
            boolean onlyIfChanged
                = intent.getBooleanExtra("example.app.extra.ONLY_IF_CHANGED", false);
            // Without the flag the cache is saved even when nothing changed.
            if (!onlyIfChanged || isDirty()) {
                // Save cache to file
                saveFile(filename);
            }

        } else if (action.equals("example.app.AudioCache.action.LOAD_CACHE")) {
            // Start loader
            String filename = intent.getStringExtra("example.app.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            startLoader(filename);

        } else if (action.equals("example.app.AudioCache.action.SET_ITEM")) {
            // Do nothing

        } else if (action.equals("example.app.AudioCache.action.DOWNLOAD")) {
            // Start file downloader
            String fromUri = intent.getStringExtra("example.app.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("example.app.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("example.app.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                intent.getParcelableExtra("example.app.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("example.app.AudioCache.action.DELETE")) {
            // Delete file
            String fromUri = intent.getStringExtra("example.app.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        // The service is not recreated after being killed, and pending intents are not
        // redelivered.
        return START_NOT_STICKY;
    }

    //
    // Private interface
    //

    // Saves the current in-memory cache database to file, even if not changed
    private void saveFile(String filename) {
        startSaver(filename, cache);
    }

    // Start loader with the given filename
    final void startLoader(String filename) {
        // A repeated request for the file already loading is ignored until loadingFilename is
        // reset by a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result.
        if (filename != null && filename.length() > 0 &&
            !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("example.app.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            // Update pending filename as the filename have been already loaded
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    //
    // Broadcasting
    //

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("example.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("example.app.extra.FROM_URI", fromUri);
        intent.putExtra("example.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("example.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("example.app.extra.FROM_URI", fromUri);
        intent.putExtra("example.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("example.app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("example.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("example.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("example.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is empty, so listeners of this broadcast cannot tell which file failed.
        intent.putExtra("example.app.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("example.app.extra.ERROR_MESSAGE", message);
        intent.putExtra("example.app.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final boolean isPendingDownload(String fromUri) {
        return downloadingFiles != null && fromUri != null &&
            downloadingFiles.contains(fromUri);
    }

    //
    // Broadcast receivers
    //

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("example.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // New loaded cache
                String filename =
                    intent.getStringExtra("example.app.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    // Invalid file name
                    return;
                }

                // Check for merge & delete mode
                boolean mergeAndDelete =
                    intent.getBooleanExtra("example.app.extra.MERGE_AND_DELETE", false);
                // A merge load never touches the current file. The loaded map takes over as
                // current only after the current map's contents are merged into it.
                if (mergeAndDelete) {
                    // Merge new cache contents to current cache before deleting
                    // it, only if the merged cache was not the current one
                    if (filename == null || filename.length() <= 0 ||
                        filename.equals(currentFilename)) {
                        return;
                    }

                    // Get in-memory cache
                    AudioCacheMap audioCache = findCache(filename);
                    if (audioCache == null) {
                        return;
                    }

                    // Smoothly switch to new cache
                    if (audioCache != null) {
                        // Re-set database events to listen to them
                        audioCache.deleteListener = deleteListener;
                        audioCache.statusListener = cacheListener;
                        // Merge current cache with the merged one
                        if (audioCache != cache && cache != null) {
                            audioCache.merge(cache);
                        }
                        // Set the new in-memory cache
                        cache = audioCache;
                        // re-register cache to update
                        registerCache(currentFilename, cache);
                    }

                    // Now delete the loaded file
                    File file = getFileStreamPath(filename);
                    final String filePath = file.getAbsolutePath();
                    if (file.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean deleted) {
                                // Nothing to do after deleting the merged file
                            }
                        }).execute(filePath);
                    }

                    // Marking the name not-found makes later mergeAndDelete calls for it return
                    // early.
                    markNotFound(AudioCacheService.this, filename);

                    // Unregister
                    if (filename != null && filename.length() > 0) {
                        if (caches != null) {
                            // Only the merged name is dropped; the same map stays registered under
                            // currentFilename.
                            caches.remove(filename);
                        }
                    }

                    // Save last change time
                    lastChangeTime = System.currentTimeMillis();

                    // Broadcast cache merged & deleted
                    broadcastLoaded(filename);
                }

                // Only process new cache if no merge & delete requested
                else {
                    // A load result for a file that is no longer current is dropped.
                    if (filename.equals(currentFilename)) {
                        // It is the current cache, switch to it
                        switchCache(filename, true);
                    } else {
                        // Do nothing
                        return;
                    }

                    // Clear pending filename as it has been loaded
                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }

                    // Save last change time
                    lastChangeTime = System.currentTimeMillis();

                    // Broadcast cache loaded
                    broadcastLoaded(filename);

                    // Clear loading filename to accept another load requests
                    loadingFilename = "";
                }

            } else if ("example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename =
                    intent.getStringExtra("example.app.extra.FILENAME");
                // Only the cancel of the load currently tracked is reported.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }

            } else if ("example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("example.app.extra.FILENAME");
                boolean mergeAndDelete =
                    intent.getBooleanExtra("example.app.extra.MERGE_AND_DELETE", false);
                // For merge loads a missing file is only remembered, so it is not retried; no
                // error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        // Notify error
                        broadcastError();
                        loadingFilename = "";
                    }
                }

            } else if ("example.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Error loading file
                String filename = intent.getStringExtra("example.app.extra.FILENAME");
                boolean mergeAndDelete =
                    intent.getBooleanExtra("example.app.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are silent, and loadingFilename is untouched because
                // merge loads never set it.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        // Notify error
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("example.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Cache saved
                String filename =
                    intent.getStringExtra("example.app.extra.FILENAME");
                // Only the result of the save currently tracked counts; results of replaced saves
                // are ignored.
                if (filename != null && filename.equals(savingFilename)) {
                    // Save last save time
                    lastSaveTime = System.currentTimeMillis();

                    // Broadcast cache saved
                    broadcastManager.sendBroadcast(
                        new Intent().setAction("example.app.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("example.app.extra.FILENAME", filename));
                    savingFilename = "";

                        // Load the pending file
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            startLoader(pendingFilename);
                            // Clear pending filename to accept another requests
                            pendingFilename = "";
                        }

                }

            } else if ("example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename =
                    intent.getStringExtra("example.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                        // Load the pending file
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            startLoader(pendingFilename);
                            // Clear pending filename to accept another requests
                            pendingFilename = "";
                        }

                }

            } else if ("example.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Error saving file
                String filename =
                    intent.getStringExtra("example.app.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Notify error
                    broadcastError();
                    savingFilename = "";

                    // Load the pending file
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        // Clear pending filename to accept another requests
                        pendingFilename = "";
                    }

                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("example.app.extra.AUDIO_CACHE_FILENAME");
            // Downloads are tagged with the cache filename that was current when they started.
            // Events for other files are handled against the current cache only when it already
            // reports the key as downloaded.
            final boolean trackCache =
                filename != null && filename.equals(currentFilename);
            // These are separate ifs rather than else-ifs. The action strings differ, so at most
            // one branch runs per broadcast.
            if ("example.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // File is downloading
                String fromUri = intent.getStringExtra("example.app.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 ||
                    (!trackCache && !cache.isDownloaded(fromUri))) {
                    return;
                }
                String toPath = intent.getStringExtra("example.app.extra.TO_PATH");
                // Mark file as downloading and add it as pending download
                cache.setItemState(fromUri, Status.DOWNLOADING);
                addDownloading(fromUri);
                broadcastManager.sendBroadcast(
                    new Intent().setAction("example.app.AudioCache.broadcast.DOWNLOADING")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("example.app.extra.FROM_URI", fromUri)
                        .putExtra("example.app.extra.TO_PATH", toPath));
            }

            if ("example.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // File is downloaded
                String fromUri = intent.getStringExtra("example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (trackCache || cache.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("example.app.extra.TO_PATH");
                        // Mark file as downloaded
                        cache.setItemFlag(fromUri, true);
                        cache.setItemState(fromUri, Status.DOWNLOADED);
                        // Under an earlier cache file the updater's SAVED answer (below) plays the
                        // file and broadcasts it downloaded, so that is not done here too.
                        boolean updaterAnswers = !trackCache && filename != null && filename.length() > 0;
                        boolean autoplay = !updaterAnswers && intent.getBooleanExtra("example.app.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("example.app.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }
                        // Computed before the set is trimmed below, because isPendingDownload
                        // reads downloadingFiles.
                        boolean decreaseActiveDownloads = trackCache || isPendingDownload(fromUri);
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        if (!updaterAnswers) {
                            broadcastDownloaded(fromUri, toPath);
                        }
                        if (decreaseActiveDownloads) {
                            // The count is clamped at 0 so extra terminal events cannot push it
                            // negative. The last finished download saves the cache if dirty, and
                            // stopForeground(true) also removes the progress notification.
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download was started under a different cache file, so its result is
                    // written to that file through AudioCacheUpdater. Its answers come back as
                    // AudioCacheUpdater broadcasts, handled in AudioCacheUpdaterReceiver. When the
                    // current cache also reports the key as downloaded, both this branch and the
                    // one above run, and the one above leaves autoplay and DOWNLOADED to this one.
                    if (!trackCache) {
                        // Update cache for downloaded file
                        String toPath = intent.getStringExtra("example.app.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 &&
                            fromUri != null && fromUri.length() > 0 &&
                            toPath != null && toPath.length() > 0) {

                            Intent updaterIntent = new Intent("example.app.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras are copied first, so AUTOPLAY and
                                // AUTOPLAY_INTENT travel along. The extras put afterwards
                                // overwrite any copies of those keys.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("example.app.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("example.app.extra.KEY", fromUri);
                            updaterIntent.putExtra("example.app.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("example.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // File download progressing
                String fromUri = intent.getStringExtra("example.app.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 ||
                    (!trackCache && !cache.isDownloaded(fromUri))) {
                    return;
                }

                // Missing extras default to 0. Values are cast to int below, so they are
                // meaningful only below 2^31 bytes (about 2 GiB).
                long progressBytes = intent.getLongExtra("example.app.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("example.app.extra.TOTAL_BYTES", 0L);
                String toPath = intent.getStringExtra("example.app.extra.TO_PATH");
                toPath = toPath != null ? toPath : "";
                // Extract simple file name
                String filenameNoPath = toPath;
                // '\\' is tried only when no '/' is present. For example, "/cache/a.mp3" gives
                // "a.mp3", "dir/" gives "", and a path without separators is kept whole.
                int slashIndex = toPath.lastIndexOf('/');
                if (slashIndex < 0) {
                    slashIndex = toPath.lastIndexOf('\\');
                }
                if (slashIndex >= 0) {
                    filenameNoPath = toPath.substring(
                        Math.min(toPath.length(), slashIndex + 1));
                }

                Notification notification = getNotificationBuilder()
                    .setContentText(filenameNoPath)
                    .setProgress((int) totalBytes, (int) progressBytes, false)
                    .build();
                notificationManager.notify(NOTIFICATION_ID, notification);
            }

            if ("example.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // File downloading cancelled
                String fromUri = intent.getStringExtra("example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (trackCache || cache.isDownloaded(fromUri)) {
                        // Mark file as cancelled
                        cache.setItemState(fromUri, Status.CANCELLED);
                        // Remove from downloading list
                        if (trackCache || isPendingDownload(fromUri)) {
                            if (downloadingFiles != null) {
                                downloadingFiles.remove(fromUri);
                                if (downloadingFiles.isEmpty()) {
                                    downloadingFiles = null;
                                }
                            }
                            // Decrement downloads count and stop foreground if finished
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("example.app.FileDownloader.broadcast.ERROR".equals(action)) {
                // Error downloading file
                String fromUri = intent.getStringExtra("example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (trackCache || cache.isDownloaded(fromUri)) {
                        // Mark file as failed
                        cache.setItemState(fromUri, Status.ERROR);
                        // Broadcast download error
                        String errorMessage =
                            intent.getStringExtra("example.app.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastManager.sendBroadcast(
                                new Intent().setAction("example.app.AudioCache.broadcast.ERROR")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("example.app.extra.ERROR_MESSAGE", errorMessage)
                                    .putExtra("example.app.extra.FROM_URI", fromUri));
                        } else {
                            broadcastError();
                        }
                        // Remove from downloading list
                        if (trackCache || isPendingDownload(fromUri)) {
                            if (downloadingFiles != null) {
                                downloadingFiles.remove(fromUri);
                                if (downloadingFiles.isEmpty()) {
                                    downloadingFiles = null;
                                }
                            }
                            // Decrement downloads count and stop foreground if finished
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Autoplay is fired from the extras copied in FileDownloaderReceiver. DOWNLOADED is
            // broadcast whether or not the key was pending here.
            if ("example.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Cache saved
                String cacheKey = intent.getStringExtra("example.app.extra.KEY");
                if (cacheKey != null && cacheKey.length() > 0) {
                    final String path = intent.getStringExtra("example.app.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("example.app.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("example.app.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }

                    if (isPendingDownload(cacheKey)) {
                        // Remove from downloading list
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(cacheKey);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }

                        // Broadcast download saved
                        broadcastDownloaded(cacheKey, path);

                        // Decrement downloads count and stop foreground if finished
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(cacheKey, path);
                    }
                }
            } else if ("example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String cacheKey = intent.getStringExtra("example.app.extra.KEY");
                // Cancel and error from the updater only release the download count; nothing is
                // broadcast.
                if (cacheKey != null && cacheKey.length() > 0 &&
                    isPendingDownload(cacheKey)) {
                    // Decrement downloads count and stop foreground if finished
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(cacheKey);
                        if (downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }

                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("example.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String cacheKey = intent.getStringExtra("example.app.extra.KEY");
                if (cacheKey != null && cacheKey.length() > 0 &&
                    isPendingDownload(cacheKey)) {
                    // Decrement downloads count and stop foreground if finished
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(cacheKey);
                        if (downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }

                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    //
    // Methods for clients of the service
    //

    // Switches the cache to the given file, saving the current cache first
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    // File is already selected
                    return;
                }
                // No current file yet, switch and merge the current cache
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }

                // Register and save the current cache to file async
                registerCache(currentFilename, cache);
                saveFile(currentFilename);
            }

            // Switch cache to the new file
            switchCache(filename, false);
        }
    }

    // Merge the filename content into current cache and delete it
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            // Check if file not found before
            boolean fileNotFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs =
                    getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    fileNotFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            // A name once marked not-found stays marked in SharedPreferences across restarts, so
            // later merge requests for it always return here.
            if (fileNotFound || filename.equals(currentFilename)) {
                // Ignore merge & delete if file not found before or it is the
                // current file
                return;
            }

            // Create a loader related to this filename, but set the
            // merge & delete intent property
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("example.app.extra.FILENAME", filename);
            intent.putExtra("example.app.extra.MERGE_AND_DELETE", true);
            // Start loader
            startService(intent);
        }
    }

    // Returns the current cache directory path
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    // Sets the specified item property flag with the given flag
    public final void setItemFlag(String cacheKey, boolean flag) {
        if (cache != null) {
            cache.setItemFlag(cacheKey, flag);
        }
    }

    // Sets the specified item index property with the given index
    public final void setItemIndex(String cacheKey, int index) {
        if (cache != null) {
            cache.setItemIndex(cacheKey, index);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    // Sets the specified item state & index property with the given index.
    public final void setItemIndexAndState(String cacheKey, int index, Status state) {
        if (cache != null) {
            cache.setItemIndexAndState(cacheKey, index, state);
        }
    }

    public final void setItemState(String cacheKey, Status state) {
        if (cache != null) {
            cache.setItemState(cacheKey, state);
        }
    }

    // Gets the specified item index property, returns -1 if there is no cache
    @Override
    public final int getCacheIndex(String cacheKey) {
        // Returns -1 when there is no cache, for example after onDestroy.
        return cache != null ? cache.getItemIndex(cacheKey) : -1;
    }

    // Gets the specified item state property, or NONE if there is no cache
    @Override
    public final Status getItemState(String cacheKey) {
        return cache != null ? cache.getItemState(cacheKey) : Status.NONE;
    }

    // Starts downloading of the specified file into cache
    public final boolean download(String fromUri, boolean autoplay) {
        return startDownload(fromUri, false, autoplay, null);
    }

    // Do the actual operation of downloading the file into cache with possible
    // auto-play option
    public final boolean startDownload(String fromUri, boolean overwrite,
        boolean autoplay, PendingIntent autoplayIntent) {
        // An already pending URI returns true without a second notification or count increment.
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // Check if file already cached
        if (!overwrite && cache.isCached(fromUri)) {
            String toPath = cache.getItemPath(fromUri);
            File file = new File(toPath);
            if (file.exists()) {
                cache.setItemState(fromUri, Status.READY);
                // Broadcast already in cache
                broadcastAlreadyInCache(fromUri, toPath);
                // Return success
                return true;
            }
        }

        // Download the file only if NetworkUtils.isAvailable() permits it
        if (NetworkUtils.isAvailable()) {
            // Add as current downloading file
            cache.setItemState(fromUri, Status.QUEUED);
            // Make sure the cache directory exists
            new File(cache.getCacheDirectory()).mkdirs();
            String toPath;
            // Generate new download file path and store it in cache
            toPath = cache.getNewCacheFilePath(fromUri);
            cache.setItemCachePath(fromUri, toPath);
            // Start file-downloader service to download file
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("example.app.extra.FROM_URI", fromUri);
            intent.putExtra("example.app.extra.TO_PATH", cache.getItemPath(fromUri));
            intent.putExtra("example.app.extra.ACCEPT_HEADER", "audio/*");
            // Set auto-play intent
            intent.putExtra("example.app.extra.AUTOPLAY", autoplay);
            // This tag lets FileDownloaderReceiver tell whether a result belongs to the current
            // cache or to one selected earlier, so downloads survive a file switch.
            intent.putExtra("example.app.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("example.app.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("example.app.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("example.app.extra.OVERWRITE", false);
            ArrayList<String> unacceptables = new ArrayList<>();
            unacceptables.add("text/html");
            intent.putStringArrayListExtra("example.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
            // Setup notification & start service in foreground
            startForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());
            startService(intent);
            // Add as pending download
            addDownloading(fromUri);
            return true;
        }

        // Not successful
        return false;
    }

    // Cancels the downloading of the specified file
    public final void cancelDownload(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }
        // Cancel the download
        Status itemState = cache.getItemState(fromUri);
        // Only queued or downloading items get a cancel. The downloader's CANCELLED broadcast then
        // releases the count.
        if ((itemState == Status.QUEUED || itemState == Status.DOWNLOADING)) {
            Intent cancelIntent = // Send cancel message to FileDownloader
                new Intent("example.app.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("example.app.extra.FROM_URI", fromUri);
            cancelIntent.putExtra("example.app.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("example.app.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(cancelIntent);
        }
    }

    // Deletes the specified file
    public final boolean deleteCachedFile(String fromUri) {
        // Returns true once deletion is under way; the asynchronous outcome arrives as a DELETED
        // or ERROR broadcast.
        if (cache == null || fromUri == null || fromUri.length() <= 0 ||
            !cache.isCached(fromUri)) {
            return false;
        }
        // The map outlives onDestroy, which nulls cache before a running delete may end.
        final AudioCacheMap cache = this.cache;
        String filePath = cache.getItemPath(fromUri);
        if (filePath != null && filePath.length() > 0) {
            File file = new File(filePath);
            // The file is already gone, so the item is only reset, without any broadcast.
            if (!file.exists()) {
                // File already deleted
                cache.setItemFlag(fromUri, false); // No longer downloaded
                cache.setItemState(fromUri, Status.READY);
            } else {
                final String toPath = filePath;
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean deleted) {
                        if (deleted) {
                            cache.setItemFlag(fromUri, false); // No longer downloaded
                            cache.setItemState(fromUri, Status.READY);
                            // Broadcast deleted
                            broadcastDeleted(fromUri, toPath);
                        } else {
                            broadcastErrorFor(fromUri,
                                getString(R.string.unable_to_delete_file, toPath));
                        }
                    }
                }).execute(filePath);
            }
        }
        return true;
    }

    // Get item from the database
    public final CacheItem getItem(String cacheKey) {
        if (cache != null) {
            return cache.getItem(cacheKey);
        }
        return CacheItem.empty();
    }

    // Returns true if the file is downloaded in cache
    public final boolean isDownloaded(String cacheKey) {
        return cache != null ? cache.isDownloaded(cacheKey) : false;
    }

    // Returns true if the file is cached
    public final boolean isCached(String cacheKey) {
        return cache != null ? cache.isCached(cacheKey) : false;
    }

    // Gets the specified file path property
    public final String getFilePath(String cacheKey) {
        return cache != null ? cache.getItemPath(cacheKey) : "";
    }

    // Gets the specified file name property, or empty ("") if there is no cache
    public final String getFileName(String cacheKey) {
        return cache != null ? cache.getItemName(cacheKey) : "";
    }

    /**
     * External listener; it receives each status change after the STATUS_CHANGE broadcast.
     */
    private StatusListener statusListener;
}
