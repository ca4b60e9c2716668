/*
 * Drives the player service through the list screen, the episode screen and its own start intents,
 * then checks its state, position and playlist. Before each test Host.setUp resets shared state
 * and readies the bound services, and the service instance is taken from Host. Each step sends a
 * command, then either polls with Host.runUntil or moves the clock with Host.advance until the
 * service reports the state expected. Media last 60 s under Host's media info, which fixes the
 * positions and times the assertions use.
 */
package cloud.torviria.hassansaleh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private static final String EPISODE_2 = FeedServer.BASE + "/audio/episode2.mp3";

    /**
     * The AudioService instance Host created in setUp; the tests read its state directly.
     */
    private AudioService service;
    /** Stopped after each test, so their receivers leave the shared LocalBroadcastManager. */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        service = Host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume; the controller is kept so
        // tearDown can end it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** The list screen with the feed's two episodes, once the player holds its playlist. */
    private Podcast27463 listScreen() throws Exception {
        Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        Podcast27463 screen = open(Podcast27463.class, launcher);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The list and the player get the playlist separately, so the wait needs both: two rows in
        // the adapter and two items in the service's playlist. Otherwise a command sent from the
        // list could reach a service that has nothing to play.
        Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2
                && service.getPlaylist() != null && service.getPlaylist().size() == 2, 20000);
        return screen;
    }

    private static RoboMenuItem menuItem(int group, int id) {
        // The context menu handler reads the group as the command and the id as the track index.
        // The waits that follow each call show this: group 15 is followed by playing, 16 by
        // pausing and 17 by stopping.
        RoboMenuItem item = new RoboMenuItem(id);
        item.setGroupId(group);
        return item;
    }

    private void awaitPlaying(int track) throws Exception {
        // The service's own index and the playlist's current index must agree, so a track change
        // counts only once both have moved.
        Host.runUntil(() -> service.isPlaying() && service.currentTrackIndex == track
                && service.getPlaylist().getCurrentIndex() == track, 10000);
    }

    private static Playlist playlist(String id) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        playlist.items = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.uri = FeedServer.BASE + "/audio/episode" + i + ".mp3";
            builder.title = "Episode " + i;
            playlist.items.add(builder.build());
        }
        return playlist;
    }

    private static void send(String action, int trackIndex) {
        // startService only queues the intent; Host.deliver, run inside runUntil, settle or
        // advance, hands it to the service. Integer.MIN_VALUE means no index: the extra is left
        // out, as for NEXT.
        Intent intent = new Intent("example.app.audio.action." + action, null, Host.app(), AudioService.class);
        if (trackIndex != Integer.MIN_VALUE) {
            intent.putExtra("example.app.extra.TRACK_INDEX", trackIndex);
        }
        Host.app().startService(intent);
    }

    @Test
    public void listContextMenuPlaysTwoEpisodesThenPausesResumesAndStops() throws Exception {
        Podcast27463 screen = listScreen();
        screen.onContextItemSelected(menuItem(15, 0));
        awaitPlaying(0);
        assertEquals(FeedServer.BASE + "/audio/episode1.mp3", service.getCurrentItem().uri);
        assertTrue(service.isStreaming());

        screen.onContextItemSelected(menuItem(15, 1));
        awaitPlaying(1);
        assertEquals(EPISODE_2, service.getCurrentItem().uri);
        // Moves the clock 5 s so the pause below has a position of at least 5000 ms to hold.
        Host.advance(5000);

        screen.onContextItemSelected(menuItem(16, 1));
        Host.runUntil(service::isPaused, 10000);
        int position = service.getCurrentPosition();
        assertTrue(position >= 5000);
        // While paused, 5 more seconds of clock must leave the position exactly where it was.
        Host.advance(5000);
        assertEquals(position, service.getCurrentPosition());

        screen.onContextItemSelected(menuItem(15, 1));
        awaitPlaying(1);
        // Resuming the same track continues from the held position rather than restarting at zero.
        assertTrue(service.getCurrentPosition() >= position);

        screen.onContextItemSelected(menuItem(17, 1));
        Host.runUntil(service::isStopped, 10000);
        // After a stop the service reports -1 as its position, and the playlist records the
        // Stopped state.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(AudioService.State.Stopped, service.getPlaylist().state);
    }

    @Test
    public void listTransportButtonsDriveThePlayer() throws Exception {
        Podcast27463 screen = listScreen();
        screen.findViewById(R.id.play).performClick();
        awaitPlaying(0);
        screen.findViewById(R.id.next).performClick();
        awaitPlaying(1);
        screen.findViewById(R.id.prev).performClick();
        awaitPlaying(0);
        screen.findViewById(R.id.pause).performClick();
        Host.runUntil(service::isPaused, 10000);
        screen.findViewById(R.id.play).performClick();
        awaitPlaying(0);
        screen.findViewById(R.id.stop).performClick();
        Host.runUntil(service::isStopped, 10000);
        // Each click steps the repeat mode from OFF to ONE_TRACK, then to ALL_TRACKS, then back to
        // OFF.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
    }

    @Test
    public void listTimeAndBarFollowThePlayingEpisode() throws Exception {
        Podcast27463 screen = listScreen();
        TextView time = (TextView) screen.findViewById(R.id.time_current);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        screen.findViewById(R.id.play).performClick();
        awaitPlaying(0);
        Host.advance(5000);
        // 5000 ms of clock shows as 0:05. The bar's maximum is the 60000 ms duration Host gives
        // every medium, and the bar may trail the service by less than a second.
        assertEquals("0:05", time.getText().toString());
        assertEquals(Host.MEDIA_DURATION_MILLIS, bar.getMax());
        assertTrue(service.getCurrentPosition() - bar.getProgress() < 1000);

        screen.findViewById(R.id.pause).performClick();
        Host.runUntil(service::isPaused, 10000);
        int held = bar.getProgress();
        Host.advance(5000);
        // The paused time still reads 0:05 and the bar holds its progress after 5 more seconds.
        assertEquals("0:05", time.getText().toString());
        assertEquals(held, bar.getProgress());

        screen.onContextItemSelected(menuItem(15, 1));
        awaitPlaying(1);
        Host.advance(2000);
        // Switching to track 1 restarts the shown time, so 2 s of play reads 0:02.
        assertEquals("0:02", time.getText().toString());
        assertTrue(service.getCurrentPosition() - bar.getProgress() < 1000);
    }

    @Test
    public void listOptionsMenuStopsGoesToTheCurrentTrackAndSetsRepeat() throws Exception {
        Podcast27463 screen = listScreen();
        // With nothing playing, going to the current track only shows the no_current_track toast
        // and opens nothing.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        screen.onContextItemSelected(menuItem(15, 1));
        awaitPlaying(1);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // Once track 1 plays, the same item starts the episode screen with TRACK_INDEX 1.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast27463_Episode.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        Host.runUntil(service::isStopped, 10000);
    }

    @Test
    public void episodeScreenPlaysPausesSeeksFollowsTheTrackAndShowsAnError() throws Exception {
        // The episode screen takes its playlist from the manager's current playlist, so the
        // playlist is published before the screen opens. The wait then lets the service receive
        // it.
        Podcast27463_PlaylistManager.setCurrentPlaylist(playlist("episodes"));
        Intent intent = new Intent(Host.app(), Podcast27463_Episode.class).putExtra("TRACK_INDEX", 0);
        Podcast27463_Episode screen = open(Podcast27463_Episode.class, intent);
        Host.runUntil(() -> service.getPlaylist() != null, 10000);
        View play = screen.findViewById(R.id.play);
        View pause = screen.findViewById(R.id.pause);

        play.performClick();
        awaitPlaying(0);
        Host.advance(3000);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertTrue(seekBar.getProgress() >= 2000);

        pause.performClick();
        Host.runUntil(service::isPaused, 10000);
        assertEquals(View.VISIBLE, play.getVisibility());
        // Calls the listener directly with fromUser true, as a drag to 30000 ms would, while the
        // track is paused; settle gives the seek time to reach the service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        Host.settle();
        assertEquals(30000, service.getCurrentPosition());

        play.performClick();
        awaitPlaying(0);
        assertTrue(service.getCurrentPosition() >= 30000);

        // Makes the player fail with an IOException when it is given episode 2's address. NEXT
        // then moves to that track, and the service stops while the screen shows the ERROR label
        // and still names Episode 2.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EPISODE_2), new IOException());
        send("NEXT", Integer.MIN_VALUE);
        TextView status = (TextView) screen.findViewById(R.id.status_text);
        String error = CacheItem.Status.ERROR.getLabel(screen);
        Host.runUntil(() -> service.isStopped() && error.equals(status.getText().toString()), 10000);
        assertEquals("Episode 2", ((TextView) screen.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void aFinishedTrackAdvancesByTheRepeatAndShuffleModes() throws Exception {
        Playlist playlist = playlist("rules");
        service.setPlaylist(playlist);

        // Track 1 is the last of two, so with repeat off, running 61000 ms (duration plus a
        // second) past its start ends playback.
        send("PLAY", 1);
        awaitPlaying(1);
        Host.advance(Host.MEDIA_DURATION_MILLIS + 1000);
        assertTrue("repeat off stops after the last track", service.isStopped());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send("PLAY", 1);
        awaitPlaying(1);
        // With ALL_TRACKS the end of track 1 wraps to track 0.
        Host.advance(Host.MEDIA_DURATION_MILLIS + 1000);
        awaitPlaying(0);

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK track 0 starts again, so its position is back under 5 s.
        Host.advance(Host.MEDIA_DURATION_MILLIS + 1000);
        awaitPlaying(0);
        assertTrue(service.getCurrentPosition() < 5000);

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // Shuffle with repeat off moves on from track 0; with two tracks the test expects track 1.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Host.advance(Host.MEDIA_DURATION_MILLIS + 1000);
        awaitPlaying(1);
    }

    @Test
    public void playTakesAnIndexInRangeOnly() throws Exception {
        service.setPlaylist(playlist("bounds"));
        // Index 2 is past the two items (0 and 1): the service stays stopped with no current
        // index. An index of -1 is expected to start track 0.
        send("PLAY", 2);
        Host.settle();
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPlaylist().getCurrentIndex());
        send("PLAY", -1);
        awaitPlaying(0);
    }

    @Test
    public void playOfAnotherPlaylistLoadsItThroughTheManagerFirst() throws Exception {
        Playlist saved = playlist("saved");
        // The saved file holds playlist "saved" while the service holds "other". The pending
        // intent names "saved", so the service must load it through the manager before playing its
        // track 1.
        new Playlist.PlaylistFile(saved).save(Host.app(), "Podcast27463_playlist.json");
        service.setPlaylist(playlist("other"));
        Podcast27463.buildPlayPendingIntent(Host.app(), saved, 1, "Episode 2", 1).send();
        awaitPlaying(1);
        assertEquals("saved", service.getPlaylist().id);

        Playlist held = service.getPlaylist();
        // Loading the same file again replaces the playlist object, yet the track index and the
        // Playing state are carried over to the new one.
        Host.app().startService(Podcast27463_PlaylistManager.createLoadIntent(Host.app(), "Podcast27463_playlist.json"));
        Host.runUntil(() -> service.getPlaylist() != held, 10000);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getPlaylist().state);
    }
}
