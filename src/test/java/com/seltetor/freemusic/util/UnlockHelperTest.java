/*
 * Checks that pro stays locked until the store reports it owned. unlock() on an unowned item
 * leaves isActive false even after idle(). After IabHelper.ownForTest marks the item owned, the
 * same call makes it active. launch() returns the activity whose unlock field is tested.
 */
package com.seltetor.freemusic.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norneren.common.billing.util.IabHelper;
import com.seltetor.freemusic.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnlockHelperTest extends AppTestBase {
    @Test
    public void proStaysLockedUntilTheStoreSaysItIsOwned() {
        UnlockHelper unlock = launch().unlock;
        assertFalse(unlock.isActive(BillingHelper.BILLING_ID_UPGRADE_PRO));

        unlock.unlock(BillingHelper.BILLING_ID_UPGRADE_PRO);
        idle();
        assertFalse(unlock.isActive(BillingHelper.BILLING_ID_UPGRADE_PRO));

        IabHelper.ownForTest(BillingHelper.BILLING_ID_UPGRADE_PRO);
        unlock.unlock(BillingHelper.BILLING_ID_UPGRADE_PRO);
        idle();
        assertTrue(unlock.isActive(BillingHelper.BILLING_ID_UPGRADE_PRO));
    }
}
