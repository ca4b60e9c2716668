package cloud.torviria.hassansaleh;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Texts for play times and download sizes. */
final class TimeFormat {

    private TimeFormat() {
    }

    /** A position in milliseconds, as formatMillis. */
    static String formatTime(int millis) {
        return formatMillis(millis);
    }

    /** "m:ss", or "h:mm:ss" from an hour on; 61000 gives "1:01". */
    static String formatMillis(int millis) {
        return formatSeconds(Math.max(0, millis) / 1000);
    }

    static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** format with the two sizes, e.g. "Downloading 1.2 MB of 3.4 MB". */
    static String formatProgress(Context context, long progressBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progressBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    static String formatSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** A byte count as a progress bar value: kilobytes, so that sizes past 2 GiB still fit. */
    static int toProgressValue(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / 1024);
    }
}
