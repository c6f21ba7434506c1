/*
 * Formats byte counts and durations for the download and video lists.
 */
package com.brimeno.android.utils;

import java.util.Locale;

public final class NumberUtils {

    private NumberUtils() {
    }

    /**
     * 512 gives "512 B", 1536 "1.5 KB", and so on up to GB.
     */
    public static String getSizeDesc(long bytes) {
        // Negative counts also land here, so -5 gives "-5 B".
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = { "KB", "MB", "GB" };
        double size = bytes / 1024.0;
        int unit = 0;
        // Stops at GB, so 5 TB gives "5120.0 GB".
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    /**
     * Seconds as m:ss, or h:mm:ss from an hour on: 75 gives "1:15", 3725 "1:02:05".
     */
    public static String getLengthDesc(long seconds) {
        long h = seconds / 3600;
        long m = seconds % 3600 / 60;
        long s = seconds % 60;
        // Under an hour, minutes are not zero-padded, so 5 gives "0:05".
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }
}
