/*
 * Constants for the free version's record limit (10) and the billing item ID of the pro upgrade.
 */
package com.seltetor.freemusic.util;

public class BillingHelper {
    /**
     * 無料版の制限されるレコード数
     */
    public static final int RECORD_LIMIT = 10;

    /**
     * BillingID
     */
    public static final String BILLING_ID_UPGRADE_PRO = "upgrade_pro";
}
