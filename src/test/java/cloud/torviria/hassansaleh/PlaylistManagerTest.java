/*
 * Tests the playlist manager service by sending it its own action intents and reading the local
 * broadcasts it answers with. After Host.setUp, each test registers a receiver that collects every
 * answer in order. answer waits for the next answer and turns it into a short string of action and
 * status. expand publishes a placeholder playlist before asking the manager to fill it from the
 * feed and resource arrays, and the tests read the result through the manager's current playlist.
 */
package cloud.torviria.hassansaleh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The playlist manager's rules, driven with its own intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Taken from the manager itself, so the actions built here and the broadcasts filtered for
     * match its own names.
     */
    private static final String PREFIX = Podcast27463_PlaylistManager.getPrefix();
    private static final String EXTRA = "example.podcasts.PlaylistManager.extra.";
    private static final String FILE = "Podcast27463_playlist.json";

    /**
     * Every answer in arrival order; answer indexes into it by the count seen before waiting.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Host.setUp drops the LocalBroadcastManager instance, so the receiver must be registered
        // afterwards on the new instance or it would never hear the manager.
        Host.setUp();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregistering keeps this test's receiver from collecting broadcasts meant for a later
        // one.
        LocalBroadcastManager.getInstance(Host.app()).unregisterReceiver(receiver);
    }

    private Intent start(String action) {
        // Every action names the same file, so SAVE and LOAD in one test act on the same stored
        // playlist.
        Intent intent = new Intent(PREFIX + "action." + action, null, Host.app(), Podcast27463_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        return intent;
    }

    /** Publishes the screen's empty playlist and expands it from the arrays given. */
    private void expand(int files, int titles) {
        Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(Host.app());
        placeholder.id = "Podcast27463/podcast_playlist_0";
        Podcast27463_PlaylistManager.setCurrentPlaylist(placeholder.build());
        Intent intent = start("EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast27463_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast27463_track_types);
        Host.app().startService(intent);
    }

    /** The action and status of the manager's next answer. */
    private String answer() throws Exception {
        int seen = broadcasts.size();
        // Counts only answers that arrive after this call. For example, PREFIX +
        // "broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" gives "PLAYLIST_NOT_LOADED STALE",
        // and an answer without a status is just the action name.
        Host.runUntil(() -> broadcasts.size() > seen, 20000);
        Intent intent = broadcasts.get(seen);
        String status = intent.getStringExtra(EXTRA + "STATUS");
        return intent.getAction().substring(PREFIX.length() + "broadcast.".length()) + (status != null ? " " + status : "");
    }

    private Playlist expanded() throws Exception {
        expand(R.array.Podcast27463_track_files, R.array.Podcast27463_track_titles);
        assertEquals("PLAYLIST_EXPANDED", answer());
        return Podcast27463_PlaylistManager.getCurrentPlaylist();
    }

    @Test
    public void feedFieldsFillTheItemsAndThePlaylist() throws Exception {
        // The replace turns each 1:00 duration into 1:02:03, so the first item reads 1×3600 + 2×60
        // + 3 = 3723 seconds.
        FeedServer.setFeed(FeedServer.feed("Episode one", "Episode two").replace("1:00<", "1:02:03<"));
        Playlist playlist = expanded();
        assertEquals(2, playlist.size());
        AudioItem item = playlist.getItem(0);
        assertEquals(FeedServer.BASE + "/audio/episode1.mp3", item.uri);
        assertEquals("Episode one", item.title);
        assertEquals("About Episode one", item.description);
        assertEquals("Mon, 01 Jun 2026 10:00:00 +0000", item.pubDate);
        // The feed names the wrong day of the week for this one: the date still reads.
        assertEquals(1780394400000L, DateParser.parse(playlist.getItem(1).pubDate).getTime());
        assertEquals(3723, item.duration);
        assertEquals(61, playlist.getItem(1).duration);
        assertEquals("Host 1", item.artist);
        assertEquals("A podcast for tests", playlist.description);
        assertEquals(FeedServer.BASE + "/cover.png", playlist.cover);
        assertEquals("Test Author", playlist.author);
        assertEquals("Technology", playlist.category);
    }

    @Test
    public void staleFileIsNotLoadedUnlessMaxAgeIsZero() throws Exception {
        Playlist playlist = expanded();
        Host.app().startService(start("SAVE"));
        assertEquals("PLAYLIST_SAVED", answer());
        // Backdates the saved file by 25 hours (90,000,000 ms), and a plain LOAD refuses it as
        // STALE. A max age of 0 makes the same file load.
        Host.app().getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
        Host.app().startService(start("LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED STALE", answer());
        Intent fresh = start("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
        Host.app().startService(fresh);
        assertEquals("PLAYLIST_LOADED", answer());
        assertEquals(playlist.getItem(1), Podcast27463_PlaylistManager.getCurrentPlaylist().getItem(1));
    }

    @Test
    public void cancelStopsAnExpandingFetch() throws Exception {
        // A string of 600 'x' characters makes each title, and so the served feed, long.
        String title = new String(new char[600]).replace('\0', 'x');
        FeedServer.put(FeedServer.FEED_PATH, "application/rss+xml",
                FeedServer.feed(title, title).getBytes("UTF-8"), 1000);
        expand(R.array.Podcast27463_track_files, R.array.Podcast27463_track_titles);
        Playlist placeholder = Podcast27463_PlaylistManager.getCurrentPlaylist();
        // Hands the EXPAND intent to the manager before CANCEL is started, so the cancel reaches
        // an expansion already in progress.
        Host.deliver();
        Thread.sleep(300);
        Host.app().startService(start("CANCEL"));
        assertEquals("ERROR CANCELLED_EXPANDING", answer());
        Host.settle();
        // A cancelled expansion leaves the placeholder as the current playlist, the very same
        // object.
        assertSame(placeholder, Podcast27463_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void malformedFeedOrUnevenArraysExpandToNothing() throws Exception {
        // A feed cut off mid-item fails as ERROR_EXPANDING and leaves the placeholder empty.
        FeedServer.setFeed("<rss><channel><item><title>Cut short");
        expand(R.array.Podcast27463_track_files, R.array.Podcast27463_track_titles);
        assertEquals("ERROR ERROR_EXPANDING", answer());
        assertEquals(0, Podcast27463_PlaylistManager.getCurrentPlaylist().size());

        FeedServer.setFeed(FeedServer.feed("Episode one"));
        // Pairing the track files with an unrelated array for titles makes uneven arrays. The
        // manager still answers PLAYLIST_EXPANDED, but the playlist gets no items list at all.
        expand(R.array.Podcast27463_track_files, R.array.play_mode_entries);
        assertEquals("PLAYLIST_EXPANDED", answer());
        assertNull(Podcast27463_PlaylistManager.getCurrentPlaylist().items);
    }
}
