/*
 * Checks that the screen opened by the launcher intent lists the feed served by FeedServer.
 * Host.setUp readies the feed and the bound services, the activity is built and set up, and the
 * system is run until the adapter holds both episodes.
 */
package cloud.torviria.hassansaleh;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @Test
    public void launcherScreenListsTheEpisodesOfTheFeed() throws Exception {
        Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        Podcast27463 screen = Robolectric.buildActivity(Podcast27463.class, launcher).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The list fills only after Host.runUntil has delivered started services and idled the
        // main looper, so the count is polled with up to 20 s of real time.
        Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2, 20000);
        EpisodeAdapter adapter = (EpisodeAdapter) list.getAdapter();
        assertEquals("Episode one", ((AudioItem) adapter.getItem(0)).title);
        assertEquals("Episode two", ((AudioItem) adapter.getItem(1)).title);
        assertEquals(FeedServer.BASE + "/audio/episode2.mp3", ((AudioItem) adapter.getItem(1)).uri);
    }
}
