/*
 * Runs download, cancel, delete, resume and restart jobs end to end through the list and episode
 * screens, with the audio served by FeedServer. setUp marks external storage as mounted, launches
 * the list screen from the launcher intent and waits until both feed rows are shown. Context menu
 * choices are built by menuItem and passed straight to the screen, and results are polled with
 * Host.runUntil under a timeout. cache() is asked again each time, because the service instance
 * can change, as the restart test shows.
 */
package cloud.torviria.hassansaleh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The jobs of the download cache, run from the screens with the audio served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * These match the enclosure urls of FeedServer's default two-episode feed.
     */
    private static final String EPISODE1 = FeedServer.BASE + "/audio/episode1.mp3";
    private static final String EPISODE2 = FeedServer.BASE + "/audio/episode2.mp3";

    private ActivityController<Podcast27463> listController;
    private ActivityController<Podcast27463_Episode> episodeController;
    private Podcast27463 list;
    private Podcast27463_Episode episode;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        listController = Robolectric.buildActivity(Podcast27463.class, launcher).setup();
        list = listController.get();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
        // Up to 20 s for the feed to load; two rows are the two items of FeedServer's default
        // feed.
        Host.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2, 20000);
    }

    private static AudioCacheService cache() {
        return Host.service(AudioCacheService.class);
    }

    private void openEpisode(int index) throws Exception {
        list.onEpisodeSelected(index);
        // The intent the list started is built into a real episode screen, and Host.settle lets
        // its pending work run.
        episodeController = Robolectric.buildActivity(Podcast27463_Episode.class, shadowOf(list).getNextStartedActivity()).setup();
        episode = episodeController.get();
        Host.settle();
    }

    private String status() {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    /**
     * The tests pass the action as the group and the episode's row as the id; for example,
     * menuItem(12, 1) starts the second episode's download.
     */
    private static RoboMenuItem menuItem(int group, int id) {
        RoboMenuItem item = new RoboMenuItem(id);
        item.setGroupId(group);
        return item;
    }

    private static Intent nextPlay() {
        // Peeks rather than takes, so runUntil can poll it repeatedly; it gives null unless the
        // next started service intent is a PLAY.
        Intent intent = shadowOf(Host.app()).peekNextStartedService();
        return intent != null && "example.app.audio.action.PLAY".equals(intent.getAction()) ? intent : null;
    }

    @Test
    public void downloadAndPlayDownloadsWithProgressThenPlaysTheTrack() throws Exception {
        // 40 KiB with a 40 ms pause per KiB takes about 1.6 s, long enough for the "Downloading x
        // of y" status to be seen.
        FeedServer.put("/audio/episode1.mp3", "audio/mpeg", new byte[40 * 1024], 40);
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD_AND_PLAY.name()).commit();
        openEpisode(0);
        episode.findViewById(R.id.buttons).performClick();
        Host.runUntil(() -> status().matches("Downloading .+ of .+"), 10000);
        Notification notification = shadowOf((NotificationManager) Host.app()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
        // The notification's progress bar is expected to have 40960, the file's length, as its
        // maximum.
        assertEquals(40 * 1024, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        Host.runUntil(() -> nextPlay() != null, 10000);
        assertEquals(0, nextPlay().getIntExtra("example.app.extra.TRACK_INDEX", -1));
        assertTrue(cache().isDownloaded(EPISODE1));
        // The file on disk holds all 40960 bytes served.
        assertEquals(40 * 1024, new File(cache().getFilePath(EPISODE1)).length());
        assertEquals("Downloaded", status());
        AudioService player = Host.service(AudioService.class);
        Host.runUntil(() -> player.isPlaying() && player.isPlayingLocalFile(), 10000);
    }

    @Test
    public void cancelDownloadFromTheListStopsIt() throws Exception {
        // 64 KiB at 50 ms per KiB takes about 3.2 s, so the cancel arrives while the download is
        // still running.
        FeedServer.put("/audio/episode2.mp3", "audio/mpeg", new byte[64 * 1024], 50);
        list.onContextItemSelected(menuItem(12, 1));
        Host.runUntil(() -> cache().getItemState(EPISODE2) == CacheItem.Status.DOWNLOADING, 10000);
        // The path is read while downloading, so the partial file can be checked for removal after
        // the cancel.
        String path = cache().getFilePath(EPISODE2);
        list.onContextItemSelected(menuItem(13, 1));
        Host.runUntil(() -> cache().getItemState(EPISODE2) == CacheItem.Status.CANCELLED, 10000);
        assertFalse(cache().isDownloaded(EPISODE2));
        assertFalse(new File(path).exists());
    }

    @Test
    public void deleteDownloadDeletesTheFileAndTheScreensSaySo() throws Exception {
        list.onContextItemSelected(menuItem(12, 0));
        Host.runUntil(() -> cache().isDownloaded(EPISODE1), 10000);
        String path = cache().getFilePath(EPISODE1);
        assertTrue(new File(path).exists());
        openEpisode(0);
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        Host.runUntil(() -> "Deleted".equals(status()), 10000);
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(path).exists());
        assertFalse(cache().isDownloaded(EPISODE1));

        // The service is destroyed before a delete ends.
        list.onContextItemSelected(menuItem(12, 0));
        Host.runUntil(() -> cache().isDownloaded(EPISODE1), 10000);
        // The instance is kept so the same service gets the delete and then onDestroy; the map is
        // then found by its file name and is expected to lose the download afterwards.
        AudioCacheService service = cache();
        service.deleteCachedFile(EPISODE1);
        service.onDestroy();
        AudioCacheMap map = AudioCacheService.findCache("audio_cache.dat");
        Host.runUntil(() -> !map.isDownloaded(EPISODE1), 10000);
        assertFalse(new File(path).exists());
    }

    @Test
    public void aPlayResumesAtTheRememberedPositionAndRewindResetsIt() throws Exception {
        openEpisode(0);
        // Broadcasts a playback position of 12000 ms for the first episode, as the player does.
        LocalBroadcastManager.getInstance(Host.app()).sendBroadcast(new Intent("example.app.broadcast.POSITION_CHANGED")
                .putExtra("example.app.extra.FILE", EPISODE1).putExtra("example.app.extra.SEEK_POSITION", 12000));
        Host.settle();
        // Group 15 plays the first episode and is expected to seek to the remembered 12000 ms;
        // group 18 then sets its position back to 0.
        list.onContextItemSelected(menuItem(15, 0));
        assertEquals(12000, shadowOf(Host.app()).getNextStartedService().getIntExtra("example.app.extra.SEEK_TO", -1));
        list.onContextItemSelected(menuItem(18, 0));
        assertEquals(0, cache().getCacheIndex(EPISODE1));
    }

    @Test
    public void downloadsAndPositionsSurviveARestartOfTheService() throws Exception {
        list.onContextItemSelected(menuItem(12, 0));
        Host.runUntil(() -> cache().isDownloaded(EPISODE1), 10000);
        openEpisode(1);
        LocalBroadcastManager.getInstance(Host.app()).sendBroadcast(new Intent("example.app.broadcast.POSITION_CHANGED")
                .putExtra("example.app.extra.FILE", EPISODE2).putExtra("example.app.extra.SEEK_POSITION", 5000));
        Host.settle();
        AudioCacheService before = cache();
        episodeController.pause().stop().destroy();
        listController.pause().stop().destroy();
        // Destroying both screens is expected to bring a new service instance.
        Host.runUntil(() -> cache() != before, 10000);
        // The process ends once the saves asked for by then are written (the saver takes them in turn).
        List<String> failed = new ArrayList<>();
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                failed.add(intent.getStringExtra("example.app.extra.FILENAME"));
            }
        }, new IntentFilter("example.app.AudioCacheSaver.broadcast.ERROR") {{ addCategory(Intent.CATEGORY_DEFAULT); }});
        // The "end" save is queued after all earlier saves and is expected to fail, so hearing its
        // error means the earlier ones have been handled.
        Host.app().startService(new Intent(Host.app(), AudioCacheSaver.class).putExtra("example.app.extra.FILENAME", "end"));
        Host.runUntil(() -> failed.contains("end"), 10000);
        // With the cache registered under audio_cache.dat set to null, the final asserts expect
        // the saved download and position to be joined with the download made after this point.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Downloaded before a screen binds and names the cache file.
        Host.app().startService(new Intent("example.app.AudioCache.action.DOWNLOAD", null, Host.app(), AudioCacheService.class)
                .putExtra("example.app.extra.FROM_URI", EPISODE2));
        Host.runUntil(() -> cache().isDownloaded(EPISODE2), 10000);
        Robolectric.buildActivity(Podcast27463.class).setup();
        Host.runUntil(() -> cache().getCacheIndex(EPISODE2) == 5000 && cache().isDownloaded(EPISODE1), 10000);
        assertTrue(cache().isDownloaded(EPISODE2));
    }

    @Test
    public void aFailedDownloadEndsInAnErrorTheScreensShow() throws Exception {
        openEpisode(0);
        // With the path removed, FeedServer answers 404.
        FeedServer.remove("/audio/episode1.mp3");
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        Host.runUntil(() -> cache().getItemState(EPISODE1) == CacheItem.Status.ERROR, 10000);
        Host.settle();
        assertEquals("Error: The server answered 404 Not Found", status());
        assertEquals("The server answered 404 Not Found", ShadowToast.getTextOfLatestToast());
        // Served as text/html, the second attempt is expected to be refused as not audio.
        FeedServer.put("/audio/episode1.mp3", "text/html", new byte[100], 0);
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        Host.runUntil(() -> status().equals("Error: The server sent text/html, not audio"), 10000);
        assertFalse(cache().isDownloaded(EPISODE1));
    }

    @Test
    public void theServiceStaysInTheForegroundWhileAnyDownloadIsActive() throws Exception {
        // 64 KiB at 30 ms per KiB keeps the first download busy for about two seconds while the
        // second one waits in line.
        FeedServer.put("/audio/episode1.mp3", "audio/mpeg", new byte[64 * 1024], 30);
        list.onContextItemSelected(menuItem(12, 0));
        list.onContextItemSelected(menuItem(12, 1));
        Host.runUntil(() -> cache().getItemState(EPISODE1) == CacheItem.Status.DOWNLOADING, 10000);
        AudioCacheService service = cache();
        // While a download is active, stopIfIdle must not stop the service.
        AudioCacheService.stopIfIdle(list, service);
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Cancelled while it waits behind the first.
        service.cancelDownload(EPISODE2);
        Host.runUntil(() -> cache().getItemState(EPISODE2) == CacheItem.Status.CANCELLED, 10000);
        assertTrue(service.isDownloaded(EPISODE1));
        // With the first download done and the waiting one cancelled, the service is expected to
        // have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        // Already in the cache: nothing to download.
        service.download(EPISODE1, false);
        AudioCacheService.stopIfIdle(list, service);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
