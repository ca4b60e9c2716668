/*
 * StreamMetadataTask is checked against a status page served by FeedServer. The fetch helper runs
 * the task on a stream URI under FeedServer.BASE and waits for its callback. The task's result
 * comes from the server's /7.html page: six numbers, then the title. With no page, the result is
 * null.
 */
package cloud.torviria.hassansaleh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamMetadataTaskTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /** The fields of the server's /7.html in their order; the title keeps its commas; no page gives null. */
    @Test
    public void readsTheStreamServersStatusPage() throws Exception {
        String page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,30,100,9,128,Tom &amp; Jo - Live, Loud</body></html>";
        // The page is served as ISO-8859-1 bytes.
        FeedServer.put("/7.html", "text/html", page.getBytes(StandardCharsets.ISO_8859_1), 0);
        StreamInfo info = (StreamInfo) fetch(FeedServer.BASE + "/;stream.mp3");
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(30, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        // The entity is decoded, and every comma after the sixth field stays in the title.
        assertEquals("Tom & Jo - Live, Loud", info.getStreamTitle());

        FeedServer.remove("/7.html");
        assertNull(fetch(FeedServer.BASE + "/;stream.mp3"));
    }

    private static Object fetch(String uri) throws Exception {
        // Slot 0 holds the value and slot 1 marks that the callback ran, so a null result can be
        // told apart from no call yet.
        Object[] result = new Object[2];
        new StreamMetadataTask((task, value) -> {
            result[0] = value;
            result[1] = Boolean.TRUE;
        }).execute(uri);
        // Polls until the callback has set the flag, with 10000 as the bound.
        Host.runUntil(() -> result[1] != null, 10000);
        return result[0];
    }
}
