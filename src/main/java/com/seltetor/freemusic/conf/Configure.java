/*
 * Configuration flag: same-name files are never overridden, since it always returns false.
 */
package com.seltetor.freemusic.conf;

public class Configure {
    public static boolean isOverrideSameNameFile() {
        return false;
    }
}
