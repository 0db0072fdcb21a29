/*
 * Reports external storage space and formats byte counts for display. Each size call builds a new
 * StatFs, so sd_card_used comes from two separate readings.
 */
package com.seltetor.freemusic.util;

import android.os.Environment;
import android.os.StatFs;

/**
 * Sizes of the external storage, in bytes.
 */
public class StorageInfoHelper {
    private static StatFs _stat() {
        return new StatFs(Environment.getExternalStorageDirectory().getPath());
    }

    public static long sd_card_free() {
        return _stat().getAvailableBytes();
    }

    public static long sd_card_total() {
        return _stat().getTotalBytes();
    }

    public static long sd_card_used() {
        return sd_card_total() - sd_card_free();
    }

    /**
     * 1536 gives "1.5 KiB", or "1.5 kB" with si units of 1000.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // exp is the largest whole power of unit not above bytes: 1048576 in binary units gives
        // exp 2, prefix Mi and "1.0 MiB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        // String.format uses the default locale, so the decimal mark may be a comma.
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
}
