/*
 * Robolectric tests drive the Podcast27463 list screen through its lifecycle and check its rows
 * and refresh item against the feed FeedServer serves and the state Podcast27463_PlaylistManager
 * reports. Every test begins with Host.setUp. The open helper then builds the screen and polls
 * until it has rows and the status reads SAVED, so later steps start from a stored list. The tests
 * then change the feed or the saved file, or tap refresh, and poll with Host.runUntil until the
 * screen reacts, each wait bounded by 20000.
 */
package cloud.torviria.hassansaleh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The list screen's playlist jobs: a second start, refresh, leaving and coming back. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /** Opens the list screen and waits until it shows the episodes and the manager saved them. */
    private ActivityController<Podcast27463> open() throws Exception {
        ActivityController<Podcast27463> screen = Robolectric.buildActivity(Podcast27463.class).setup();
        // Rows alone could appear before the manager has written the list; the status check makes
        // sure a saved copy exists before a test destroys or pauses the screen.
        Host.runUntil(() -> titles(screen.get()).size() > 0 && status() == PlaylistStatus.SAVED, 20000);
        return screen;
    }

    private static List<String> titles(Podcast27463 screen) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        // With no adapter yet the loop does not run and an empty list comes back, so the size() >
        // 0 polls keep waiting instead of throwing.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // The casts assume an EpisodeAdapter holding AudioItem entries; any other adapter or
            // item type throws ClassCastException here.
            titles.add(((AudioItem) ((EpisodeAdapter) adapter).getItem(i)).title);
        }
        return titles;
    }

    private static PlaylistStatus status() {
        return Podcast27463_PlaylistManager.getStatus(Host.app());
    }

    private static Menu menu(Podcast27463 screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private static boolean spinning(Podcast27463 screen) {
        // The spinner is read as the refresh item's expanded action view, so refresh counts as
        // running exactly while that view is expanded.
        return menu(screen).findItem(R.id.refresh).isActionViewExpanded();
    }

    @Test
    public void secondStartShowsTheSavedListWithoutFetchingTheFeed() throws Exception {
        // The first run saves the list from the feed as it stands, and the screen is fully
        // destroyed before the feed changes.
        open().pause().stop().destroy();
        // If the second start fetched the feed, these three new titles would replace the saved
        // ones.
        FeedServer.setFeed(FeedServer.feed("New one", "New two", "New three"));
        Podcast27463 screen = Robolectric.buildActivity(Podcast27463.class).setup().get();
        Host.runUntil(() -> titles(screen).size() > 0, 20000);
        // Settling after rows appear gives any late fetch time to overwrite the list before the
        // check.
        Host.settle();
        assertEquals(Arrays.asList("Episode one", "Episode two"), titles(screen));
    }

    @Test
    public void refreshSpinsUntilTheChangedFeedShowsOrCannotBeFetched() throws Exception {
        Podcast27463 screen = open().get();
        assertFalse(spinning(screen));
        FeedServer.setFeed(FeedServer.feed("Episode one", "Episode two", "Episode three"));
        // Acting on the refresh item as if it were tapped must expand the spinner at once, before
        // any fetch completes.
        menu(screen).performIdentifierAction(R.id.refresh, 0);
        assertTrue(spinning(screen));
        // A third row proves the changed feed arrived; settling then lets the spinner collapse.
        Host.runUntil(() -> titles(screen).size() == 3, 20000);
        Host.settle();
        assertFalse(spinning(screen));

        // With the feed gone the refresh fails, yet the spinner must still stop, the status must
        // read ERROR_EXPANDING and the three earlier rows must stay.
        FeedServer.remove(FeedServer.FEED_PATH);
        menu(screen).performIdentifierAction(R.id.refresh, 0);
        assertTrue(spinning(screen));
        Host.runUntil(() -> !spinning(screen), 20000);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals("Episode three", titles(screen).get(2));
    }

    @Test
    public void leavingSavesTheListAndComingBackReloadsIt() throws Exception {
        ActivityController<Podcast27463> screen = open();
        File file = Host.app().getFileStreamPath("Podcast27463_playlist.json");
        // Deleting the saved file after open means any file found later was written by leaving the
        // screen; the assert also proves it existed.
        assertTrue(file.delete());
        screen.pause().stop();
        Host.runUntil(() -> file.exists() && status() == PlaylistStatus.SAVED, 20000);
        String json = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // The feed still says "Episode two", so "Edited two" can only reach the list by reloading
        // this file on return.
        Files.write(file.toPath(), json.replace("Episode two", "Edited two").getBytes("UTF-8"));
        screen.restart().resume();
        Host.runUntil(() -> titles(screen.get()).contains("Edited two"), 20000);
    }
}
