package cloud.torviria.hassansaleh;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates feeds give: RFC 822 (RSS pubDate) and ISO 8601. An RFC 822 day name is passed
 * over, since feeds often give one that does not match the date.
 */
final class DateParser {

    private static final String[] PATTERNS = {
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss zzz",
            "d MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd"
    };

    private DateParser() {
    }

    /** The date, or null when text matches none of the patterns whole. */
    static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim().replaceFirst("^[A-Za-z]+,\\s*", "");
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
}
