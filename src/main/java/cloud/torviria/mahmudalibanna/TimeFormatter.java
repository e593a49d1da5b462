package cloud.torviria.mahmudalibanna;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats times as m:ss or h:mm:ss, and download sizes.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    static String formatMillis(int millis) {
        return formatSeconds(millis / 1000);
    }

    /**
     * @param format takes the progress and the total, e.g. "Downloading %1$s of %2$s"
     */
    static String formatProgress(Context context, long progressBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progressBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /**
     * @param format takes the size, e.g. "Downloading %1$s"
     */
    static String formatSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    static int toKilobytes(long bytes) {
        return (int) (bytes / 1024);
    }
}
