/*
 * Serves the podcast feed and its audio over the JDK's HttpServer on the loopback address, port
 * 18463. Responses sit in a concurrent map keyed by request path; the tests add, replace or remove
 * them while the server's threads read them. start resets that map to a default feed of two
 * episodes with 32 KiB and 48 KiB of zero bytes, and creates the server only on its first call, so
 * later calls only reset the content. handle writes each body in 1 KiB pieces, pausing after each
 * one when a delay is set.
 */
package cloud.torviria.hassansaleh;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * The podcast's server for tests and runs, on 127.0.0.1 at the port the test resources name:
 * the feed, and each episode's audio. Paths not put here answer 404.
 */
final class FeedServer {

    static final String BASE = "http://127.0.0.1:18463";
    static final String FEED_PATH = "/feed.xml";

    /**
     * A concurrent map, because server threads from the pool read it while the test thread writes.
     */
    private static final Map<String, Response> responses = new ConcurrentHashMap<>();
    /**
     * Kept across calls to start, so the port is bound once and the server is not stopped here.
     */
    private static HttpServer server;

    static final class Response {
        final String contentType;
        final byte[] body;
        /** Pause after each 1 KiB written, so that a download can be caught halfway. */
        final long delayPerKibMillis;

        Response(String contentType, byte[] body, long delayPerKibMillis) {
            this.contentType = contentType;
            this.body = body;
            this.delayPerKibMillis = delayPerKibMillis;
        }
    }

    private FeedServer() {
    }

    /** Starts the server once, and lays out the default feed of two episodes. */
    static synchronized void start() throws IOException {
        // Clears every path, including any a previous test put or removed, before laying out the
        // defaults.
        responses.clear();
        setFeed(feed("Episode one", "Episode two"));
        put("/audio/episode1.mp3", "audio/mpeg", new byte[32 * 1024], 0);
        put("/audio/episode2.mp3", "audio/mpeg", new byte[48 * 1024], 0);
        if (server == null) {
            // A backlog of 0 leaves the queue length to the system default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18463), 0);
            server.createContext("/", FeedServer::handle);
            // A cached pool serves requests in parallel, so a slow, paused download does not hold
            // up the feed or a second download.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    /**
     * Replaces any response already at that path.
     */
    static void put(String path, String contentType, byte[] body, long delayPerKibMillis) {
        responses.put(path, new Response(contentType, body, delayPerKibMillis));
    }

    static void remove(String path) {
        responses.remove(path);
    }

    static void setFeed(String xml) {
        put(FEED_PATH, "application/rss+xml", xml.getBytes(StandardCharsets.UTF_8), 0);
    }

    /** An RSS feed whose episode i has the title given, audio at /audio/episode(i+1).mp3. */
    static String feed(String... titles) {
        // The itunes duration is "1:0" plus the index, so the first two episodes get "1:00" and
        // "1:01"; each enclosure states a length of 1 whatever the real body size.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>Test podcast</title><description>A podcast for tests</description>"
                + "<itunes:author>Test Author</itunes:author><itunes:image href=\"" + BASE + "/cover.png\"/>"
                + "<itunes:category text=\"Technology\"/>");
        for (int i = 0; i < titles.length; i++) {
            xml.append("<item><title>").append(titles[i]).append("</title>")
                    .append("<description>About ").append(titles[i]).append("</description>")
                    .append("<pubDate>Mon, 0").append(i + 1).append(" Jun 2026 10:00:00 +0000</pubDate>")
                    .append("<itunes:duration>1:0").append(i).append("</itunes:duration>")
                    .append("<itunes:author>Host ").append(i + 1).append("</itunes:author>")
                    .append("<enclosure url=\"").append(BASE).append("/audio/episode").append(i + 1)
                    .append(".mp3\" type=\"audio/mpeg\" length=\"1\"/></item>");
        }
        return xml.append("</channel></rss>").toString();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Response response = responses.get(exchange.getRequestURI().getPath());
        try {
            if (response == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", response.contentType);
            // Content-Length is the whole body, sent before any bytes are written.
            exchange.sendResponseHeaders(200, response.body.length);
            OutputStream out = exchange.getResponseBody();
            // For example, 40 KiB with a 40 ms delay is written as 40 pieces with a pause after
            // each one, about 1.6 s in all.
            for (int offset = 0; offset < response.body.length; offset += 1024) {
                out.write(response.body, offset, Math.min(1024, response.body.length - offset));
                out.flush();
                if (response.delayPerKibMillis > 0) {
                    Thread.sleep(response.delayPerKibMillis);
                }
            }
            out.close();
        } catch (InterruptedException | IOException e) {
            // The client went away, as a cancelled download does.
        } finally {
            // Closing in finally ends the exchange on every path, including the 404 and an
            // abandoned transfer.
            exchange.close();
        }
    }
}
