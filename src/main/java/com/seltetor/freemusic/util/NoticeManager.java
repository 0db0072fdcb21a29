/*
 * IDs that tell notice types apart, plus two index bounds, 100 and 255.
 */
package com.seltetor.freemusic.util;

public class NoticeManager {
    /*
        Noticeの種類を区別するためのID
     */
    /**
     * 最初の録音
     */
    public static final int ID_FIRST_RECORDING = 0;
    /**
     * レコード数制限未達の警告
     */
    public static final int ID_RECORD_LIMIT_WARNING = 1;
    public static final int INDEX_MANUAL_LAST = 100;
    public static final int INDEX_MAX = 255;
}
