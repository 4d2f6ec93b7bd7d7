package com.prirovex.laguperpisahansekolah;

import java.util.Locale;

public class TimeFormatter {
    /** A time in milliseconds as "m:ss", or "h:mm:ss" where it has hours. */
    public static String format(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
