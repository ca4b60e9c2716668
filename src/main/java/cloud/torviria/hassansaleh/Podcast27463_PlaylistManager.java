/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome through local broadcasts. Callers build intents whose action is getPrefix() plus
 * action.LOAD, action.EXPAND, action.SAVE or action.CANCEL. onHandleIntent dispatches the first
 * three. Cancel is caught earlier, in onStartCommand on the main thread, so it can flag work that
 * is already running. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, which lets the static isLoading, isSaving and isExpanding helpers answer from
 * any component. EXPAND and SAVE work on the playlist held in a static field, so a LOAD or a
 * setCurrentPlaylist call must come first.
 */
package cloud.torviria.hassansaleh;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import cloud.torviria.hassansaleh.Playlist.PlaylistExpander;
import cloud.torviria.hassansaleh.Playlist.PlaylistExpander.ExpanderState;
import cloud.torviria.hassansaleh.Playlist.PlaylistFile;
import cloud.torviria.hassansaleh.Playlist.PlaylistFile.PlaylistFileState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast27463_PlaylistManager extends IntentService {
    /**
     * Worker objects of the current request, kept in fields so that onStartCommand and onDestroy,
     * which run on the main thread, can cancel them; volatile makes those writes visible to the
     * worker thread.
     */
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistFile playlistFile;
    /**
     * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist;
     * EXPAND and SAVE operate on whatever it holds at the time.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirror of the persisted status; broadcastError and the not-loaded broadcast send its name in
     * the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate; every broadcast goes through it, so the broadcasts stay inside this
     * app's process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * @param context    The context from where to create the intent.
     * @param fileName The file name internal to app.
     * @return An intent to start the load operation.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Podcast27463_PlaylistManager.class);
        intent.putExtra("example.podcasts.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 makes loadPlaylist skip the staleness check, so a file of any age loads.
        intent.putExtra("example.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * True only while an EXPAND request is running, as read back from the persisted status.
     */
    static boolean isExpanding(ContextWrapper context) {
        return Podcast27463_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Podcast27463_PlaylistManager.getStatus(context);
        // EXPANDING counts here and in isSaving, so during an expand both helpers return true.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Podcast27463_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Get the status of the playlist operations from the SharedPreferences.
     *
     * @return The playlist status or PlaylistStatus.UNKNOWN by default.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context
                .getSharedPreferences("example.podcasts.Podcast27463.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // The status is UNKNOWN when the key was never written; a stored string that is
                // not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
                status = PlaylistStatus.valueOf(value);
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Podcast27463_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Podcast27463_PlaylistManager");
    }

    public static String getPrefix() {
        // Action and broadcast names are this prefix plus a suffix, for example getPrefix() +
        // "action.LOAD"; extra keys use their own fixed strings, which do not start with this
        // prefix.
        return "example.podcasts.Podcast27463.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before onHandleIntent runs, because every outcome is broadcast through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel unfinished file work unless a save is in progress
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.state == PlaylistFileState.PENDING
                || playlistFile.state == PlaylistFileState.RUNNING)) {
            playlistFile.state = PlaylistFileState.CANCELLED;
        }
        // Unlike the file check above, the expander is cancelled even while the status is SAVING.
        if (playlistExpander != null
                && (playlistExpander.state == ExpanderState.PENDING
                || playlistExpander.state == ExpanderState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers requests one at a time on its worker thread, in the order they
        // were started.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("example.podcasts.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent.
                long maxAge = intent.getLongExtra(
                        "example.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty file name skips loading and reports ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);

                    // Cancellation is checked after the load returns, so a cancel that arrives
                    // mid-load overrides a playlist that was read successfully.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    // A null playlist means loadPlaylist left STALE, NOT_FOUND or ERROR_LOADING in
                    // status, or left LOADING in place when the file ended FAILED.
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is updated before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see this playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("example.podcasts.PlaylistManager.extra.FILENAME", fileName);
                            broadcastIntent.putExtra("example.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        return;
                    } else {
                        // Receivers tell stale, missing and failed files apart by the STATUS
                        // extra.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("example.podcasts.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("example.podcasts.PlaylistManager.extra.FILENAME", fileName);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ((getPrefix() + "action.EXPAND").equals(action)) {
                // Expansion builds a new playlist from the current one plus tracks read from four
                // string-array resources whose ids arrive in the intent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Podcast27463_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each of these four ids must name a string-array resource; getStringArray
                    // throws Resources.NotFoundException for the default of 0.
                    int filesResId = intent.getIntExtra("example.podcasts.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("example.podcasts.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("example.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("example.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("example.podcasts.PlaylistManager.extra.FILENAME");
                    // A null file name passes this test; savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(
                            "example.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist newPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before tracks are added, so a
                            // CANCEL that arrives during addTracks can reach it.
                            playlistExpander = new PlaylistExpander(
                                    playlist.id,
                                    playlist.name
                            );
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(trackTypesResId);
                                // Copies the rest of the current playlist's metadata, which the
                                // constructor does not take, onto the expander before build().
                                playlistExpander.description = playlist.description;
                                playlistExpander.cover = playlist.cover;
                                playlistExpander.author = playlist.author;
                                playlistExpander.category = playlist.category;
                                newPlaylist = playlistExpander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel during addTracks or build is reported as CANCELLED_EXPANDING even
                    // if a playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast and before currentPlaylist
                        // changes.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the loaded playlist, so a later SAVE with no new LOAD
                            // writes the expanded one.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("example.podcasts.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs inline on the same worker thread, so its SAVED or ERROR
                        // broadcast always follows the EXPANDED broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever getCurrentPlaylist holds; if nothing has been loaded or set,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Podcast27463_PlaylistManager.getCurrentPlaylist();
                String fileName = intent.getStringExtra("example.podcasts.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);
            } else if ((getPrefix() + "action.CANCEL").equals(action)) {
                //The action is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, before it is queued, so a cancel
        // reaches work the worker thread is already doing.
        if (intent != null && (getPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = PlaylistFileState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which checks the file and expander states again.
            stopSelf();
        }
        // The CANCEL intent is still queued afterwards, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String playlistFile, long maxAge) {
        Playlist playlist = null;
        this.playlistFile = new PlaylistFile();
        if (this.playlistFile != null) {
            try {
                // now is taken before the file is read, so time spent reading does not add to the
                // measured age.
                long lastModified, now = System.currentTimeMillis();
                this.playlistFile.load(this, playlistFile);
                if (!this.playlistFile.isCancelled() &&
                        this.playlistFile.state != PlaylistFileState.FAILED) {
                    lastModified = this.playlistFile.lastModified;
                    // Example: with maxAge 86,400,000 (one day), a file modified 90,000,000 ms ago
                    // sets STALE and returns null. A lastModified later than now also counts as
                    // stale, and a maxAge of 0 or less turns the check off.
                    if ((maxAge > 0)
                            && ((now - lastModified) < 0 || (now - lastModified) > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // A playlist is built only from a file that was neither cancelled nor FAILED
                    // and that passed the age check.
                    playlist = new Playlist(this.playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException notFoundError) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save a playlist, maybe a new one, or the current one under new name.
     * If the playlist is null or the file name is null or empty, the operation
     * fails with ERROR_SAVING.
     *
     * @param playlist The playlist to save
     * @param fileName The file name to save as.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null) {
            if (fileName != null && !"".equals(fileName)) {
                try {
                    setStatus(PlaylistStatus.SAVING);
                    // The new file object replaces playlistFile, so onDestroy sees this save's
                    // state but leaves it alone while status is SAVING.
                    playlistFile = new PlaylistFile(playlist);
                    if (playlistFile != null) {
                        playlistFile.save(this, fileName);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(fileName);
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Reached on a null playlist, a null or empty name, or an IOException from save; the file
        // name is included when it is not null.
        broadcastError(fileName, null);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("example.podcasts.PlaylistManager.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status must be set before this call, because receivers read the kind of failure from
        // this extra.
        intent.putExtra("example.podcasts.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("example.podcasts.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("example.podcasts.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus status) {
        // The field and the preferences are written together, so instance code and the static
        // getters agree.
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("example.podcasts.Podcast27463.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously on the worker thread, so getStatus called from
                // another component after this returns reads the new value.
                editor.commit();
            }
        }
    }

    /**
     * Lets callers install a playlist for a later EXPAND or SAVE without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

}
