/*
 * Tests the episode list screen: a tap opens the episode, a long-press menu choice starts
 * playback, and each row's status text is built from the playing state or the cache. setUp
 * launches the screen from the launcher intent and waits until the two feed rows are shown. row()
 * lays out the RecyclerView by hand at a fixed 720 by 1000 size before each read, so that its rows
 * are attached as children and can be looked up.
 */
package cloud.torviria.hassansaleh;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EpisodeListTest {

    private Podcast27463 screen;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        screen = Robolectric.buildActivity(Podcast27463.class, launcher).setup().get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2, 20000);
        Host.settle();
    }

    private View row(int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1000);
        // A child index equals the adapter position here only because both rows fit without
        // scrolling.
        return list.getChildAt(position);
    }

    private String status(int position) {
        return ((TextView) row(position).findViewById(R.id.episode_status)).getText().toString();
    }

    @Test
    public void tapOpensTheEpisodeAndRowsShowWhatPlays() throws Exception {
        row(1).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast27463_Episode.class.getName(), intent.getComponent().getClassName());
        // TRACK_INDEX carries the tapped row's position.
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));

        // The list handed its playlist over; the player marks its state and track there.
        Playlist playlist = Podcast27463_PlaylistManager.getCurrentPlaylist();
        playlist.setCurrentIndex(1);
        playlist.state = AudioService.State.Paused;
        list.getAdapter().notifyDataSetChanged();
        assertEquals("Episode two", ((TextView) row(1).findViewById(R.id.episode_title)).getText().toString());
        assertEquals(CacheItem.Status.PAUSED.getLabel(screen), status(1));
        // A row that is not the current track shows an empty status.
        assertEquals("", status(0));
        playlist.state = AudioService.State.Playing;
        list.getAdapter().notifyDataSetChanged();
        assertEquals(CacheItem.Status.PLAYING.getLabel(screen), status(1));
    }

    @Test
    public void longPressMenuChoiceReachesTheScreen() throws Exception {
        row(1).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int stream = 0;
        // The dialog's items are searched for the stream label, so the test does not depend on the
        // item's position.
        while (!screen.getString(R.string.audio_context_menu_stream).equals(items.getAdapter().getItem(stream).toString())) {
            stream++;
        }
        shadowOf(items).performItemClick(stream);
        Intent play = shadowOf(Host.app()).getNextStartedService();
        assertEquals("example.app.audio.action.PLAY", play.getAction());
        // The stream choice starts the PLAY service for the long-pressed row, index 1.
        assertEquals(1, play.getIntExtra("example.app.extra.TRACK_INDEX", -1));
    }

    @Test
    public void rowsShowTheCacheStateAndPosition() throws Exception {
        final String uri = FeedServer.BASE + "/audio/episode1.mp3";
        EpisodeAdapter adapter = (EpisodeAdapter) list.getAdapter();
        // A stub cache: the first episode is downloaded with a position of 61000 ms, and any other
        // uri reads as DOWNLOADING.
        adapter.setCache(new AudioCacheContract() {
            public int getCacheIndex(String key) {
                return key.equals(uri) ? 61000 : -1;
            }

            public CacheItem.Status getItemState(String key) {
                return key.equals(uri) ? CacheItem.Status.STOPPED : CacheItem.Status.DOWNLOADING;
            }

            public boolean isDownloaded(String key) {
                return key.equals(uri);
            }
        });
        // A downloaded row shows the DOWNLOADED label rather than its STOPPED state, then two
        // spaces and the position: 61000 ms gives "1:01".
        assertEquals(CacheItem.Status.DOWNLOADED.getLabel(screen) + "  1:01", status(0));
        assertEquals(CacheItem.Status.DOWNLOADING.getLabel(screen), status(1));
    }
}
