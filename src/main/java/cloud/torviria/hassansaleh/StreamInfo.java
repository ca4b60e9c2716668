package cloud.torviria.hassansaleh;

/** SKELETON (issue 9): what a live stream's server says of it. */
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
