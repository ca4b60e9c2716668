/*
 * Tests the rules of AudioCacheMap under Robolectric: eviction past a size bound, merging one map
 * into another, status-change notification, and naming new cache files. Each test builds its own
 * map, and a null listener is accepted where deletions are not watched. The eviction test idles
 * the main looper in a loop until the delete listener has been heard or five seconds pass, so its
 * asserts run only after the deletion was reported.
 */
package cloud.torviria.hassansaleh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules of the cache records. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void pastTheBoundTheRecordUsedLongestAgoGoesWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Bound of two records; the listener joins the uri and the ok flag, so "a true" means
        // record a was dropped with ok true.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> deleted.add(uri + " " + ok));
        File file = File.createTempFile("episode", ".mp3");
        map.setItemCachePath("a", file.getPath());
        map.setItemFlag("a", true);
        map.setItemIndex("b", 1);
        // Reading a's state makes a the most recently used, so adding c next pushes out b instead.
        map.getItemState("a");
        map.setItemIndex("c", 2);
        assertEquals(-1, map.getItemIndex("b"));
        // Adding d now pushes out a, the record used longest ago, and only a, which has a cache
        // file, reaches the listener.
        map.setItemIndex("d", 3);
        for (long end = System.currentTimeMillis() + 5000; deleted.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("a true"), deleted);
        assertFalse(file.exists());
        assertEquals(-1, map.getItemIndex("a"));
        // EMPTY takes writes without keeping them: a state set there still reads back as NONE.
        AudioCacheMap.EMPTY.setItemState("x", CacheItem.Status.QUEUED);
        assertEquals(CacheItem.Status.NONE, AudioCacheMap.EMPTY.getItemState("x"));
    }

    @Test
    public void aMergeLaysWhatTheOtherRecordsHoldOverThese() {
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.setItemCachePath("a", "/podcasts/a.mp3");
        loaded.setItemFlag("a", true);
        loaded.setItemIndexAndState("a", 5, CacheItem.Status.DOWNLOADED);
        AudioCacheMap current = new AudioCacheMap(10, null);
        current.setItemIndex("a", 9);
        current.setItemState("b", CacheItem.Status.QUEUED);
        // After the merge, a keeps its file and DOWNLOADED from loaded, takes index 9 from
        // current, and b arrives with QUEUED.
        loaded.merge(current);
        assertTrue(loaded.isCached("a"));
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getItemState("a"));
        assertEquals(9, loaded.getItemIndex("a"));
        assertEquals(CacheItem.Status.QUEUED, loaded.getItemState("b"));
    }

    @Test
    public void onlyAChangeOfStatusIsTold() {
        List<CacheItem.Status> heard = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.statusListener = (uri, status) -> heard.add(status);
        map.setItemState("a", CacheItem.Status.QUEUED);
        map.setItemState("a", CacheItem.Status.DOWNLOADING);
        // Setting DOWNLOADING a second time is not heard, and neither is the index-only change
        // below; setItemIndexAndState is heard because its status differs.
        map.setItemState("a", CacheItem.Status.DOWNLOADING);
        map.setItemIndexAndState("a", 3, CacheItem.Status.DOWNLOADED);
        map.setItemIndex("a", 4);
        assertEquals(Arrays.asList(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING, CacheItem.Status.DOWNLOADED), heard);
    }

    @Test
    public void aNewFileIsNamedAfterTheUriAndNumberedWhenTheNameIsTaken() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The name is the uri's last path segment without its query, so "show.mp3?id=1" gives
        // "show.mp3".
        String first = map.getNewCacheFilePath("http://one.example/feed/show.mp3?id=1");
        assertEquals("show.mp3", new File(first).getName());
        map.setItemCachePath("http://one.example/feed/show.mp3?id=1", first);
        // Once a record holds show.mp3, the same name from another host gets "-1" before the
        // extension.
        assertEquals("show-1.mp3", new File(map.getNewCacheFilePath("http://two.example/show.mp3")).getName());
    }
}
