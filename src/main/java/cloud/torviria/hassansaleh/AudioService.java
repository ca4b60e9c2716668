package cloud.torviria.hassansaleh;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** SKELETON: the player service; its behaviour is written under issue 4. */
public class AudioService extends Service {

    public enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    public int playerType;
    public int currentTrackIndex = -1;

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist playlist) { }
    public void setPlaylistChanged(boolean changed) { }
    public void setCacheEnabled(boolean enabled) { }
    public void setRepeatMode(Playlist.RepeatMode mode) { }
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    public State getState() { return State.Stopped; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return true; }
    public boolean isPrepared() { return false; }
    public boolean isStreaming() { return false; }
    public boolean isPlayingLocalFile() { return false; }
    public boolean hasTrack() { return false; }
    public AudioItem getCurrentItem() { return null; }
    public int getCurrentPosition() { return -1; }
    public int getDuration() { return 0; }
    public String getNowPlayingText() { return ""; }
    public void seekTo(int position) { }
    public String getPlayAction() { return "example.app.audio.action.PLAY"; }
    public String getPauseAction() { return "example.app.audio.action.PAUSE"; }
    public String getStopAction() { return "example.app.audio.action.STOP"; }
    public String getNextAction() { return "example.app.audio.action.NEXT"; }
    public String getPreviousAction() { return "example.app.audio.action.PREVIOUS"; }
}
