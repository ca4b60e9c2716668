/*
 * Tests the episode screen: what it shows for the track it was opened or sent to, the options
 * menu, and up and back navigation. putPlaylist builds a two-episode playlist and makes it the
 * current one, as the list screen's hand-over would, and each test then opens the screen at track
 * 0 and settles. The static playlist is kept so that tests can change its current index after the
 * screen is open.
 */
package cloud.torviria.hassansaleh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {

    static Playlist playlist;
    private ActivityController<Podcast27463_Episode> controller;

    /** The list screen's hand-over: two episodes as the current playlist. */
    static void putPlaylist() throws Exception {
        Host.setUp();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast27463/podcast_playlist_0", "Test");
        expander.activityClassName = "com.example.app.Podcast27463_Episode";
        expander.items = new ArrayList<AudioItem>();
        String[] titles = {"First", "Second"};
        for (int i = 0; i < 2; i++) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = FeedServer.BASE + "/audio/episode" + (i + 1) + ".mp3";
            item.title = titles[i];
            item.description = i == 0 ? null : "About the second";
            // The first episode is dated three hours ago so its date reads as "3 h… ago"; the
            // second has an empty date.
            item.pubDate = i == 0 ? new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US)
                    .format(new Date(System.currentTimeMillis() - 3 * 3600000L)) : "";
            // Durations are in seconds: 90 shows as "1:30" with a seek bar maximum of 90000 ms,
            // and 3725 is 1 h, 2 min and 5 s, so "1:02:05".
            item.duration = i == 0 ? 90 : 3725;
            expander.items.add(item.build());
        }
        playlist = expander.build();
        Podcast27463_PlaylistManager.setCurrentPlaylist(playlist);
    }

    static Intent track(int index) {
        return new Intent(Host.app(), Podcast27463_Episode.class).putExtra("TRACK_INDEX", index);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Before
    public void setUp() throws Exception {
        putPlaylist();
        controller = Robolectric.buildActivity(Podcast27463_Episode.class, track(0)).setup();
        Host.settle();
    }

    @Test
    public void showsTheEpisodeItWasOpenedOrSentTo() throws Exception {
        Podcast27463_Episode screen = controller.get();
        assertEquals(screen.getString(R.string.Podcast27463_activity_title), screen.getSupportActionBar().getTitle());
        assertEquals("First", text(screen, R.id.title_text));
        assertEquals("1 of 2", text(screen, R.id.track_text));
        assertTrue(text(screen, R.id.date_text), text(screen, R.id.date_text).matches("3 h.* ago"));
        // The first episode's null description shows the no_description text.
        assertEquals(screen.getString(R.string.no_description), text(screen, R.id.description_text));
        assertEquals("1:30", text(screen, R.id.time_total));
        assertEquals(90000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(screen.findViewById(R.id.music_controls).findViewById(R.id.play).isShown());

        controller.newIntent(track(1));
        assertEquals("Second", text(screen, R.id.title_text));
        assertEquals("2 of 2", text(screen, R.id.track_text));
        assertEquals("About the second", text(screen, R.id.description_text));
        assertEquals("1:02:05", text(screen, R.id.time_total));
        // Track 2 is past the end of the playlist, and the screen is expected to stay on the
        // second episode.
        controller.newIntent(track(2));
        assertEquals("Second", text(screen, R.id.title_text));

        // After a recreate, the screen is expected to still show the track it was last sent to.
        screen = controller.recreate().get();
        Host.settle();
        assertEquals("Second", text(screen, R.id.title_text));
        assertEquals("2 of 2", text(screen, R.id.track_text));
    }

    @Test
    public void optionsMenuGoesToTheCurrentTrackAndThePreferences() throws Exception {
        Podcast27463_Episode screen = controller.get();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // No current index has been set yet, so the screen only shows a toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        playlist.setCurrentIndex(1);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // With index 1 now current, the same menu item moves the screen to the second episode.
        assertEquals("Second", text(screen, R.id.title_text));

        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upGoesToTheListAndBackCloses() throws Exception {
        Podcast27463_Episode screen = controller.get();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        // Up finishes the episode screen and starts the list screen.
        assertEquals(Podcast27463.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        screen = Robolectric.buildActivity(Podcast27463_Episode.class, track(0)).setup().get();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
