package cloud.torviria.hassansaleh;

/**
 * What a live stream's server says of it, as StreamMetadataTask reads it: status (non-zero when
 * the stream is online), current and unique listeners, peak and max listeners, bitrate in kbps,
 * and the title now playing. The track-info dialog shows these; empty() stands for no answer.
 */
public class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String streamTitle = "";

    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
