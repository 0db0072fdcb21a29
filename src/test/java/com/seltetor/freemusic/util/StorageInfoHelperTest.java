/*
 * Checks the byte formatter. Below 1024 bytes counts are whole; otherwise the flag picks SI steps
 * of 1000 (kB) or binary steps of 1024 (KiB, GiB), with one decimal. For example, 1536 is shown as
 * 1.5 KiB.
 */
package com.seltetor.freemusic.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StorageInfoHelperTest {
    @Test
    public void byteCountsTakeBinaryOrSiUnits() {
        assertEquals("1023 B", StorageInfoHelper.humanReadableByteCount(1023, false));
        assertEquals("1.5 KiB", StorageInfoHelper.humanReadableByteCount(1536, false));
        assertEquals("1.5 kB", StorageInfoHelper.humanReadableByteCount(1500, true));
        assertEquals("5.0 GiB", StorageInfoHelper.humanReadableByteCount(5L << 30, false));
    }
}
