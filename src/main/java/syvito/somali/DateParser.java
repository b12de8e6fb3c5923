/*
 * Tries each pattern in order and returns the first one that reads the whole trimmed text, so the
 * longer, more specific patterns must stay ahead of the shorter ones.
 */
package syvito.somali;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of feeds and tags: RFC 822 dates ("Tue, 10 Jun 2003 04:00:00 GMT"), ISO 8601
 * dates and times, and a bare year.
 */
final class DateParser {

    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd", "yyyy"
    };

    private DateParser() {
    }

    /**
     * The date in text, or null when it can't be read.
     */
    static Date parse(String text) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        for (String pattern : PATTERNS) {
            ParsePosition position = new ParsePosition(0);
            // A new SimpleDateFormat is made for each attempt because the class keeps state
            // between calls; Locale.US reads English day and month names whatever the device
            // language.
            Date date = new SimpleDateFormat(pattern, Locale.US).parse(text, position);
            // The whole text must be consumed, which rejects a prefix match: "2003-06-10T04:00"
            // stops at index 10 with "yyyy-MM-dd" and at 4 with "yyyy", so it gives null.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}
