package cloud.torviria.hassansaleh;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Reads a live stream's status into a StreamInfo from the SHOUTcast-style status page "/7.html"
 * on the stream's host and port. The page's body is one line of seven comma-separated fields:
 * current listeners, stream status (1 online, 0 offline), peak listeners, max listeners, unique
 * listeners, bitrate (kbps) and the title now playing (HTML-escaped; it may hold commas). For
 * example {@code <html><body>12,1,30,100,9,128,Artist - Song</body></html>}. The result is null
 * when the page cannot be read or does not hold the seven fields.
 */
public class StreamMetadataTask extends MetadataTask<String> {

    public StreamMetadataTask(TaskListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... params) {
        try {
            URL stream = new URL(params[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // Such a server answers a player's request with the stream itself; a browser gets the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                return parse(read(connection));
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The page's text in the charset its content type names, else ISO-8859-1. */
    private static String read(HttpURLConnection connection) throws IOException {
        String type = connection.getContentType();
        int at = type != null ? type.toLowerCase(Locale.US).indexOf("charset=") : -1;
        Charset charset = Charset.forName(at >= 0 ? type.substring(at + 8).trim() : "ISO-8859-1");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        return new String(bytes.toByteArray(), charset);
    }

    private static StreamInfo parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        String body = start >= 0 && end > start ? page.substring(start + 6, end) : page;
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.status = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.streamTitle = Html.fromHtml(fields[6]).toString().trim();
        return info;
    }
}
