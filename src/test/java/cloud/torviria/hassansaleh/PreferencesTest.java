/*
 * Robolectric tests of PodcastPreferences: the play-mode setting and the ways out. The first test
 * opens the preferences from the episode screen's menu, builds them from the intent that click
 * started, and changes the mode through the real list dialog with choose. It then restarts the
 * episode screen and checks that pressing play acts on the stored mode by starting FileDownloader
 * with autoplay. The preferences field holds the activity under test so playMode and choose can
 * reach its fragment. The second test checks the toolbar title and that Up and Back each finish
 * the activity.
 */
package cloud.torviria.hassansaleh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /**
     * Each test must set this before calling playMode or choose; both dereference it.
     */
    private PodcastPreferences preferences;

    private ListPreference playMode() {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        // The key must match the play mode preference's key, or the cast gets null and the summary
        // call fails.
        return (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    }

    /** Taps the play mode row and the entry in its dialog, then checks the summary and the stored mode. */
    private void choose(int entry, PlayMode mode) throws Exception {
        View window = preferences.getWindow().getDecorView();
        // Without a measure and layout pass the preference list has no child views, so
        // getChildAt(0) would return null.
        window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 720, 1280);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        // Child 0 is taken to be the play mode row, the first preference shown.
        fragment.getListView().getChildAt(0).performClick();
        Host.settle();
        // The row click opens the ListPreference dialog, which is the latest dialog at this point.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(items).performItemClick(entry);
        Host.settle();
        // The summary must be the entry text at the same index, e.g. entry 1 pairs with
        // DOWNLOAD_AND_PLAY.
        assertEquals(preferences.getResources().getStringArray(R.array.play_mode_entries)[entry],
                playMode().getSummary().toString());
        assertEquals(mode, PodcastPreferences.getPlayMode(preferences));
    }

    @Test
    public void theChosenPlayModeIsShownStoredAndPlayedBy() throws Exception {
        // The playlist from EpisodeScreenTest gives track(0) an episode to open.
        EpisodeScreenTest.putPlaylist();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<Podcast27463_Episode> episode =
                Robolectric.buildActivity(Podcast27463_Episode.class, EpisodeScreenTest.track(0)).setup();
        Host.settle();
        shadowOf(episode.get()).clickMenuItem(R.id.preferences);
        // Robolectric records the started activity but does not launch it, so the test builds the
        // preferences from this intent itself.
        Intent intent = shadowOf(episode.get()).getNextStartedActivity();
        // Stopping the episode screen as if covered means its later restart goes through the
        // lifecycle again and can pick up the changed mode.
        episode.pause().stop();
        preferences = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        Host.settle();
        assertEquals("Stream", playMode().getSummary().toString());
        // Choosing 1, 0, 1 checks both directions and leaves DOWNLOAD_AND_PLAY stored for the
        // episode screen.
        choose(1, PlayMode.DOWNLOAD_AND_PLAY);
        choose(0, PlayMode.STREAM);
        choose(1, PlayMode.DOWNLOAD_AND_PLAY);

        preferences.finish();
        episode.restart().start().resume();
        Host.settle();
        episode.get().findViewById(R.id.play).performClick();
        // Downloaded first, to play when done: no stream starts.
        Intent download = shadowOf(Host.app()).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        // The extra defaults to false here, so a download started without the autoplay flag fails
        // the test.
        assertTrue(download.getBooleanExtra("example.app.extra.AUTOPLAY", false));
    }

    @Test
    public void upAndBackCloseThePreferences() throws Exception {
        preferences = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals(preferences.getString(R.string.options_menu_preferences), preferences.getSupportActionBar().getTitle());
        shadowOf(preferences).clickMenuItem(android.R.id.home);
        assertTrue(preferences.isFinishing());
        // A fresh instance is needed because the first one is already finishing.
        preferences = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        preferences.onBackPressed();
        assertTrue(preferences.isFinishing());
    }
}
