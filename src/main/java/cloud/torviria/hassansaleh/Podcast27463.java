/*
 * Shows a podcast episode list and drives playback through a bound AudioService and downloads
 * through a bound AudioCacheService. The playlist either returns from the playlist manager
 * service, whose load, expand and save requests go out as intents and come back as local
 * broadcasts to PlaylistManagerReceiver, or is built in onCreate from string-array resources.
 * onStart binds both services and registers receivers; onStop releases them. When a service
 * connects or the cache file loads, CacheSyncTask reconciles the items' cache entries with the
 * disk and the player. Ringtone actions pass through permission prompts while the chosen row waits
 * in requestGroup and requestPosition.
 */
package cloud.torviria.hassansaleh;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Receives clicks on the transport buttons and repeat indicator through onClick. It receives row
 * taps and context-menu building from EpisodeAdapter through onEpisodeSelected and
 * buildContextMenu.
 */
public class Podcast27463 extends AndromoActivity
    implements View.OnClickListener,
                EpisodeAdapter.OnItemClickListener,
                EpisodeAdapter.OnItemMenuListener {

    /**
     * Keys for the activity's private preferences and the saved-instance bundle. saveListPosition
     * writes LIST_INDEX_KEY, PLAYER_STATE_KEY and CURRENT_TRACK_KEY, and restoreListScroll reads
     * LIST_INDEX_KEY back. STATUS_TEXT_KEY carries the status title across recreation.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String PLAYER_STATE_KEY = "playerState";

    /**
     * Intent extra names. TRACK_INDEX_KEY tells the episode screen which row to open, and onCreate
     * reads AUTO_PLAY_TRACK_KEY from the launching intent. PLAYLIST_LOAD_INTENT_KEY holds the
     * nested load pending intent inside the play intent.
     */
    private static final String TRACK_INDEX_KEY = "TRACK_INDEX";
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";
    private static final String PLAYLIST_LOAD_INTENT_KEY = "example.app.extra.PLAYLIST_LOAD_INTENT";
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Ids for the activity-managed dialogs. GETTING_TRACK_INFO is the progress dialog shown while
     * metadata is fetched, and TRACK_INFO replaces it once showTrackInfo has the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Gates the Download and Download-and-play entries in buildContextMenu; being static, one
     * value applies to every instance of this screen.
     */
    private static boolean downloadOptionsEnabled;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be
     * navigated to.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Context-menu group ids, each naming one row action. The ringtone, notification and alarm
     * values double as permission request codes, so onRequestPermissionsResult maps a grant back
     * to the same ringtone type; other request codes fall through to the base class. These values
     * must therefore stay distinct from request codes the base class uses.
     */
    private static final int ringtoneContextGroup        = 1;
    private static final int notificationContextGroup    = 2;
    private static final int alarmContextGroup           = 3;
    private static final int shareContextGroup           = 4;
    private static final int downloadContextGroup        = 12;
    private static final int downloadPlayContextGroup    = 11;
    private static final int cancelDownloadContextGroup  = 13;
    private static final int streamContextGroup          = 14;
    private static final int playContextGroup            = 15;
    private static final int pauseContextGroup           = 16;
    private static final int stopContextGroup            = 17;
    private static final int rewindContextGroup          = 18;
    private static final int removeCacheContextGroup     = 19;
    private static final int infoContextGroup            = 6;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * parked ringtone request.
     */
    private static final int WRITE_SETTINGS_INTENT_REQUEST = 50;

    /**
     * Last title shown in the track title view, saved in the bundle so onCreate can restore it.
     */
    private String statusText;
    /**
     * The list shown and played. onServiceConnected may swap it for the service's own instance
     * when both describe the same list, so index and state changes are then seen by both. Load and
     * expand broadcasts replace it.
     */
    private Playlist playlist;
    /**
     * Null until playlistConnection connects and again after onDestroy; callers check it before
     * use.
     */
    private AudioService audioService;
    /**
     * cacheStarted is set when onStart requests the cache binding, and cacheBound is set when that
     * binding connects. Either being true stops onStart from binding again and makes onStop
     * unbind.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private AudioCacheService cacheService;
    /**
     * These receivers exist only between onStart and onStop. A non-null field marks a registered
     * receiver, which keeps onStart from registering twice and onStop from unregistering one that
     * is absent.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Most recently started sync task. startCacheSync overwrites it, and onStop cancels only the
     * task held here.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheContract audioCache;

    /**
     * View references looked up lazily. onStop drops seekBar and trackTitleView so that the next
     * use finds them again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Dark vibrant toolbar colour, stored only when onToolbarSwatchReady gets a real colour rather
     * than -1.
     */
    private int toolbarSwatch;
    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo, and it is passed to
     * AppInfo.getAppName when share text is built.
     */
    int themeColor = -1;

    /**
     * Contents of the track info dialog. They are kept in fields so onSaveInstanceState can store
     * them and onPrepareDialog can redraw the dialog after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. It is saved in the bundle only while non-null, and
     * onCreate uses its presence to force a fresh playlist load.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch; the progress dialog's cancel listener and onDestroy cancel it.
     */
    MetadataTask metadataTask;
    /**
     * Uri whose stream metadata counts as bad; isNewHtml compares against it. volatile makes a
     * write from another thread visible to that check.
     */
    volatile String lastBadHtml;

    /**
     * -1 in both means no ringtone request is pending. Each path that finishes or abandons a
     * request resets both fields.
     */
    private int requestGroup = -1;
    private int requestPosition = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayMode streamType = PlayMode.STREAM;

    /**
     * One reused toast, so quick repeat-mode taps replace the message instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * serviceStarting covers the gap between bindService and onServiceConnected, so onStart and
     * playTrack do not bind twice. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Capability flags for the ringtone, notification, alarm and share actions.
     * onContextItemSelected ignores those actions unless the matching flag is true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    private boolean showShareAction = false;
    /**
     * Visibility that the blinker applies on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread. Runnables posted to it therefore touch dialogs
     * and views on that thread, even when a metadata task reports from elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track to start once both the playlist and the service are available; -1 means none.
     * Whichever of onServiceConnected and refreshList first has both of them consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the playlist is managed by the playlist manager service rather than built from
     * resources. It decides whether onRestart reloads the list and whether onStop saves it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view shows progress. It is null before the menu is built and
     * when the refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation is requested before refreshItem exists; onCreateOptionsMenu
     * starts the animation once it finds the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is on screen; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * Wraps the play intent as a service PendingIntent. PendingIntents whose intents differ only
     * in extras are matched to an existing one, and flag 0 keeps that one's extras. Callers
     * therefore pass a fresh request code from RequestCodes.next() so each track keeps its own
     * index and title.
     */
    static PendingIntent buildPlayPendingIntent(
            Context context,
            Playlist playlist,
            final int trackIndex,
            final String title,
            final int requestCode) {

        return PendingIntent.getService(
                context,
                requestCode,
                buildPlayIntent(context, playlist, trackIndex, title),
                0);
    }

    /**
     * Builds the AudioService play intent for one track. The playlist id and title are added only
     * when present, so an empty title is left out. A pending intent that starts the playlist
     * manager's load of the playlist file is nested under PLAYLIST_LOAD_INTENT_KEY.
     */
    private static Intent buildPlayIntent(
            Context context,
            Playlist playlist,
            final int trackIndex,
            final String title) {

        Intent playIntent = new Intent("example.app.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("example.app.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("example.app.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("example.app.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("example.app.extra.PLAYLIST_MANAGER_PREFIX", Podcast27463_PlaylistManager.getPrefix());
        if (title != null && title.isEmpty() == false) {
            playIntent.putExtra("example.app.extra.TITLE", title);
        }
        Intent loadIntent = Podcast27463_PlaylistManager.createLoadIntent(context, "Podcast27463_playlist.json");
        // A fresh request code keeps this load PendingIntent from matching one created earlier.
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        playIntent.putExtra(PLAYLIST_LOAD_INTENT_KEY, pendingIntent);
        return playIntent;
    }

    /**
     * When the service's playlist is the same list as ours, the connection adopts the service's
     * instance, so the rows show the service's current index and state. When the service has no
     * playlist or an empty one, ours is pushed to it instead. A non-empty different list in the
     * service is left playing. A cache sync and any pending auto-play follow.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist remotePlaylist = audioService.getPlaylist();
                if (remotePlaylist != null && remotePlaylist.size() != 0) {
                    if (playlist.isSameAs(remotePlaylist)) {
                        playlist = remotePlaylist;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(remotePlaylist);
                        }
                    }
                }
                else {
                    // Reached when the service has no playlist or an empty one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }

                // Runs after the playlist choice, so the sync compares cache entries against the
                // list the service now holds.
                startCacheSync();

                // An explicit track from the launching intent wins over the generic pending flag,
                // which starts from the first row. Both markers are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so that onPrepareOptionsMenu re-evaluates the
            // go-to-current-track item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connect, hands the cache service to the adapter and starts a cache sync. On disconnect,
     * removes the service from the adapter so rows stop querying it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            // selectFile and mergeAndDelete run in this order on every connect; onStart repeats
            // the same pair when the service is already bound.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast27463_cache.dat");

            // Caching is switched on in the audio service only when that service plays this very
            // list.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                // A playlist synced with the AudioService is running. Sync the service with
                // the AudioCacheService.
                audioService.setCacheEnabled(true);
            }

            // The adapter needs the cache service to show each row's download state.
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCache = null;
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    /**
     * Each tick shows or hides the current-time text and flips blinkVisible, which makes the time
     * blink. Nothing happens before currentTimeView has been found.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Handle updates
     */
    private Runnable progressUpdater = new Runnable() {
        // Moves the seek bar and time text to the service's position. It then reposts itself one
        // second later, but only while the service is playing, so the loop ends by itself on pause
        // or stop. A position of -1 shows 0:00, and ProgressBar clamps the negative progress to
        // its minimum.
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.formatTime(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    /**
     * Parks the request, then checks the storage permission. Without it, the method asks for the
     * permission and returns, using the group id as request code and showing a rationale dialog
     * first when the platform says one is due; onRequestPermissionsResult finishes the job. With
     * the permission, the group picks the ringtone type and the parked request is cleared.
     */
    private void setRingtoneAfterPermission(int group, int position) {
        requestGroup = group;
        requestPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The field is read here because the click arrives later;
                                        // it still holds the group stored at the start of the
                                        // method.
                                        ActivityCompat.requestPermissions(Podcast27463.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                requestGroup);
                                        break;

                                    // Any button other than OK drops the parked request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        requestGroup = -1;
                                        requestPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Leaving the dialog with back or an outside tap drops the parked
                                // request too.
                                requestGroup = -1;
                                requestPosition = -1;
                            }
                        });
            }
            else {
                // No rationale is needed, so the system prompt is shown at once with the group as
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
            }
            return;
        }

        switch (group) {
            case (ringtoneContextGroup):
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case (notificationContextGroup):
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case (alarmContextGroup):
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;

            // Groups other than the three ringtone types do nothing.
            default:
                break;
        }
        requestGroup = -1;
        requestPosition = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, sending the maximum
     * acceptable age in milliseconds. onCreate passes 0 when track info was showing or being
     * fetched, and 86,400,000 (one day) otherwise; onRestart passes one day. The outcome arrives
     * as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistLoadService = new Intent("example.podcasts.Podcast27463.PlaylistManager.action.LOAD", null, this, Podcast27463_PlaylistManager.class);
        playlistLoadService.putExtra("example.podcasts.PlaylistManager.extra.FILENAME", "Podcast27463_playlist.json");
        playlistLoadService.putExtra("example.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistLoadService);
    }

    /**
     * Called with a metadata result. It clears the fetch state and posts the dialog work to the
     * main thread, where the progress dialog is removed, the fields are filled and the info dialog
     * is shown. With stream data the title gains the stream title after a blank line: "Episode 1"
     * with stream title "Live" becomes "Episode 1", an empty line, then "Live". The statistics
     * block lists status, listeners, peak, maximum and bitrate on separate lines.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        pendingTrackItem = null;
        metadataTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The empty StreamInfo is compared by reference. Either case means no stream
                    // data, so the statistics section stays empty and is hidden.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String sep = System.getProperty("line.separator");
                        // An empty stream title leaves the plain item title.
                        trackInfoTitle = streamInfo.getStreamTitle().length() > 0
                                ? (item.title + sep + sep + streamInfo.getStreamTitle())
                                : item.title;
                        // A non-zero status selects the online text, and zero selects the offline
                        // text.
                        trackInfoShoutcast =
                                getString(streamInfo.status != 0
                                            ? R.string.metadata_status_online
                                            : R.string.metadata_status_offline)
                            + sep
                            + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                            + sep
                            + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                            + sep
                            + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                            + sep
                            + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    // Artist, album and year are set empty, so onPrepareDialog hides those
                    // sections. The scroll offset starts at the top for a new item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist and stores its enum name under
     * REPEAT_MODE in a named preference file. It shows the message only when one is given; the
     * options menu passes null, so only the repeat indicator button produces a toast. commit
     * writes synchronously on the calling thread.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sharedPref = getSharedPreferences("com.example.app.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * One listener serves both buttons, so callers switch on the button id. Dismissing the dialog
     * with back goes to the separate cancel listener.
     */
    private void showPermissionRationale(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Builds share text: the title, then album, artist and formatted date in parentheses, then the
     * uri, all wrapped in the listening_to string. For title "Ep 5", no album, artist "A" and a
     * publication date, the inner text is "Ep 5 (A, date) uri". With no title the uri alone is
     * used; with neither, the inner text stays empty.
     */
    private String describeTrack(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String modDate = item.pubDate;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasDate = modDate != null && modDate.length() > 0;
                if (hasAlbum || hasArtist || hasDate) {
                    title += " (";
                    Date date;
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasDate) {
                            // Every non-empty pubDate must parse, since getTime is called on the
                            // result without a null check.
                            date = DateParser.parse(modDate);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasDate) {
                            date = DateParser.parse(modDate);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasDate) {
                        date = DateParser.parse(modDate);
                        // Without album or artist, the date follows the opening parenthesis
                        // directly, with no leading comma.
                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                // The title is non-empty on this path, so a space always separates it from the
                // uri.
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
                desc = title;
            }
            else {
                if (item.uri != null && item.uri.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * True for a non-null uri other than the last one recorded as bad. onPrepareDialog uses it to
     * skip a stream fetch for that uri and show empty stream info at once.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used when the app may not change system settings. It parks the request, explains why, and on
     * OK opens the system write-settings screen for the package. If the right was granted there,
     * onActivityResult resumes through setRingtoneAfterPermission. Any other answer drops the
     * request.
     */
    private void setRingtoneAfterPermissionDenied(int group, int position) {
        requestGroup = group;
        requestPosition = position;

        final String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.example.app"));
                                startActivityForResult(intent, WRITE_SETTINGS_INTENT_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                requestGroup = -1;
                                requestPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        requestGroup = -1;
                        requestPosition = -1;
                    }
                });
    }

    /**
     * Names of the screens that can act as this screen's parent, read from a string-array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service. If the service's playlist
     * differs field by field from ours, the new list is accepted only when it is the same list as
     * the service's; otherwise the method returns and the service is untouched. The service's
     * current track is then located in the new list, first by item equality and then by uri, and
     * the service's state is copied in. Example: the service plays row 3 and the new list gains
     * one row at the top, so equality finds the item at 4 and index 4 becomes current.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                // Compare the current playlist with the one loaded in the service.
                Playlist current = playlist;
                // Starts true and stays true when both references are the same object.
                boolean samePlaylist = true;
                if (current != serviceList) {
                    // False only when our playlist is null, which counts as a difference.
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(serviceList.activityClassName, current.activityClassName)
                                || !ObjectUtils.equal(serviceList.id, current.id)
                                || !ObjectUtils.equal(serviceList.type, current.type)
                                || !ObjectUtils.equal(serviceList.folder, current.folder)
                                || !ObjectUtils.equal(serviceList.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(serviceList.timestamp, current.timestamp)
                                || !ObjectUtils.equal(serviceList.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(serviceList.source, current.source)
                                || !ObjectUtils.equal(serviceList.items, current.items)
                                || !ObjectUtils.equal(serviceList.name, current.name)) {
                            samePlaylist = false;
                        }
                    }
                    else {
                        samePlaylist = false;
                    }
                }
                if (!samePlaylist) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist.
                    int index = serviceList.getCurrentIndex();
                    // The service's own index is trusted only while it points at the item the
                    // service reports as current; otherwise the search starts over.
                    if (index == -1 || !AudioItem.areEqual(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = -1;
                            if (newPlaylist.items != null) {
                                for (int i = 0, n = newPlaylist.items.size(); i < n; i++) {
                                    if (item.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                // Falls back to matching by uri when no item is equal.
                                index = newPlaylist.indexOf(item.uri);
                            }
                        }
                        else {
                            // A service with no current item leaves no index to carry over.
                            index = -1;
                        }
                    }
                    // A failed search (-1) keeps whatever index the new list already had.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied so that the rows show the same playing or paused state as the service.
                newPlaylist.state = audioService.getState();
            }
            // Reached whenever the service exists and the new list passed the checks, including
            // when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Plays one row. The index is set on the playlist, and the item is looked up through the
     * adapter, so the list must be shown first. The service then receives the playlist with
     * caching on. A saved position from the cache is sent as SEEK_TO, so a track saved at 90000
     * resumes there; a negative value means no saved position. If the service is not yet bound,
     * the play intent is also used to bind it.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? (AudioItem) adapter.getItem(index)
                : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("example.app.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                int position = cacheService.getCacheIndex(item.uri);
                if (position >= 0) {
                    intent.putExtra("example.app.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            // Dropped so that the next setTrackTitle looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playlistConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The text is kept in statusText first, so it survives recreation even when the view is
     * missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Supplies the shuffle mode for every playlist built or received here, and for the shuffle
     * indicator check; the local variable starts as SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentPlaybackMode(){
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Looks the time view up on first use and does nothing if the layout lacks it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Saves the first fully visible row, the playlist state and the current index to the
     * activity's private preferences; restoreListScroll reads the row back. NO_POSITION, returned
     * when no row is fully visible (an empty list, for example), is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, position);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.state.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds this same list. Transport buttons and the audio receiver
     * use it to decide whether the service or the local list should react.
     */
    private boolean isPlaylistActive() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Checks, in order: external storage mounted, playlist present, index valid, item not a live
     * stream, and a phone radio for the ringtone type. Each failure shows a toast and stops. On
     * success SetRingtoneService receives the item, the playlist folder and the type, and it
     * reports back through broadcasts to SetRingtoneReceiver.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index)
                        ? playlist.getItem(index)
                        : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("example.app.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("example.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("example.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException, so callers pass only those constants.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * Evaluates to "podcast_event".
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() +  "_event";
    }

    /**
     * Settings.System.canWrite exists only from API 23. Earlier versions grant WRITE_SETTINGS at
     * install time, so true is returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Starts a new sync on each call. Both service connections and the cache LOADED broadcast call
     * this method, so several tasks can overlap, and the field keeps only the last one.
     */
    private void startCacheSync() {
        cacheTask = new CacheSyncTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    /**
     * Opens the episode screen for a row; a negative position such as RecyclerView.NO_POSITION is
     * ignored. The playlist is handed over through the playlist manager's static current playlist
     * rather than through the intent. CLEAR_TOP reuses an episode screen already in the task, and
     * the start goes through ActivityCleaner.startWithAd.
     */
    @Override
    public void onEpisodeSelected(final int position) {
        if (position < 0)
            return;

        Intent intent = new Intent(this, Podcast27463_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(TRACK_INDEX_KEY, position);

        Podcast27463_PlaylistManager.setCurrentPlaylist(playlist);
        ActivityCleaner.startWithAd(this, new ActivityStarter(this, intent));
    }

    /**
     * True only for read-write mounted storage; CacheSyncTask separately accepts read-only media
     * for its file checks.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Publishes a placeholder playlist built from this list's settings as the manager's current
     * playlist. It then asks the manager to rebuild the list from the four track resource arrays
     * and save it to the playlist file. The spinner starts now and stops when PLAYLIST_EXPANDED or
     * ERROR_EXPANDING reaches PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent playlistExpandService = new Intent("example.podcasts.Podcast27463.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast27463_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast27463/podcast_playlist_0";
        expander.type = Playlist.Type.MANUAL;
        expander.shuffleMode = currentPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "com.example.app.Podcast27463_Episode";
        Podcast27463_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistExpandService.putExtra("example.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast27463_track_files);
        playlistExpandService.putExtra("example.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast27463_track_titles);
        playlistExpandService.putExtra("example.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast27463_track_descriptions);
        playlistExpandService.putExtra("example.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast27463_track_types);
        playlistExpandService.putExtra("example.podcasts.PlaylistManager.extra.FILENAME", "Podcast27463_playlist.json");
        playlistExpandService.putExtra("example.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistExpandService);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use; later calls update its playlist and cache. It then
     * restores the saved scroll row. Pending auto-play runs only when it would not interrupt this
     * list, meaning the service is stopped or is paused on a different list. Both auto-play
     * markers are cleared whether or not playback started.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeAdapter(
                    Podcast27463.this,
                    Podcast27463.this,
                    Podcast27463.this,
                    playlist,
                    cacheService));
        }
        else {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A missing TelephonyManager counts as a phone. PHONE_TYPE_NONE, reported by devices without a
     * voice radio, does not.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Restore the last saved list scroll position.
     */
    private void restoreListScroll() {
        // Row 0 is used when nothing was saved.
        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        if (sharedPref != null) {
            int index = sharedPref.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Fills a row's context menu. With the cache service bound, a locally available item gets
     * play, pause, stop, rewind and delete entries according to playback state; an item counts as
     * local when it is not remote, is a local file, or is downloaded. A remote item gets download,
     * cancel and stream entries according to its cache status, plus the same pause, stop and
     * rewind rules. Share is added last when allowed. An invalid position leaves the menu empty.
     */
    @Override
    public void buildContextMenu(ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {

                // True only when the service holds this list and the row is its current index.
                boolean isCurrent = audioService != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);

                if (item == null
                        || !item.isRemote()
                        || item.isLocalFile()
                        || cacheService.isDownloaded(item.uri)) {

                    // The state copied from the service onto the playlist decides these entries,
                    // not the service itself.
                    AudioService.State state = playlist.state;
                    // Play is offered unless this row is the one playing.
                    if (!isCurrent || state != AudioService.State.Playing) {
                        menu.add(playContextGroup, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrent) {
                        if (state == AudioService.State.Playing
                                || state == AudioService.State.Preparing) {
                            menu.add(pauseContextGroup, position, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop shows for every state except Stopped, including Paused and
                        // Preparing.
                        if (state != AudioService.State.Stopped) {
                            menu.add(stopContextGroup, position, 0, R.string.audio_context_menu_stop);
                        }
                        // Rewind for the current row needs the player to be past the start; other
                        // rows check the position saved in the cache.
                        if (audioService != null
                                && audioService.getCurrentPosition() > 0) {
                            menu.add(rewindContextGroup, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        int playbackPosition = cacheService.getCacheIndex(item.uri);
                        if (playbackPosition > 0) {
                            menu.add(rewindContextGroup, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    if (item != null && cacheService.isDownloaded(item.uri)) {
                        menu.add(removeCacheContextGroup, position, 0, R.string.audio_context_menu_delete);
                    }
                }
                else {
                    if (downloadOptionsEnabled && item != null) {
                        String normalizedUri = item.uri;
                        boolean showDownloadOptions = true;

                        if (cacheService != null) {
                            CacheItem.Status status = cacheService.getItemState(normalizedUri);
                            // Rows already queued, downloading, downloaded or playing get no
                            // download entry.
                            if (status == CacheItem.Status.QUEUED
                                    || status == CacheItem.Status.DOWNLOADING
                                    || status == CacheItem.Status.DOWNLOADED
                                    || status == CacheItem.Status.PLAYING) {
                                showDownloadOptions = false;
                            }
                        }
                        if (showDownloadOptions) {
                            // While a row streams, Download-and-play is left out but plain
                            // Download remains.
                            if (cacheService.getItemState(item.uri) != CacheItem.Status.STREAMING) {
                                menu.add(downloadPlayContextGroup, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(downloadContextGroup, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean isCanceling = false;
                    if (item != null) {
                        String normalizedUri = item.uri;
                        isCanceling = cacheService != null
                                ? cacheService.getItemState(normalizedUri) == CacheItem.Status.DOWNLOADING
                                : false;
                    }
                    if (isCanceling) {
                        menu.add(cancelDownloadContextGroup, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Stream is hidden when the row is already streaming, downloading, downloaded
                    // or playing.
                    boolean showStreamOption = true;
                    if (item != null) {
                        String normalizedUri = item.uri;

                        if (cacheService != null) {
                            CacheItem.Status status = cacheService.getItemState(normalizedUri);
                            if (status == CacheItem.Status.STREAMING
                                    || status == CacheItem.Status.DOWNLOADING
                                    || status == CacheItem.Status.DOWNLOADED
                                    || status == CacheItem.Status.PLAYING) {
                                showStreamOption = false;
                            }
                        }
                    }
                    if (showStreamOption) {
                        menu.add(streamContextGroup, position, 0, R.string.audio_context_menu_stream);
                    }
                    // Pause and stop here read the service's flags, not the playlist state used in
                    // the local-item branch.
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(pauseContextGroup, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(stopContextGroup, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null
                                && audioService.getCurrentPosition() > 0) {
                            menu.add(rewindContextGroup, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        int playbackPosition = cacheService.getCacheIndex(item.uri);
                        if (playbackPosition > 0) {
                            menu.add(rewindContextGroup, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
            }
            if (canShare) {
                menu.add(shareContextGroup, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 or an unknown group goes to the base class. Every known group returns true,
     * even when its action was skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        Intent intent;
        switch (item.getGroupId()) {
            case (ringtoneContextGroup):
                // Each ringtone-type action takes the settings-permission path first when the app
                // cannot write system settings. Otherwise it goes straight to the storage
                // permission check.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(ringtoneContextGroup, itemId);
                    }
                    else {
                        setRingtoneAfterPermissionDenied(ringtoneContextGroup, itemId);
                    }
                }
                break;
            case (notificationContextGroup):
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(notificationContextGroup, itemId);
                    }
                    else {
                        setRingtoneAfterPermissionDenied(notificationContextGroup, itemId);
                    }
                }
                break;
            case (alarmContextGroup):
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(alarmContextGroup, itemId);
                    }
                    else {
                        setRingtoneAfterPermissionDenied(alarmContextGroup, itemId);
                    }
                }
                break;
            case (shareContextGroup):
                if (canShare) {
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String desc = describeTrack(audioItem);
                            // Falls back to the app name when the description is empty.
                            String shareText = desc.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor))
                                    : desc;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case (infoContextGroup):
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Only parks the item and shows the progress dialog; onPrepareDialog
                        // starts the actual fetch.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case (downloadPlayContextGroup):
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    // Download-and-play applies only to remote items that are not live streams.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // The fresh request code keeps this PendingIntent distinct from others for
                        // the same track, so each keeps its own extras. It is passed as the
                        // autoplay intent for the download.
                        final int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = buildPlayPendingIntent(
                                this, playlist, itemId, audioItem.title, requestCode);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                // Without a bound cache service, the same request goes through an
                                // explicit intent, and startService also starts the service.
                                intent = new Intent("example.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("example.app.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("example.app.extra.AUTOPLAY", true);
                                intent.putExtra("example.app.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case (downloadContextGroup):
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false);
                        }
                        else {
                            intent = new Intent("example.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("example.app.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("example.app.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case (cancelDownloadContextGroup):
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case (removeCacheContextGroup):
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            intent = new Intent("example.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("example.app.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Stream and Play both call playTrack, which passes any saved position from the cache.
            case (streamContextGroup):
            case (playContextGroup):
                playTrack(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case (pauseContextGroup):
                if (audioService != null && playlist != null) {
                    // Pause acts only when the row is the service's current track; otherwise the
                    // selection is ignored.
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    if (isCurrent) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case (stopContextGroup):
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    if (isCurrent) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewind resets the saved position in the cache to 0, so the next playTrack sends
            // SEEK_TO 0. For the current row it also seeks the player to the start. The list is
            // then redrawn so the rewind state updates.
            case (rewindContextGroup):
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    boolean refresh = false;
                    if (isCurrent) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String fileName = playlist.getUri(itemId);
                            cacheService.setItemIndex(fileName, 0);
                        }
                        refresh = true;
                    }
                    else if (cacheService != null) {
                        String fileName = playlist.getUri(itemId);
                        cacheService.setItemIndex(fileName, 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Runs when the user returns from the system write-settings screen. If the right was granted
     * and a request is parked, the ringtone flow resumes at the storage permission step; if not,
     * the request is dropped. The base class always sees the result too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_INTENT_REQUEST) {
            if (canWriteSettings()) {
                if (requestGroup != -1 && requestPosition != -1) {
                    setRingtoneAfterPermission(requestGroup, requestPosition);
                }
            }
            else {
                requestGroup = -1;
                requestPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up the list, restores dialog and refresh state from the bundle, then obtains the
     * playlist. When the manager is not already loading, an expandable playlist is loaded through
     * the manager, and a non-expandable one is built here from the four track arrays and shown.
     * When a load is under way, only the flags and the spinner are restored; the playlist arrives
     * later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast27463_activity_title);

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }
        boolean gettingTrackInfo = false;
        // The bundle keys here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a metadata fetch was interrupted.
            gettingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }
        // Cleared here; an explicit track from the intent is handled through autoPlayTrack.
        autoPlayPending = false;
        if (Podcast27463_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Age is 0 when track info was showing or being fetched, and one day otherwise.
                loadPlaylist(
                        showingTrackInfo || gettingTrackInfo
                                ? 0L
                                : DateUtils.DAY_IN_MILLIS);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast27463/podcast_playlist_0";
                expander.state = Playlist.PlaylistExpander.ExpanderState.PENDING;
                Resources resources = getResources();
                String[] trackFiles = resources.getStringArray(R.array.Podcast27463_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Podcast27463_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Podcast27463_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Podcast27463_track_types);
                expander.items = null;
                expander.state = Playlist.PlaylistExpander.ExpanderState.PENDING;
                // The block label lets a cancelled expander leave before the timestamp and DONE
                // state are set.
                expand: {
                    // All four arrays must have equal lengths. Otherwise items stays null and the
                    // playlist is built with no items, although it is still stamped and marked
                    // done. For example, three files, titles and descriptions with two types give
                    // an empty list.
                    if (trackFiles != null && trackTitles != null && trackDescriptions != null && trackTypes != null
                            && trackFiles.length == trackTitles.length
                            && trackFiles.length == trackDescriptions.length
                            && trackFiles.length == trackTypes.length) {
                        expander.items = new ArrayList<AudioItem>(trackFiles.length);
                        for (int i = 0, n = trackFiles.length; i < n; i++) {
                            if (expander.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED) {
                                break expand;
                            }
                            String trackFile = trackFiles[i];
                            // valueOf throws IllegalArgumentException unless the resource string
                            // is exactly the name of an AudioItem.Type constant.
                            AudioItem.Type trackType = AudioItem.Type.valueOf(trackTypes[i]);
                            AudioItem.Builder builder = new AudioItem.Builder();
                            builder.uri = trackFile;
                            builder.title = trackTitles[i];
                            builder.description = trackDescriptions[i];
                            builder.type = trackType;
                            AudioItem item = builder.build();
                            expander.items.add(item);
                        }
                    }
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.ExpanderState.DONE;
                }
                expander.type = Playlist.Type.MANUAL;
                expander.shuffleMode = currentPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.activityClassName = "com.example.app.Podcast27463_Episode";
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // On a fresh start the expandable flag is recomputed; after recreation the restored
            // value is kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            // Resumes the spinner when the running job is an expansion.
            if (Podcast27463_PlaylistManager.isExpanding(this) == true) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        ActivityCleaner.loadAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The activity calls this once per id and keeps the dialog until removeDialog. That is why the
     * progress dialog is removed after each fetch, so the next request builds it anew. The track
     * info dialog inflates its own layout and keeps it in trackInfoView for onPrepareDialog and
     * onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag keeps a later recreation from showing the dialog
                            // again.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and forgets the item; with no
                // task running, the listener does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Refreshes a dialog before each showing. For track info it fills five sections from the
     * fields, hiding a section's heading, divider and text when its value is null or empty. For
     * the progress dialog it starts the metadata fetch that fits the pending item, or schedules
     * the dialog's removal when there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case (DIALOG_TRACK_INFO):
                // Skips filling when the dialog is not meant to be shown or its view is not yet
                // inflated.
                if (showingTrackInfo == false || trackInfoView == null)
                    return;

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the placeholder string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the text
                        // has been laid out; scrolling earlier would be clamped to the old content
                        // height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case (DIALOG_GETTING_TRACK_INFO):
                // Picks the fetch by item kind: live streams use StreamMetadataTask, assets use
                // AssetMetadataTask with a file descriptor, and everything else uses
                // UrlMetadataTask. Each path returns after starting its task, and each task's
                // result reaches showTrackInfo.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream uri already recorded as bad skips the fetch and shows the
                        // dialog with empty stream data.
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            MetadataTask.TaskListener streamListener = new MetadataTask.TaskListener() {
                                @Override
                                public void taskFinished(MetadataTask task, Object result) {
                                    // Any result that is not a StreamInfo, including null, becomes
                                    // empty stream data.
                                    showTrackInfo(item, result instanceof StreamInfo
                                            ? (StreamInfo) result
                                            : StreamInfo.empty());
                                }
                            };
                            StreamMetadataTask task = new StreamMetadataTask(streamListener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }
                    pendingTrackItem = item;
                    MetadataTask.TaskListener localTaskListener = new MetadataTask.TaskListener() {
                        @Override
                        public void taskFinished(MetadataTask task, Object result) {
                            showTrackInfo(item, result instanceof StreamInfo
                                    ? (StreamInfo) result
                                    : StreamInfo.empty());
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(localTaskListener);
                        metadataTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            // Asset paths are folder-relative. Folder "audio" and uri "ep1.mp3"
                            // give "audio/ep1.mp3", while a null or empty folder leaves "ep1.mp3".
                            // This reads playlist.folder, so a playlist must be present.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException e) {
                            // A missing asset still ends in the info dialog, with empty stream
                            // data, posted to the handler.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    UrlMetadataTask task = new UrlMetadataTask(localTaskListener);
                    metadataTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                // Without a pending item, the progress dialog is removed in a posted runnable that
                // runs after this preparation has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Cancels any running fetch and drops the item and service references; onStop has already
     * released the service binding itself.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Reloads the ad into the content ad layout when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        ActivityCleaner.loadAd(this, adLayout);
    }

    /*
     * Stop the refresh animation.
     */
    private void stopRefreshAnimation() {
        // Also clears the deferred flag, so a later onCreateOptionsMenu does not restart the
        // spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Start the refresh animation, or defer it until the refresh item exists.
     */
    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows its progress view. If the menu is not
        // built yet, the request waits for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The playlist is passed through the manager's static current playlist, so it is set before
     * the save request is sent. The manager writes it to the playlist file and replies with
     * PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent playlistSaveService = new Intent("example.podcasts.Podcast27463.PlaylistManager.action.SAVE", null, this, Podcast27463_PlaylistManager.class);
        playlistSaveService.putExtra("example.podcasts.PlaylistManager.extra.FILENAME", "Podcast27463_playlist.json");
        Podcast27463_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistSaveService);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause lets restoreListScroll return to the same row after recreation or
        // a later refresh.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast27463_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Transport buttons. Play pushes the playlist and starts at its current index, while pause and
     * stop need only a connected service. Previous and next go to the service when it holds this
     * list; otherwise they only move the local current index and redraw. With no playlist they
     * show an error toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case (R.id.play):
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Without a playlist the play request starts at track 0.
                        int initialTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("example.app.extra.TRACK_INDEX", initialTrack);
                        intent.putExtra("example.app.extra.PLAYER_TYPE", 2);
                        startService(intent);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case (R.id.pause):
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case (R.id.stop):
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case (R.id.prev):
                    if (isPlaylistActive()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case (R.id.next):
                    if (isPlaylistActive()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case (R.id.indicator_shuffle):
                    if (currentPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        getString(R.string.audio_shuffle_is_on);
                    }
                    else {
                        getString(R.string.audio_shuffle_is_off);
                    }
                    break;
                case (R.id.indicator_repeat):
                    // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                    // naming the new mode. With no playlist the mode counts as OFF, so the first
                    // tap selects ONE_TRACK.
                    Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Inflates the list menu. The share item is kept only when showShareAction is set, and the
     * refresh item only when needRefreshAction is set. refreshItem is assigned before a deferred
     * spinner starts, because startRefreshAnimation would otherwise defer again. The base class
     * gets the inflater and the menu through its three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Items not marked handled go to the base class; these include both shuffle entries and any
     * unknown id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                break;
            case R.id.shuffle_mode_off:
                break;
            case R.id.repeat_mode_off:
                // Repeat modes set from the menu show no toast because the message is null.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, skipping the no-track
                // placeholder, plus the current uri. Next comes the playlist's current item
                // through describeTrack, and last the app name.
                String info = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, trackName);
                    }
                    AudioItem trackInfo = audioService.getCurrentItem();
                    if (trackInfo != null) {
                        if (info.length() > 0) {
                            info += " ";
                        }
                        info += trackInfo.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    info = describeTrack(playlist.getCurrentItem());
                }
                if (info.length() == 0) {
                    info = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                // Opens the episode screen only when the service holds this list and a current row
                // exists, the same rule onPrepareOptionsMenu uses to show the item. Otherwise a
                // toast says there is no current track.
                if (playlist != null && audioService != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (isPlaying && currentTrack != -1) {
                        intent = new Intent(this, Podcast27463_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra(TRACK_INDEX_KEY, currentTrack);
                        Podcast27463_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll row is saved first, so refreshList can return to it when the expanded
                // playlist arrives.
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            // Show the item only when this playlist's current track is loaded in the service.
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (isPlaying && currentTrack != -1) {
                    enabled = true;
                }
            }
            item.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the ringtone group ids set in setRingtoneAfterPermission. On a grant, the
     * parked position is used with the matching type. An empty result array, as when the prompt is
     * interrupted, counts as a refusal. The parked request is cleared for every code, including
     * those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ringtoneContextGroup:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(requestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case notificationContextGroup:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(requestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case alarmContextGroup:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(requestPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        requestGroup = -1;
        requestPosition = -1;
    }

    /**
     * Only a manager-backed playlist is refreshed on return. An expanded status re-expands from
     * resources, a saved one reloads with a one-day age, and other statuses leave the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityCleaner.reset();
            PlaylistStatus status = Podcast27463_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog and refresh state under the keys onCreate reads. The item being fetched is
     * stored only while a fetch runs. The dialog's scroll offset is read from the live view only
     * while the track info dialog is showing; otherwise the last stored offset is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the AudioService, starts and binds the AudioCacheService, and registers the four local
     * receivers. The audio service is only bound here, while playTrack and the play button start
     * it with intents. The cache service is also started, so it keeps running after the activity
     * unbinds until it is stopped.
     */
    @Override
    public void onStart() {
        super.onStart();
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        streamType = PodcastPreferences.getPlayMode(this);
        // serviceStarting blocks a second bind while the first connection is pending.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("example.app.audio.action.START", null, this, AudioService.class);
            intent.putExtra("example.app.extra.PLAYER_TYPE", 2);
            bindService(intent, playlistConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent("example.app.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT raises the cache service's priority to that of this foreground
            // activity.
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null) {
            // The service is already bound, so the cache file pair is applied again without
            // waiting for a new connection.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast27463_cache.dat");
        }
        // Registered through LocalBroadcastManager, so only broadcasts from this process reach
        // these receivers.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("example.app.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("example.app.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("example.app.AudioCache.broadcast.DELETED");
            filter.addAction("example.app.AudioCache.broadcast.LOADED");
            filter.addAction("example.app.AudioCache.broadcast.CANCELLED");
            filter.addAction("example.app.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("example.app.broadcast.STATE_CHANGED");
            filter.addAction("example.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("example.app.broadcast.POSITION_CHANGED");
            filter.addAction("example.app.broadcast.TRACK_CHANGED");
            filter.addAction("example.app.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("example.app.SetRingtoneService.RINGTONE_SET");
            filter.addAction("example.app.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("example.podcasts.Podcast27463.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("example.podcasts.Podcast27463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("example.podcasts.Podcast27463.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("example.podcasts.Podcast27463.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("example.podcasts.Podcast27463.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Releases what onStart acquired. An expandable playlist is saved unless the manager is
     * already saving, and the latest sync task is cancelled. The audio binding is released whether
     * it connected or was still pending. The adapter drops its cache reference before the cache
     * service is asked to stop if idle and then unbound. Receivers are unregistered, view
     * references dropped and the spinner stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (Podcast27463_PlaylistManager.isSaving(this) == false) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }
        // Receives the service reference before the field is cleared below.
        AudioCacheService.stopIfIdle(this, cacheService);
        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int darkVibrantColor, int vibrantColor) {
        // -1 means no colour was found, and the earlier swatch is kept.
        if (darkVibrantColor != -1) {
            toolbarSwatch = darkVibrantColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout must provide the ids looked up elsewhere: recycler, seekbar, time_current,
        // track_title and contentAdLayout.
        setContentView(R.layout.audio_main);
    }

    /**
     * True only when the given cache service is there, the path is non-empty and the mapped file
     * exists on disk.
     */
    private boolean isCachedFile(AudioCacheService cacheService, String url) {
        return cacheService != null
                && url != null
                && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("example.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("example.app.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's current
     * playlist with repeat off and the current shuffle mode, hand it to the service and redraw;
     * LOADED also saves it again. NOT_LOADED falls back to expanding from resources. ERROR with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("example.podcasts.Podcast27463.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean newPlaylist;
                // Computed before playlist is replaced. It is true when the service has no
                // playlist or holds the list being replaced; in that case the new list is pushed
                // again after applyPlaylistToService.
                newPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaybackMode();
                Playlist loadedPlaylist = Podcast27463_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    savePlaylist();
                    if (newPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("example.podcasts.Podcast27463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("example.podcasts.Podcast27463.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean newPlaylist;
                newPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaybackMode();
                Playlist expandedPlaylist = Podcast27463_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    if (newPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when the manager has no playlist to give.
                stopRefreshAnimation();
            }
            else if ("example.podcasts.Podcast27463.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("example.podcasts.Podcast27463.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("example.podcasts.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws unless the STATUS extra is exactly the name of a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts. A status change or a reloaded cache file redraws every
     * row, and a reloaded file also starts a new sync. A deletion of one of this list's files
     * shows a toast, and a non-empty error message is toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("example.app.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("example.app.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "example.app.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOf(fromUri);
                }
            }
            else if ("example.app.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOf(fromUri) != -1) {
                    Toast.makeText(
                            Podcast27463.this,
                            R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if ("example.app.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("example.app.extra.FILENAME");
                // Only the two cache files this screen uses trigger a resync.
                if (cacheFileName != null
                        && (cacheFileName.equals("audio_cache.dat")
                            || cacheFileName.equals("Podcast27463_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("example.app.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("example.app.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("example.app.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast27463.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Follows the audio service only while it plays this list and ignores every broadcast
     * otherwise. A state change redraws the rows and sets the seek bar's range to the track
     * duration. A position change moves the bar and the time text. An error message replaces the
     * track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive())
                return;

            if ("example.app.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (seekBar != null && audioService != null) {
                    seekBar.setMax(audioService.getDuration());
                }
            }
            else if ("example.app.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra moves the bar to 0.
                    int position = intent.getIntExtra("example.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.formatTime(position));
                }
            }
            else if ("example.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("example.app.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("example.app.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("example.app.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Runs the reconciliation on a worker thread and redraws the list on the main thread, once,
     * only if something changed. Downloaded flags are checked against the files, queued downloads
     * start when allowed, and with a service present each row's playback status is set from the
     * player.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Read once: onStop nulls the field while a task it did not cancel may still run.
            AudioCacheService cacheService = Podcast27463.this.cacheService;
            boolean updated = false;
            if (playlist != null && cacheService != null) {

                // Read-only media still allow the existence checks, so both mounted states count;
                // without either, every downloaded entry fails verification.
                boolean externalStorage = Environment.MEDIA_MOUNTED.equals(
                        Environment.getExternalStorageState())
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(
                        Environment.getExternalStorageState());
                // Queued downloads start only when this is true.
                boolean canDownload = NetworkUtils.isDownloadAllowed();
                boolean isCurrent;
                // Sync with the service's playback state.
                if (audioService != null) {
                    AudioItem playingItem;
                    isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrent) {
                        playingItem = audioService.getCurrentItem();
                    }
                    else {
                        // When the service plays another list this placeholder stands in. Both
                        // later uses of isCurrentItem also need isCurrent, so its value then does
                        // not matter.
                        playingItem = AudioItem.empty();
                    }
                    for (int i = 0, n = playlist.size(); i < n; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String normalizedUri = item.uri;
                            boolean isCurrentItem = item.isSameItem(playingItem);
                            // Check the cache.
                            if (cacheService.isCached(normalizedUri)) {
                                CacheItem cacheItem = cacheService.getItem(normalizedUri);
                                // File checks: an entry flagged downloaded whose file is missing
                                // has its flag cleared. An entry with status DOWNLOADED but no
                                // flag gets the flag when the file exists, and its status is reset
                                // to NONE when it does not. A flagged entry whose file is present
                                // is left alone.
                                if (cacheItem.downloaded) {
                                    boolean downloadVerified = externalStorage && isCachedFile(cacheService, normalizedUri);
                                    if (!downloadVerified) {
                                        cacheService.setItemFlag(normalizedUri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean downloadVerified = externalStorage && isCachedFile(cacheService, normalizedUri);
                                    if (downloadVerified) {
                                        cacheService.setItemFlag(normalizedUri, true);
                                    }
                                    else {
                                        cacheService.setItemState(normalizedUri, CacheItem.Status.NONE);
                                    }
                                    updated = true;
                                }
                                // Start queued downloads, and mark items that are no longer
                                // being played as stopped.
                                CacheItem.Status status = cacheItem.status;
                                // Queued remote items that are not live streams are handed to the
                                // cache service for download.
                                if (canDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!isCurrent || !isCurrentItem)) {
                                    // Entries still marked playing or streaming become STOPPED
                                    // unless they are the service's current item in this list.
                                    cacheService.setItemState(
                                            normalizedUri,
                                            CacheItem.Status.STOPPED);
                                    updated = true;
                                }
                            }
                            // Check the service.
                            if (isCurrent && isCurrentItem) {
                                // The service's current item then gets STREAMING, PLAYING or
                                // PAUSED from the player. A stopped player leaves the status as
                                // the steps above set it.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemState(normalizedUri, CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        cacheService.setItemState(normalizedUri, CacheItem.Status.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setItemState(normalizedUri, CacheItem.Status.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; playback statuses stay
                    // unchanged.
                    for (int i = 0, n = playlist.size(); i < n; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String normalizedUri = item.uri;
                            // Check the cache.
                            if (cacheService.isCached(normalizedUri)) {
                                CacheItem cacheItem = cacheService.getItem(normalizedUri);
                                if (cacheItem.downloaded) {
                                    boolean downloadVerified = externalStorage && isCachedFile(cacheService, normalizedUri);
                                    if (!downloadVerified) {
                                        cacheService.setItemFlag(normalizedUri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean downloadVerified = externalStorage && isCachedFile(cacheService, normalizedUri);
                                    if (downloadVerified) {
                                        cacheService.setItemFlag(normalizedUri, true);
                                    }
                                    else {
                                        cacheService.setItemState(normalizedUri, CacheItem.Status.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
            }
            // True when any entry was changed above, which tells onPostExecute to redraw.
            return updated;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
