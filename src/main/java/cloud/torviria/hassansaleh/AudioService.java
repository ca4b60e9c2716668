package cloud.torviria.hassansaleh;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player: a started and bound service that plays the tracks of the playlist it is given with
 * a MediaPlayer, from the downloaded copy when caching is on and the cache holds one, streaming
 * otherwise. It moves the playlist's current index and state with it, and tells the screens what
 * it does through local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    public enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION = "example.app.audio.action.";
    private static final String EXTRA = "example.app.extra.";
    private static final String BROADCAST = "example.app.broadcast.";
    /** The cache file both screens select; its downloaded copies are played instead of the stream. */
    private static final String CACHE_FILE = "audio_cache.dat";
    /** How often a playing track reports its position, so the screens remember it. */
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /** The running instance, for the playlist manager's static calls. Main thread only. */
    private static AudioService running;

    public int playerType;
    /** The index of the loaded track in the playlist, -1 for none. */
    public int currentTrackIndex = -1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private boolean prepared;
    /** A position to go to once the loaded track is prepared; 0 or less for none. */
    private int pendingSeek;
    private boolean streaming;
    private State state = State.Stopped;
    private Playlist playlist;
    /** Set when the playlist was replaced since the loaded track was picked from it. */
    private boolean playlistChanged;
    /** Whether a track the audio cache holds plays from the downloaded file; on unless turned off. */
    private boolean cacheEnabled = true;
    private AudioItem currentItem;
    private String nowPlayingText;
    /** Waits for the playlist a PLAY named, while the playlist manager loads it. */
    private BroadcastReceiver loadReceiver;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == State.Playing) {
                broadcastPosition(player.getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /** The manager loaded a copy of a playlist: a service playing that list goes on with the copy. */
    public static void onPlaylistLoaded(Playlist playlist) {
        takeCopy(playlist);
    }

    /** The manager expanded a playlist anew: a service playing that list goes on with the copy. */
    public static void onPlaylistExpanded(Playlist playlist) {
        takeCopy(playlist);
    }

    /** Called from the manager's worker thread; the switch is made on the main thread. */
    private static void takeCopy(final Playlist copy) {
        if (copy == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service != null && service.playlist != copy && copy.isSameAs(service.playlist)) {
                    service.switchToCopy(copy);
                }
            }
        });
    }

    /** Carries the current track (found by its uri, else by index) and the state to the copy. */
    private void switchToCopy(Playlist copy) {
        int index = currentItem != null ? copy.indexOf(currentItem.uri) : -1;
        copy.setCurrentIndex(index != -1 ? index : playlist.getCurrentIndex());
        copy.state = state;
        playlist = copy;
        if (currentItem != null) {
            currentTrackIndex = copy.getCurrentIndex();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (loadReceiver != null) {
            broadcaster.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.hasExtra(EXTRA + "PLAYER_TYPE")) {
                playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            }
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL) != -1) {
                    load(playlist.getCurrentIndex(), 0);
                }
            } else if (getPreviousAction().equals(action)) {
                if (playlist != null && playlist.previous() != -1) {
                    load(playlist.getCurrentIndex(), 0);
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX (-1: the current track, else the first) from SEEK_TO. The track already
     * loaded resumes; an index out of range is ignored. A PLAYLIST_ID the service does not hold is
     * loaded through the playlist manager first.
     */
    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            loadPlaylist(intent, playlistId);
            return;
        }
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        if (index == -1) {
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
        boolean loaded = player != null && (playlistChanged
                ? playlist.getItem(index).isSameItem(currentItem)
                : index == currentTrackIndex);
        if (!loaded) {
            load(index, seekTo);
            return;
        }
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        playlistChanged = false;
        if (seekTo >= 0) {
            seekTo(seekTo);
        }
        if (state == State.Paused) {
            if (prepared) {
                player.start();
                setState(State.Playing);
            } else {
                setState(State.Preparing);
            }
        }
    }

    /** Sends PLAYLIST_LOAD_INTENT, and plays the intent once the manager has loaded the list. */
    private void loadPlaylist(final Intent intent, final String playlistId) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        if (loadIntent == null || prefix == null) {
            return;
        }
        String title = intent.getStringExtra(EXTRA + "TITLE");
        if (title != null) {
            nowPlayingText = title;
            broadcaster.sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
        }
        if (loadReceiver != null) {
            broadcaster.unregisterReceiver(loadReceiver);
        }
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                Playlist loaded = Podcast27463_PlaylistManager.getCurrentPlaylist();
                if (loaded != null && playlistId.equals(loaded.id)) {
                    broadcaster.unregisterReceiver(this);
                    loadReceiver = null;
                    setPlaylist(loaded);
                    play(intent);
                }
            }
        };
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.registerReceiver(loadReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            broadcaster.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    /** Makes track index current and starts preparing it; it plays from seekTo once prepared. */
    private void load(int index, int seekTo) {
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        currentItem = item;
        playlistChanged = false;
        pendingSeek = seekTo;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        Intent trackChanged = new Intent(BROADCAST + "TRACK_CHANGED");
        trackChanged.putExtra(EXTRA + "TRACK_INDEX", index);
        broadcaster.sendBroadcast(trackChanged);
        broadcaster.sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
        setState(State.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(item);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE);
        streaming = false;
        if (cacheEnabled && cache != null && cache.isDownloaded(item.uri)) {
            player.setDataSource(cache.getItemPath(item.uri));
        } else if (item.isAsset()) {
            String folder = playlist.folder;
            AssetFileDescriptor fd = getAssets().openFd(
                    folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
        } else {
            streaming = item.isRemote();
            player.setDataSource(item.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (pendingSeek > 0) {
            player.seekTo(pendingSeek);
        }
        if (state == State.Preparing) {
            player.start();
            setState(State.Playing);
        }
    }

    /** A finished track gives way to the one the playlist's repeat and shuffle modes pick. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        broadcastPosition(0);
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_FINISHED) != -1) {
            load(playlist.getCurrentIndex(), 0);
        } else {
            releasePlayer();
            setState(State.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /** The loaded track cannot be played: stops, and tells the screens in an ERROR broadcast. */
    private void fail() {
        releasePlayer();
        setState(State.Stopped);
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_unable_to_play, nowPlayingText));
        broadcaster.sendBroadcast(intent);
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
            broadcastPosition(player.getCurrentPosition());
        } else if (state == State.Preparing) {
            setState(State.Paused);
        }
    }

    /** Stops and unloads the track; its position is broadcast first, so the screens keep it. */
    private void stop() {
        if (prepared) {
            broadcastPosition(player.getCurrentPosition());
        }
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(State state) {
        this.state = state;
        if (playlist != null) {
            playlist.state = state;
        }
        handler.removeCallbacks(positionUpdater);
        if (state == State.Playing) {
            handler.postDelayed(positionUpdater, POSITION_INTERVAL_MILLIS);
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.putExtra(EXTRA + "FILE", currentItem.uri);
        intent.putExtra(EXTRA + "SEEK_POSITION", position);
        broadcaster.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        if (playlist != this.playlist) {
            playlistChanged = true;
        }
        this.playlist = playlist;
    }

    /** Says the playlist's tracks may no longer stand where the loaded track was picked. */
    public void setPlaylistChanged(boolean changed) {
        playlistChanged = changed;
    }

    /** Whether tracks the cache has downloaded are played from their copy. */
    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return player != null && streaming;
    }

    public boolean isPlayingLocalFile() {
        return player != null && !streaming;
    }

    /** Whether a track is loaded or was last played. */
    public boolean hasTrack() {
        return currentItem != null;
    }

    /** The track loaded or last played, or AudioItem.empty() before any. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    /** Milliseconds into the loaded track, or -1 when none is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, or 0 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public String getNowPlayingText() {
        return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    /** Goes to position (ms) in the loaded track, or there once it is prepared. */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            broadcastPosition(position);
        } else if (player != null) {
            pendingSeek = position;
        }
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }
}
