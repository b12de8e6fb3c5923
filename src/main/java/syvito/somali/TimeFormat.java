/*
 * Turns play positions and byte counts into display strings. Both time entry points clamp
 * negatives to 0 and share formatSeconds. The size helpers use the platform's short file-size
 * formatter for the context and drop its results into templates the caller supplies.
 */
package syvito.somali;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play times and download sizes.
 */
final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * A position in ms as "m:ss", or "h:mm:ss" from one hour on. -1 (no position) and 0 give
     * "0:00".
     */
    static String formatTime(int ms) {
        // Long division truncates to whole seconds: 59 999 ms gives 59 s, shown as "0:59".
        return formatSeconds(Math.max(ms, 0) / 1000L);
    }

    /**
     * A duration in seconds, in the form of formatTime.
     */
    static String formatDuration(int seconds) {
        return formatSeconds(Math.max(seconds, 0));
    }

    private static String formatSeconds(long seconds) {
        long hours = seconds / 3600;
        if (hours > 0) {
            // Minutes are padded here: 3 723 s is 1 h, 62 % 60 = 2 min and 3 s, giving "1:02:03".
            // Locale.US keeps the digits ASCII.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        // Below an hour, minutes are not padded, so 600 s gives "10:00".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Fills template (two %s) with the sizes of bytes and totalBytes, e.g. "1.2 MB", "5.0 MB".
     */
    static String formatProgress(Context context, long bytes, long totalBytes, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /**
     * Fills template (one %s) with the size of bytes.
     */
    static String formatSize(Context context, long bytes, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * A byte count as a ProgressBar value (kilobytes), so that sizes past 2 GB still fit an int.
     * Progress and max must both go through it.
     */
    static int toProgressValue(long bytes) {
        // Truncates, so anything under 1 024 bytes reads as 0; an int of kilobytes reaches about 2
        // TiB.
        return (int) (bytes / 1024);
    }
}
