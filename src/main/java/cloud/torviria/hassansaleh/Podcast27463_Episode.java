/*
 * Shows one podcast episode from the current playlist and drives its playback and offline caching.
 * In onStart it binds to AudioService for playback and to AudioCacheService for downloads and
 * saved positions, and it registers three local broadcast receivers; onStop undoes all of that.
 * The fields playlist and trackIndex are the shared state: showTrack sets trackIndex, and most
 * helpers find the episode URI from both through getCurrentFileUrl. Buttons, the options menu and
 * context menu items 11 to 19 call a bound service directly, or send it a start intent when it is
 * not bound. Broadcasts from the services then update the status text, seek bar, play/pause
 * buttons and menu item visibility.
 */
package cloud.torviria.hassansaleh;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast27463_Episode extends AndromoActivity {

    /**
     * Controls the Download, Cancel and Delete options items and the two download context items;
     * while it is false, onPrepareOptionsMenu hides all three options items.
     */
    private static boolean downloadEnabled = false;
    /**
     * Position of this screen's parent in R.array.activity_000_classes, or -1 when no entry
     * matches; onCreate computes it once and showTrack passes it to ActivityNames.getName.
     */
    int parentClassIndex = -1;

    private TextView statusText = null;
    private ProgressBar downloadProgressBar = null;
    private TextView currentTimeText = null;
    private TextView totalTimeText = null;
    private SeekBar seekBar = null;

    private MenuItem gotoCurrentTrackItem = null;
    private MenuItem downloadItem = null;
    private MenuItem cancelDownloadItem = null;
    private MenuItem deleteItem = null;

    /**
     * Playlist position of the episode on screen, or -1 before showTrack has accepted an index; it
     * is saved under "Track" and preferred by onStart over the launch intent.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the Share item from the menu.
     */
    private boolean shareEnabled = false;
    /**
     * Preferred play mode, re-read in every onStart; STREAM plays an uncached remote episode
     * directly, while any other mode downloads it first and plays it on completion.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Static, so every instance of this screen shares one checker for isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private LocalBroadcastManager localBroadcastManager = null;
    private AudioService audioService = null;
    private AudioCacheService audioCacheService = null;
    private Playlist playlist = null;
    /**
     * Set only in the service connections' onServiceConnected and cleared in onServiceDisconnected
     * or onStop.
     */
    private boolean audioServiceBound = false;
    private boolean cacheServiceBound = false;
    /**
     * Flipped on every blink tick, so the next tick shows the time if this one hid it.
     */
    private boolean blinkVisible = false;
    /**
     * Runs the delayed status refresh that follows a DELETED cache broadcast.
     */
    private final Handler handler = new Handler();
    // toggles the current time visibility while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // While paused the current-time label alternates between visible and invisible at the
            // BlinkTimer rate; stopTimeBlink restores it to visible.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Set just before bindService so a second onStart does not bind again while a connection is
     * still pending; onStop clears both flags.
     */
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBindRequested = false;

    /**
     * Default icon and text tint, kept when applyThemeColor finds no toolbar_theme attribute in
     * the theme.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Set from onToolbarSwatchReady only when the swatch is not pure white.
     */
    private int toolbarSwatchColor;

    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    private View buttonsView = null;

    /**
     * A non-null receiver means it is registered with localBroadcastManager; onStart creates and
     * registers each one, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver = null;
    private FileDownloaderReceiver fileDownloaderReceiver = null;
    private AudioCacheServiceReceiver audioCacheServiceReceiver = null;

    /**
     * Single listener instances, so updatePlayPauseButtons can swap the buttons area's click
     * action between play and pause.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    protected void setContentView() {
        // The episode layout contains the ViewStub that onCreate fills with the playback controls.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array that onCreate searches to find parentClassIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is checked against the "material" key through the shared parentChecker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast27463_activity_title);
    }

    /**
     * Restores the episode display, binds both services and registers the receivers; this runs on
     * every return to the foreground because onStop releases all of them.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The playlist survives stop and start, so it is fetched from the playlist manager only
        // while it is still null.
        if (playlist == null) {
            playlist = Podcast27463_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int trackIndex = -1;

            // An index already shown takes priority over the launch intent, so a track reached
            // through TRACK_CHANGED or Go To Current Track stays on screen after the activity
            // returns.
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
            } else {
                Intent intent = this.getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                }
            }

            // A missing TRACK_INDEX extra yields -1, and the screen then waits for the audio
            // service connection to pick a track.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Re-read on each start so a change made in PodcastPreferences applies as soon as the user
        // comes back.
        playMode = PodcastPreferences.getPlayMode(this);
        // Binding alone creates the service for as long as the binding lasts; playback actions
        // also start it through startAndBindAudioService so it keeps playing after onStop unbinds.
        if (!audioServiceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("example.app.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("example.app.extra.PLAYER_TYPE", 0x0002);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop releases
        // the binding.
        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            Intent intent = new Intent("example.app.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound) {
            if (audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Podcast27463_cache.dat");
            }
        }

        // The receivers use localBroadcastManager, which onCreate sets, so they rely on onCreate
        // having run before onStart.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("example.app.broadcast.STATE_CHANGED");
            intentFilter.addAction("example.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("example.app.broadcast.POSITION_CHANGED");
            intentFilter.addAction("example.app.broadcast.TRACK_CHANGED");
            intentFilter.addAction("example.app.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to every filter here, so broadcasts must carry that
            // category to match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderIntentFilter = new IntentFilter("example.app.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderIntentFilter.addAction("example.app.FileDownloader.broadcast.PROGRESS");
            fileDownloaderIntentFilter.addAction("example.app.FileDownloader.broadcast.CANCELLED");
            fileDownloaderIntentFilter.addAction("example.app.FileDownloader.broadcast.ERROR");
            fileDownloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderIntentFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter clearCacheFilter = new IntentFilter("example.app.AudioCache.broadcast.DOWNLOADED");
            clearCacheFilter.addAction("example.app.AudioCache.broadcast.STATUS_CHANGE");
            clearCacheFilter.addAction("example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
            clearCacheFilter.addAction("example.app.AudioCache.broadcast.DELETED");
            clearCacheFilter.addAction("example.app.AudioCache.broadcast.CANCELLED");
            clearCacheFilter.addAction("example.app.AudioCache.broadcast.ERROR");
            clearCacheFilter.addAction("example.app.AudioCache.broadcast.LOADED");
            clearCacheFilter.addAction("example.app.AudioCache.broadcast.DOWNLOADING");
            clearCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, clearCacheFilter);
            }
        }

        // Before the audio service connects, this only looks up the seek bar again;
        // onServiceConnected calls it again to fill in progress and duration.
        updateSeekBarState();
    }

    /**
     * Releases both bindings and all three receivers, so no broadcast updates views while the
     * activity is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The cache save is requested before audioCacheService is set to null below, while the
        // reference is still usable.
        AudioCacheService.requestSave(this, audioCacheService);
        // Unbinding also when a bind is only requested drops a pending connection; clearing both
        // flags lets the next onStart bind again.
        if (audioServiceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        // Same release rule for the cache service; the started service keeps running after this
        // unbind.
        if (cacheServiceBound || cacheServiceBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Cleared so that setStatusMessage, setStatusText and getSeekBar look the views up again.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Called when an existing instance receives a new launch intent; setIntent makes the new
     * extras visible to later getIntent calls.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            // A null manager playlist leaves the one already held in place.
            Playlist mgrPlaylist = Podcast27463_PlaylistManager.getCurrentPlaylist();
            if (mgrPlaylist != null) {
                playlist = mgrPlaylist;
            }
            // Without a TRACK_INDEX extra the episode on screen is left as it is.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * Inflates the controls, wires the buttons, finds the parent index and restores the saved
     * track before onStart binds the services.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here because onStart and onStop use it to register and unregister the
        // receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast27463_activity_title);

        // The controls layout is swapped into the stub before the button lookups below, which
        // search the whole view tree.
        ViewStub playControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (playControlsStub != null) {
            playControlsStub.setLayoutResource(R.layout.episode_controls);
            // The inflated controls keep the id set in their own layout.
            playControlsStub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (playControlsStub.inflate() == null) {
                playControlsStub.setVisibility(View.GONE);
            }
        }

        // Lookups are skipped when a button is already cached; a long press on the play or pause
        // button or on the buttons area opens onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // The first entry whose package-qualified name equals the fixed class name gives the
        // index, for example entry "X" in package "a.b" is tested as "a.b.X"; with no match the
        // index stays -1.
        if (parentClassIndex == -1) {
            // position of the parent activity in the parent class list, -1 if absent
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            // The trailing dot joins the package name and a bare class name from the array.
            String packagePrefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++) {
                if ("com.example.podcast.Podcast27463".equals(packagePrefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            parentClassIndex = index;
        }

        // The restored index stays in trackIndex even when it cannot be shown yet, and onStart
        // then shows it because it prefers this.trackIndex over the intent extra.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }
        // Only when no index was restored does the launch intent's TRACK_INDEX and the manager's
        // playlist decide the track.
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                Playlist mgrPlaylist = Podcast27463_PlaylistManager.getCurrentPlaylist();
                playlist = mgrPlaylist;
                showTrack(trackIndex);
            }
        }

        // Attaches an ad to the content ad layout; onDelayedAdLoad repeats this call.
        ActivityCleaner.attachAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Passing white selects the theme path in applyThemeColor, which uses the contrast colour
        // of the toolbar's primary colour.
        applyThemeColor(Color.WHITE);
    }

    /**
     * Tints the controls and header with the toolbar image's swatch and then retints icons and
     * text to match the title colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgbColor, int titleTextColor) {
        // A pure white swatch is ignored, so the layout keeps its own background colours.
        if (swatchRgbColor != Color.WHITE) {
            toolbarSwatchColor = swatchRgbColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarSwatchColor);
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null)
                layout.setBackgroundColor(toolbarSwatchColor);
        }
        // A white title colour again falls back to the theme contrast colour; any other colour
        // becomes the icon colour directly.
        applyThemeColor(titleTextColor);
    }

    /**
     * Picks the icon colour and applies it to the play and pause images and the five text views in
     * the controls and header.
     */
    private void applyThemeColor(int textColor) {
        // The theme path only changes iconColor when the toolbar_theme attribute resolves to a
        // non-zero resource.
        if (textColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int color = ThemeUtils.getPrimaryColor(this, toolbarTheme);
                iconColor = ThemeUtils.getContrastColor(color);
            }
        } else {
            iconColor = textColor;
        }
        // SRC_IN keeps each icon's shape and alpha but replaces its colour with iconColor.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(iconColor);
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(iconColor);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(iconColor);
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(iconColor);
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(iconColor);
    }

    /**
     * Saves only the track index; the playlist comes back from the playlist manager or the audio
     * service.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores -1 when no track has been shown, which onStart treats as "use the launch intent".
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the episode menu and keeps the four items whose visibility later changes outside
     * the menu callbacks.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The references let updateGotoTrackItem and updateDownloadMenuItems toggle visibility
        // directly and invalidate the menu only when something changed.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // With sharing enabled the Share item is pinned to the action bar with its icon; otherwise
        // it is removed from the menu.
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes each item's visibility from the service and cache state every time the menu is
     * about to be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go To Current Track needs the bound audio service to be holding this playlist.
        if (gotoCurrentTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // Example: the service is on track 3 of this playlist; when track 5 is shown the
                // item appears, and when track 3 is shown it is hidden because that is already the
                // current track.
                gotoCurrentTrackItem.setVisible(isPlaying && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex));
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // Download items depend on downloadEnabled, a bound cache service and a playlist; if any
        // is missing all three are hidden.
        if (downloadEnabled) {
            if ((audioCacheService != null) && (playlist != null)) {
                String fromUri = getCurrentFileUrl();
                AudioItem audioItem = playlist.getItem(trackIndex);
                // remoteTrack means the episode is remote and not yet cached; Download also needs
                // canDownload, Cancel needs a queued or running download, and Delete needs a
                // cached remote file.
                boolean remoteTrack = (audioItem != null) && audioItem.isRemote() && !audioCacheService.isCached(fromUri);
                if (downloadItem != null)
                    downloadItem.setVisible(remoteTrack && canDownload(fromUri));
                if (cancelDownloadItem != null)
                    cancelDownloadItem.setVisible(remoteTrack && isQueuedOrDownloading(fromUri));
                if (deleteItem != null)
                    deleteItem.setVisible((audioItem != null) && audioItem.isRemote() && audioCacheService.isCached(getCurrentFileUrl()));
            } else {
                if (downloadItem != null)
                    downloadItem.setVisible(false);
                if (cancelDownloadItem != null)
                    cancelDownloadItem.setVisible(false);
                if (deleteItem != null)
                    deleteItem.setVisible(false);
            }
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu actions use the bound services when available, and otherwise fall back to start intents
     * for the cache service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.stop:
                // Stop is sent only while the audio service holds this playlist, whatever track it
                // is on.
                if (isPlaylistPlaying()) {
                    intent = new Intent("example.app.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.download:
                // Without a bound cache service the download is requested through a start intent
                // with the episode URI and AUTOPLAY false.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent("example.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("example.app.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("example.app.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                // Cancelling needs the bound cache service; without it the item does nothing.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUrl());
                } else {
                    intent = new Intent("example.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("example.app.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            // Shows the playlist's own current index; when that is -1 or there is no playlist, a
            // toast explains why instead.
            case R.id.goto_current_track:
                int message = 0;
                if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                        return true;
                    } else {
                        message = R.string.no_current_track;
                    }
                } else {
                    message = R.string.error_no_playlist;
                }
                // message is set on both non-returning paths, so the toast always has a string
                // resource.
                Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.show();
                return true;
            // Rewind seeks the service to 0 and resets the saved position of the playlist's
            // current item, not necessarily the one on screen.
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                // Resets the stored resume position to 0 so the next play starts
                                // from the beginning.
                                audioCacheService.setItemIndex(audioItem.uri, 0);
                            }
                        }
                    }
                    // The visible bar is reset only when the episode on screen is the one the
                    // service is on.
                    if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Builds "<title> (<details>) <uri>" from the shown item and sends it as plain text
            // through the platform share sheet.
            case R.id.share:
                String shareText = "";
                // The activity title is used as a fallback when there is no playlist.
                String songTitle = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String publDate = audioItem.pubDate;
                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasPublDate = (publDate != null) && (publDate.length() > 0);
                        // Details join artist, album and date with ", " in that order, skipping
                        // empty ones; for example title "T", artist "A", album "B" and no date
                        // gives "T (A, B)".
                        if (hasArtist || hasAlbum || hasPublDate) {
                            String details = title + " (";
                            if (hasArtist) {
                                details += artist;
                                if (hasAlbum) {
                                    details += ", " + album;
                                }
                                if (hasPublDate) {
                                    Date pubDate = DateParser.parse(publDate);
                                    if (pubDate != null) {
                                        details += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                details += album;
                                if (hasPublDate) {
                                    Date pubDate = DateParser.parse(publDate);
                                    if (pubDate != null) {
                                        details += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPublDate) {
                                Date pubDate = DateParser.parse(publDate);
                                if (pubDate != null) {
                                    details += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            // A date that DateParser cannot read is left out, but the parentheses
                            // are still added.
                            details += ")";
                            title = details;
                        }
                        // The episode URI follows the title after a single space.
                        shareText = title + " " + audioItem.uri;
                    }
                    // With a playlist but no item at trackIndex, shareText is still empty and that
                    // empty text is shared.
                    songTitle = shareText;
                }
                // ACTION_SEND with text/plain lets the user pick any app that accepts text;
                // listening_to wraps the built text.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, songTitle));
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ActivityCleaner.attachAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the long-press menu from the playback and cache state of the shown episode; without a
     * bound cache service or a playlist only the header title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Nothing is added if the framework passes no menu.
        if (menu == null)
            return;
        // add Download and other options to context menu
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Item ids used here and handled in onContextItemSelected: 11 download and play, 12
        // download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
        if ((audioCacheService != null) && (playlist != null)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean remoteTrack = (audioItem != null) && audioItem.isRemote();
            // This branch covers remote episodes that are not cached; the other branch covers
            // local and already cached ones.
            if (remoteTrack && !audioCacheService.isCached(getCurrentFileUrl())) {
                if (downloadEnabled && canDownload(getCurrentFileUrl())) {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }

                // Cancel covers both a queued and a running download.
                if (isQueuedOrDownloading(getCurrentFileUrl())) {
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Stream
                CacheItem.Status status = getCacheStatus(getCurrentFileUrl());
                // Stream is offered only while the cache item is in none of the five states
                // listed, so it is not shown for an episode that is already active or downloaded.
                boolean canStream =
                        (status != CacheItem.Status.STREAMING) &&
                                (status != CacheItem.Status.DOWNLOADING) &&
                                (status != CacheItem.Status.DOWNLOADED) &&
                                (status != CacheItem.Status.PLAYING) &&
                                (status != CacheItem.Status.PAUSED);

                if (canStream) {
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause needs the service to be on this track and playing; Stop also accepts a
                // paused service.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }

            } else {
                if (audioService == null) {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    // Play appears unless this exact track is playing now, so a paused track
                    // offers both Play and Stop.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                    }
                }

            }
            // Rewind is offered only when the bar shows a position past the start.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is offered for any cached file, in both branches above.
            if (audioCacheService.isCached(getCurrentFileUrl())) {
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds an item only if its id is not already in the menu, so an id requested twice produces
     * one entry.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int stringResId) {
        if (menu.findItem(itemId) == null)
            menu.add(0, itemId, 0, stringResId);
    }

    /**
     * Handles the ids added in onCreateContextMenu; any other id goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Play uses the preferred mode from settings, while Stream below forces
            // PlayMode.STREAM whatever the preference.
            case 15:
                playWithMode(playMode);
                getActivityTitleForAnalytics();
                return true;
            case 14:
                playWithMode(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            // Download and play passes a PendingIntent that opens this track, so the cache service
            // can start playback when the download finishes.
            case 11:
                if ((playlist != null)) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A new request code per request keeps this PendingIntent from being
                        // merged with an earlier one that has an equal intent.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast27463.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            // The third argument true matches the AUTOPLAY true extra in the
                            // fallback intent below.
                            audioCacheService.startDownload(getCurrentFileUrl(), false, true, pendingIntent);
                        } else {
                            intent = new Intent("example.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("example.app.extra.FROM_URI", getCurrentFileUrl());
                            intent.putExtra("example.app.extra.AUTOPLAY", true);
                            intent.putExtra("example.app.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent("example.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("example.app.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("example.app.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            // Pause acts only when the shown track is the one in the service.
            case 16:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            // Same stop and rewind rules as the options menu items R.id.stop and R.id.rewind.
            case 17:
                if (isPlaylistPlaying()) {
                    intent = new Intent("example.app.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                audioCacheService.setItemIndex(audioItem.uri, 0);
                            }
                        }
                    }
                    if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUrl());
                } else {
                    intent = new Intent("example.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("example.app.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sends PAUSE only when the service is on this playlist and on this exact track.
     */
    private void pausePlayback() {
        if (audioService != null)
            if ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex)) {
                // The cache item is marked PAUSED before the pause intent goes out.
                if (audioCacheService != null)
                    audioCacheService.setItemState(getCurrentFileUrl(), CacheItem.Status.PAUSED);
                Intent intent = new Intent("example.app.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
    }

    /**
     * Starts the audio service with a play intent and binds if needed; once bound it only
     * refreshes the seek bar, because onServiceConnected will not run again.
     */
    private void startAndBindAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            serviceBindRequested = true;
            // bind service for more control and instant feedback
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            // With the service already connected the bar is refreshed at once.
            updateSeekBarState();
        }
    }

    /**
     * Returns the bar position in milliseconds, since its max is set from durations in
     * milliseconds, or 0 when there is no seek bar; play intents pass it as SEEK_TO.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        return 0;
    }

    /**
     * True when the service holds this playlist, on any track and in any state.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Adds that the service's current index equals the shown track; it does not check whether
     * audio is actually playing.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Uses the playlist's own current index without asking the service.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * False when the cache service is unbound; otherwise true for any status except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING, so NONE, PAUSED, CANCELLED and ERROR allow a download.
     */
    private boolean canDownload(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.Status status = audioCacheService.getItemState(fromUri);
        return (status != CacheItem.Status.QUEUED) &&
                (status != CacheItem.Status.DOWNLOADING) &&
                (status != CacheItem.Status.DOWNLOADED) &&
                (status != CacheItem.Status.PLAYING);
    }

    /**
     * Counts both a waiting and a running download.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.Status status = audioCacheService.getItemState(fromUri);
        return (status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING);
    }

    /**
     * Narrower than isQueuedOrDownloading; updateDownloadMenuItems uses it for the Cancel item.
     */
    private boolean isDownloading(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getItemState(fromUri) == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Returns the URI of the item at trackIndex.
     */
    private String getCurrentFileUrl() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
                return audioItem.uri;
        }
        // The empty string stands for "no episode", and broadcast handlers only compare non-empty
        // URIs against the result.
        return "";
    }

    /**
     * Null or empty names never match, so an empty URI cannot match while no episode is shown.
     */
    private boolean isCurrentFile(String file) {
        return (file != null) && (file.length() > 0) && file.equals(getCurrentFileUrl());
    }

    /**
     * NONE while the cache service is unbound.
     */
    private CacheItem.Status getCacheStatus(String fromUri) {
        if (audioCacheService != null) {
            return audioCacheService.getItemState(fromUri);
        }
        return CacheItem.Status.NONE;
    }

    /**
     * Falls back to defaultState when the cache has no state; for example a cache state of NONE
     * with default PLAYING gives PLAYING, while DOWNLOADED stays DOWNLOADED.
     */
    private CacheItem.Status resolveCacheState(String fromUri, CacheItem.Status defaultState) {
        CacheItem.Status state = audioCacheService != null ?
                audioCacheService.getItemState(fromUri) :
                CacheItem.Status.NONE;
        // Used so a cached or downloading episode keeps its cache status rather than a plain
        // playing or stopped label.
        return (state != CacheItem.Status.NONE) ? state : defaultState;
    }

    /**
     * Does nothing until the current-time view has been looked up.
     */
    private void stopTimeBlink() {
        if (blinkController != null && currentTimeText != null) {
            blinkController.stop();
            // Forces the label visible so stopping mid-blink cannot leave the time hidden.
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starting the timer hands the view toggling to the blink Runnable in blinkController.
     */
    private void startTimeBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Shows free text such as buffering, progress or error messages, looking up the view lazily
     * after onStop cleared it.
     */
    private void setStatusMessage(String message) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Shows the localized label of a cache status.
     */
    private void setStatusText(CacheItem.Status status) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            // STOPPED and READY show as empty text instead of a label.
            if ((status == CacheItem.Status.STOPPED) || (status == CacheItem.Status.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Fills the header, date, description and playback views for one playlist position and
     * refreshes status, seek bar and menu items.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // An index for which the playlist has no item is ignored, and trackIndex keeps its old
            // value.
            if (audioItem != null) {
                this.trackIndex = trackIndex;
                String title = audioItem.title;
                String description = audioItem.description;
                String dateText = "";
                // An empty or missing publication date hides the date view further down.
                if ((audioItem.pubDate != null) && (audioItem.pubDate.length() > 0)) {
                    Date pubDate = DateParser.parse(audioItem.pubDate);
                    Date now = new Date();
                    if (pubDate != null) {
                        // Relative time is computed against now with minute resolution and
                        // abbreviated units and months.
                        dateText = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        // A date that cannot be parsed is shown as the raw feed text.
                        dateText = audioItem.pubDate;
                    }
                }
                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(title);
                TextView trackText = (TextView) findViewById(R.id.track_text);
                if ((this.trackIndex != -1) && (playlist != null)) {
                    // The track number is 1-based; index 0 in a playlist of 12 shows as 1 of 12.
                    String trackNumber = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackNumber);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }
                TextView dateView = (TextView) findViewById(R.id.date_text);
                // The date view is hidden whenever no date text was produced.
                if ((dateText != null) && (dateText.length() > 0)) {
                    if (dateView != null) {
                        dateView.setText(dateText);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else if (dateView != null) {
                    dateView.setVisibility(View.GONE);
                }
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null)
                    descriptionText.setText(description == null ? getString(R.string.no_description) : description);
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                // The download bar stays visible only while this episode's cache state is
                // DOWNLOADING.
                updateCacheStatus(audioItem.uri);
                if (getCacheStatus(audioItem.uri) != CacheItem.Status.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // Restores the saved resume position before the bar max is set from the feed
                // duration below.
                restoreSeekProgress(audioItem.uri);
                // The feed duration is in seconds and the bar uses milliseconds, so 95 seconds
                // gives a max of 95000; a duration of 0 or less leaves the total time and max
                // unchanged.
                if (audioItem.duration > 0) {
                    setTotalTime(TimeFormat.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                // Menu items and playback controls are refreshed for the new track.
                updateGotoTrackItem();
                updateDownloadMenuItems();
                updatePlaybackState();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityNames.getName(this, parentClassIndex)).append(")");
            }
        }
    }

    /**
     * Reads the audio service state directly and applies the same display rules as the
     * STATE_CHANGED broadcast handler.
     */
    private void updatePlaybackState() {
        if (audioService != null) {
            // The buttons follow whether the service is playing, whatever track it is on.
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.State state = audioService.getState();
            CacheItem.Status status;
            if (state == AudioService.State.Playing) {
                updateSeekBarState();
                stopTimeBlink();
                status = resolveCacheState(getCurrentFileUrl(), CacheItem.Status.PLAYING);
            } else if (state == AudioService.State.Paused) {
                startTimeBlink();
                status = CacheItem.Status.PAUSED;
            } else if (state == AudioService.State.Stopped) {
                resetSeekBar();
                stopTimeBlink();
                status = resolveCacheState(getCurrentFileUrl(), CacheItem.Status.STOPPED);
            } else {
                // Preparing shows buffering only for a remote episode that is not cached; this
                // branch returns early, so the status text is not replaced.
                if (state == AudioService.State.Preparing) {
                    stopTimeBlink();
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isRemote() && ((audioCacheService == null) || !audioCacheService.isCached(audioItem.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
                return;
            }
            setStatusText(status);
        }
    }

    /**
     * Receives the audio service, reconciles its playlist with this screen's playlist and
     * refreshes the seek bar.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service that get() may return as null, in which
            // case the connection is ignored and audioServiceBound stays false.
            LocalBinder audioBinder = (LocalBinder) service;
            audioService = (AudioService) audioBinder.service.get();
            // The seek bar refresh below needs audioService to be set.
            if (audioService == null)
                return;
            audioServiceBound = true;
            updateSeekBarState();
            // With a playlist on screen the service gets this playlist unless it is busy with
            // another one; the service's own copy is adopted when it is the same, so current-index
            // checks reflect the service.
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // playlist set, check if the same playlist is already set in service
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                    // not set, set now
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0x0002;
                } else if (!playlist.isSameAs(currentPlaylist)) {
                    // already set, but no match
                    if ((currentPlaylist.state != AudioService.State.Preparing) &&
                            (currentPlaylist.state != AudioService.State.Playing) &&
                            (currentPlaylist.state != AudioService.State.Paused)) {
                        // not playing, okay to overwrite
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0x0002;
                    }
                } else {
                    // already set, playlist match
                    playlist = currentPlaylist;
                }
                // Rebuilds the options menu so Go To Current Track reflects the service's
                // playlist.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // If the service is paused on the shown track, the time label resumes
                    // blinking.
                    if ((playlist.getCurrentIndex() == trackIndex) && (audioService.getState() == AudioService.State.Paused)) {
                        AudioItem activityAudioItem = playlist.getCurrentItem();
                        if ((activityAudioItem != null) && activityAudioItem.isSameItem(audioService.getCurrentItem())) {
                            startTimeBlink();
                        }
                    }
                }
            } else {
                // Without its own playlist the screen adopts the service's playlist, but only for
                // the same player type and when the playlist's activity class name equals this
                // class or its activity name is contained in it.
                Playlist currentPlaylist = audioService.getPlaylist();
                // take same playlist
                if ((currentPlaylist != null) && (currentPlaylist.size() > 0)) {
                    // if for episodes
                    if (audioService.playerType == 0x0002) {
                        // check if appropriate for this class
                        String activityClass = getClass().getName();
                        // Adopting the playlist also shows the service's current track.
                        if (activityClass.equals(currentPlaylist.activityClassName) || activityClass.contains(currentPlaylist.activityName)) {
                            playlist = currentPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Only the audio fields are reset; the bind request flag stays set until onStop.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Receives the cache service, selects the shared cache file and refreshes status, resume
     * position and download items for the shown episode.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            // cacheServiceBound is set even when get() returns null.
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheServiceBound = true;
            // Selects audio_cache.dat and merges Podcast27463_cache.dat into it, the same steps
            // onStart takes when already bound.
            if (audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Podcast27463_cache.dat");
            }
            // Nothing on screen changes until both the cache service and the playlist are present.
            if ((audioCacheService != null) && (playlist != null)) {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null) {
                    // update status
                    updateCacheStatus(audioItem.uri);

                    // The saved position is restored only when the service is not on this track;
                    // otherwise the seek bar follows the service.
                    boolean isPlaying = (audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
                    if (!isPlaying) {
                        // start playing from index position
                        restoreSeekProgress(audioItem.uri);
                    }
                }
                // update download item states
                updateDownloadMenuItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Looks up the seek bar lazily after onStop cleared the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Plays the shown episode in the given mode, which shadows the playMode field, choosing a play
     * intent or a download based on where the audio lives and whether it is cached.
     */
    private void playWithMode(PlayMode playMode) {
        // An index outside the playlist does nothing.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            // The service receives this playlist, flagged as changed, before any play intent is
            // sent.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0x0002;
                audioService.setPlaylistChanged(true);
            }
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                // Asset and local files play immediately from the current bar position, which is
                // also stored as the cache resume index.
                if (audioItem.isAsset() || audioItem.isLocalFile()) {
                    Intent intent = new Intent("example.app.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("example.app.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("example.app.extra.PLAYER_TYPE", 0x0002);
                    // SEEK_TO carries the bar position in milliseconds.
                    int seek_to = getSeekPosition();
                    intent.putExtra("example.app.extra.SEEK_TO", seek_to);
                    if (audioCacheService != null)
                        audioCacheService.setItemIndex(audioItem.uri, seek_to);
                    // The status is set before the service confirms playback; later state
                    // broadcasts replace it.
                    setStatusText(CacheItem.Status.PLAYING);
                    startAndBindAudioService(intent);
                } else if (!audioItem.isRawResource() && audioItem.isRemote()) {
                    // remote audio file
                    if (audioCacheService != null) {
                        // check if available in cache
                        if (audioCacheService.isCached(audioItem.uri)) {
                            // play cached file
                            Intent intent = new Intent("example.app.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("example.app.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("example.app.extra.PLAYER_TYPE", 0x0002);
                            int seek_to = getSeekPosition();
                            intent.putExtra("example.app.extra.SEEK_TO", seek_to);
                            // update cache index now
                            audioCacheService.setItemIndex(audioItem.uri, seek_to);
                            // set status to streaming or playing
                            CacheItem.Status state = (audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
                                    CacheItem.Status.STREAMING :
                                    CacheItem.Status.PLAYING;
                            // A cached file shows STREAMING only when the service is already
                            // streaming this same file; otherwise it shows PLAYING.
                            setStatusText(state);
                            startAndBindAudioService(intent);
                        } else {
                            // An uncached remote file in STREAM mode plays directly; any other
                            // mode queues a download that starts playback through a PendingIntent.
                            if (playMode == PlayMode.STREAM) {
                                // stream remote file
                                Intent intent = new Intent("example.app.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("example.app.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("example.app.extra.PLAYER_TYPE", 0x0002);
                                int seek_to = getSeekPosition();
                                intent.putExtra("example.app.extra.SEEK_TO", seek_to);
                                // update cache index now
                                audioCacheService.setItemIndex(audioItem.uri, seek_to);
                                // set status to streaming or playing
                                CacheItem.Status state = (audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ?
                                        CacheItem.Status.PLAYING :
                                        CacheItem.Status.STREAMING;
                                setStatusText(state);
                                startAndBindAudioService(intent);
                            } else {
                                // download and start playing when ready
                                if (canDownload(audioItem.uri)) {
                                    // Downloading needs a non-empty URI and external storage; the
                                    // current bar position is stored first so playback resumes
                                    // there.
                                    String fromUri = audioItem.uri;
                                    if ((fromUri != null) && fromUri.length() > 0) {
                                        if (NetworkUtils.isExternalStorageAvailable()) {
                                            audioCacheService.setItemIndex(audioItem.uri, getSeekPosition());
                                            // The PendingIntent from buildPlayPendingIntent
                                            // reopens this track, and the autoplay flag true makes
                                            // the cache service fire it when the download
                                            // finishes.
                                            PendingIntent pendingIntent = Podcast27463.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, RequestCodes.next());
                                            boolean started = audioCacheService.startDownload(fromUri, false, true, pendingIntent);
                                            // A refused download request is reported with a toast.
                                            if (!started) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Remote episodes cannot play at all while the cache service is unbound.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * The play button and the buttons area while paused use the preferred play mode.
     */
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playWithMode(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pausing applies only to the shown track, as pausePlayback checks.
     */
    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Exactly one of play and pause is visible, and a tap on the surrounding buttons area performs
     * whichever action that visible button stands for.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            // Swaps the area's listener between the two shared instances.
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Updates Go To Current Track outside onPrepareOptionsMenu, invalidating the menu only when
     * visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            // Visible when the service holds this playlist and the playlist's current index
            // differs from the shown track.
            boolean visibleNew = ((audioService != null) && (trackIndex != -1) && isPlaylistPlaying() && !isCurrentTrack());
            if (visible != visibleNew) {
                gotoCurrentTrackItem.setVisible(visibleNew);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Same visibility rules as onPrepareOptionsMenu for Download and Delete, but the Cancel item
     * shows only while downloading, not while queued.
     */
    private void updateDownloadMenuItems() {
        boolean invalidate = false;
        if ((audioCacheService != null) && (playlist != null)) {
            String fromUri = getCurrentFileUrl();
            // current track
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean remoteTrack = (audioItem != null) && audioItem.isRemote() && !audioCacheService.isCached(fromUri);
            // download
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean visibleNew = remoteTrack && canDownload(fromUri);
                if (visible != visibleNew) {
                    downloadItem.setVisible(visibleNew);
                    invalidate = true;
                }
            }
            // cancel download
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // remoteTrack already excludes cached files, so Cancel is hidden once the file is
                // cached.
                boolean visibleNew = remoteTrack && isDownloading(fromUri);
                if (visible != visibleNew) {
                    cancelDownloadItem.setVisible(visibleNew);
                    invalidate = true;
                }
            }
            // delete
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean visibleNew = (audioItem != null) && audioItem.isRemote() && audioCacheService.isCached(getCurrentFileUrl());
                if (visible != visibleNew) {
                    deleteItem.setVisible(visibleNew);
                    invalidate = true;
                }
            }
        } else {
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        // The menu is rebuilt once, at the end, and only if any item changed.
        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows the cache state of the given URI when the cache service is bound.
     */
    private void updateCacheStatus(String fromUri) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getItemState(fromUri));
        }
    }

    /**
     * Lazily looks up the current-time view, which is also the view the blink timer toggles.
     */
    private void setCurrentTime(String timeStr) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setText(timeStr);
        }
    }

    private void setTotalTime(String timeStr) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setText(timeStr);
        }
    }

    /**
     * Moves the bar to the resume position saved in the cache, in milliseconds.
     */
    private void restoreSeekProgress(String fromUri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getCacheIndex(fromUri);
            // A saved position of 0 or less leaves the bar and time unchanged; for example 90500
            // ms shows formatMillis(90500).
            if ((progress > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormat.formatMillis(progress));
            }
        }
    }

    /**
     * Hides the download progress bar, looking it up lazily.
     */
    private void hideDownloadProgress() {
        if (downloadProgressBar == null)
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgressBar != null)
            downloadProgressBar.setVisibility(View.GONE);
    }

    /**
     * Refreshes the bar once a second while the service plays; the chain stops once the service is
     * no longer playing.
     */
    private Runnable seekBarUpdater = new Runnable() {
        public void run() {
            // After a pause it still runs once more, so the bar shows the paused position.
            if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlaying = (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);
                if (isPlaying) {
                    int progress = audioService.getCurrentPosition();
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // Posting on the seek bar runs the next update on the UI thread one second later.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    /**
     * Sets the bar to the start and the time to 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Syncs the bar with the service when it is prepared on the shown track, otherwise with the
     * cached resume position, and installs the user seek listener.
     */
    private void updateSeekBarState() {
        // Always looks the bar up again, because onStop cleared the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean isPlaying = (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);
            // Duration and position from the service are in milliseconds, matching the bar's max.
            if (audioService.isPrepared() && isPlaying) {
                // max and progress
                seekBar.setMax(audioService.getDuration());
                int progress = audioService.getCurrentPosition();
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.formatMillis(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                // A duration of 0 or less shows the total time as 0:00.
                setTotalTime((duration > 0) ? TimeFormat.formatMillis(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // start updater
                    seekBar.postDelayed(seekBarUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                // When not on this track, the bar shows the saved resume position, or 0 without a
                // cache entry.
                AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if ((audioCacheService != null) && (audioItem != null)) {
                    // start playing from index position
                    int progress = audioCacheService.getCacheIndex(audioItem.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // seek on progress changed by user
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                // A new listener is set on every call, replacing the previous one.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek; setProgress calls made by this code report fromUser
                    // false and do nothing here.
                    if (fromUser && (audioService != null)) {
                        boolean isPlaying = (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);
                        if (isPlaying) {
                            audioService.seekTo(progress);
                        }
                        // The new position is shown and stored even when the service is not on
                        // this track, so the next play starts from it.
                        setCurrentTime(TimeFormat.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setItemIndex(getCurrentFileUrl(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The pause button shows only while the service is playing this exact track.
            updatePlayPauseButtons(audioService.isPlaying() && isPlaying);
        }
    }

    /**
     * Handles playback broadcasts from the audio service: state changes, position, track changes
     * and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcast = intent.getAction();
            // The STATE extra must be the name of an AudioService.State constant, because valueOf
            // converts it below.
            if ("example.app.broadcast.STATE_CHANGED".equals(broadcast)) {
                String state = intent.getStringExtra("example.app.extra.STATE");
                int playerType = intent.getIntExtra("example.app.extra.PLAYER_TYPE", 0);
                AudioItem preparingAudioItem = intent.getParcelableExtra("example.app.extra.CURRENT_ITEM");
                // The broadcast counts only when its player type matches, the playlist's current
                // index is the shown track, and the broadcast item is the same as the playlist's
                // current item.
                boolean isCurrentTrack = (playerType == 0x0002) &&
                        (playlist != null) &&
                        (preparingAudioItem != null) &&
                        (playlist.getCurrentIndex() == trackIndex) &&
                        preparingAudioItem.isSameItem(playlist.getCurrentItem());
                if (isCurrentTrack) {
                    // Playing syncs the bar and stops blinking, Paused starts blinking, Stopped
                    // resets the bar, and Preparing only shows buffering for an uncached remote
                    // file.
                    AudioService.State stateValue = AudioService.State.valueOf(state);
                    updatePlayPauseButtons(stateValue == AudioService.State.Playing);
                    CacheItem.Status status;
                    if (stateValue == AudioService.State.Playing) {
                        updateSeekBarState();
                        stopTimeBlink();
                        status = resolveCacheState(getCurrentFileUrl(), CacheItem.Status.PLAYING);
                    } else if (stateValue == AudioService.State.Paused) {
                        startTimeBlink();
                        status = CacheItem.Status.PAUSED;
                    } else if (stateValue == AudioService.State.Stopped) {
                        resetSeekBar();
                        stopTimeBlink();
                        status = resolveCacheState(getCurrentFileUrl(), CacheItem.Status.STOPPED);
                    } else if (stateValue == AudioService.State.Preparing) {
                        stopTimeBlink();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if ((audioItem != null) && audioItem.isRemote() && ((audioCacheService == null) || !audioCacheService.isCached(audioItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                        return;
                    } else {
                        return;
                    }
                    setStatusText(status);

                    // update Go To Current Track item
                    // The go-to-current item is updated only when playback starts.
                    if (stateValue == AudioService.State.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // A state change for another track resets the bar and shows the play button on
                    // this screen.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                }
            } else if ("example.app.broadcast.POSITION_CHANGED".equals(broadcast)) {
                // Only position updates for the shown file move the bar, and each one is also
                // stored as the cache resume index.
                String file = intent.getStringExtra("example.app.extra.FILE");
                if (isCurrentFile(file)) {
                    int progress = intent.getIntExtra("example.app.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.formatMillis(progress));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setItemIndex(file, progress);
                    }
                }
            } else if ("example.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcast)) {
                // now playing text is not shown here
            } else if ("example.app.broadcast.TRACK_CHANGED".equals(broadcast)) {
                // Switching to the service's new track keeps the screen in step with automatic
                // track advances.
                int track = intent.getIntExtra("example.app.extra.TRACK_INDEX", -1);
                if (track != trackIndex) {
                    showTrack(track);
                }
            } else if ("example.app.broadcast.ERROR".equals(broadcast)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.Status.ERROR);
                }
            }
        }
    }

    /**
     * Reports download progress, cancellation and errors for the shown episode's URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcast = intent.getAction();
            // Every action here compares FROM_URI with the shown episode's URI and ignores other
            // files.
            if ("example.app.FileDownloader.broadcast.PROGRESS".equals(broadcast)) {
                String fromUrl = intent.getStringExtra("example.app.extra.FROM_URI");

                if ((fromUrl != null) && (fromUrl.length() > 0) && fromUrl.equals(getCurrentFileUrl())) {
                    long progressBytes = intent.getLongExtra("example.app.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("example.app.extra.TOTAL_BYTES", 0);
                    // With a known total the status shows "x of y" and the bar max is set; for
                    // example 5 MB of 10 MB keeps the bar visible, while 10 of 10 hides it.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormat.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // ProgressBar takes ints, so both byte counts pass through the same
                        // toProgressValue conversion; the bar hides once progress reaches total.
                        int progress = TimeFormat.toProgressValue(progressBytes);
                        int total = TimeFormat.toProgressValue(totalBytes);
                        if (downloadProgressBar == null)
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(total);
                            downloadProgressBar.setProgress(progress);
                            // hide progress bar when progress reaches 100%
                            downloadProgressBar.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // An unknown total shows only the downloaded size and leaves the progress
                        // bar untouched.
                        setStatusMessage(TimeFormat.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Menu items are refreshed on every progress update for this file.
                    updateDownloadMenuItems();
                }
            } else if ("example.app.FileDownloader.broadcast.CANCELLED".equals(broadcast)) {
                // A cancelled download hides the progress bar and shows the CANCELLED status.
                String fromUrl = intent.getStringExtra("example.app.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0) && fromUrl.equals(getCurrentFileUrl())) {
                    setStatusText(CacheItem.Status.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            } else if ("example.app.FileDownloader.broadcast.ERROR".equals(broadcast)) {
                // A non-empty error message is shown in full; otherwise the generic ERROR label is
                // used.
                String fromUrl = intent.getStringExtra("example.app.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0) && fromUrl.equals(getCurrentFileUrl())) {
                    String errMsg = intent.getStringExtra("example.app.extra.ERROR_MESSAGE");
                    // Both error paths also hide the progress bar and refresh the menu items.
                    if ((errMsg != null) && (errMsg.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errMsg));
                    } else {
                        setStatusText(CacheItem.Status.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts: cache file loading, download completion, deletion,
     * cancellation, errors and status changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcast = intent.getAction();
            // Only the shared cache file and this podcast's file trigger a menu refresh once
            // loaded.
            if ("example.app.AudioCache.broadcast.LOADED".equals(broadcast)) {
                String filename = intent.getStringExtra("example.app.extra.FILENAME");
                // check for the shared or the podcast specific cache file
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast27463_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            } else if ("example.app.AudioCache.broadcast.DOWNLOADING".equals(broadcast)) {
                String fromUri = intent.getStringExtra("example.app.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
                    updateDownloadMenuItems();
                }
            } else if ("example.app.AudioCache.broadcast.DOWNLOADED".equals(broadcast) || "example.app.AudioCache.broadcast.ALREADY_IN_CACHE".equals(broadcast)) {
                // An already cached file is treated like a finished download.
                String fromUri = intent.getStringExtra("example.app.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    setStatusText(CacheItem.Status.DOWNLOADED);
                    // The cache entry is marked DOWNLOADED, with the service's current position
                    // stored as the resume index when the audio service is bound.
                    if ((audioCacheService != null) && (playlist != null)) {
                        int position = -1;
                        // getCurrentPosition is read without checking which track the service is
                        // on.
                        if (audioService != null) {
                            position = audioService.getCurrentPosition();
                        }
                        // position stays -1 only when the audio service is unbound, and then only
                        // the state is updated.
                        if (position != -1) {
                            audioCacheService.setItemIndexAndState(fromUri, position, CacheItem.Status.DOWNLOADED);
                        } else {
                            audioCacheService.setItemState(fromUri, CacheItem.Status.DOWNLOADED);
                        }
                    }
                }
            } else if ("example.app.AudioCache.broadcast.DELETED".equals(broadcast)) {
                // A deletion of the shown file shows a deleted message and a toast, then restores
                // the normal status after 4500 ms.
                String fromUri = intent.getStringExtra("example.app.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // The delayed refresh prefers the live playing or paused state and
                        // otherwise shows the cache state for the shown URI.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The service and cache fields are read when the Runnable runs, so
                                // a stop in between leaves them null and only the menu refresh
                                // applies.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.Status.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.Status.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getItemState(getCurrentFileUrl()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getItemState(getCurrentFileUrl()));
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500L);
                    }
                    // The toast uses the activity as context, while the message string comes from
                    // the broadcast's context.
                    Toast.makeText(Podcast27463_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("example.app.AudioCache.broadcast.CANCELLED".equals(broadcast)) {
                // Same cancellation display as the file downloader's CANCELLED broadcast, without
                // hiding the progress bar.
                String fromUri = intent.getStringExtra("example.app.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
                    setStatusText(CacheItem.Status.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if ("example.app.AudioCache.broadcast.ERROR".equals(broadcast)) {
                // Error text follows the same rule as FileDownloaderReceiver: the message extra
                // when present, otherwise the ERROR label.
                String fromUri = intent.getStringExtra("example.app.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
                    String errMsg = intent.getStringExtra("example.app.extra.ERROR_MESSAGE");
                    if ((errMsg != null) && (errMsg.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errMsg));
                    } else {
                        setStatusText(CacheItem.Status.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("example.app.AudioCache.broadcast.STATUS_CHANGE".equals(broadcast)) {
                // This action reports its URI in the FILE extra rather than FROM_URI.
                String file = intent.getStringExtra("example.app.extra.FILE");
                if ((file != null) && (file.length() > 0) && (file.equals(getCurrentFileUrl()))) {
                    String statusStr = intent.getStringExtra("example.app.extra.STATUS");
                    if (statusStr != null) {
                        // STATUS must be the name of a CacheItem.Status constant, because valueOf
                        // converts it; a missing STATUS extra is ignored.
                        CacheItem.Status status = CacheItem.Status.valueOf(statusStr);
                        setStatusText(status);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

}
