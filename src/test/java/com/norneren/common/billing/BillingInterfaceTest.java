/*
 * Checks BillingInterface from its caller's side under Robolectric. Owned skus and consume
 * failures are set through IabHelper's test hooks, which are static and are reset after each test.
 * Answers are posted to the main looper and run only when a test idles it or runs its tasks. Each
 * listener call is logged into calls as a string, and the tests compare the whole sequence, order
 * included.
 */
package com.norneren.common.billing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.norneren.common.billing.util.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** BillingInterface as a caller drives it, against the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingInterfaceTest {
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private final List<String> calls = new ArrayList<String>();
    private Activity activity;

    @Before
    public void start() {
        // setup() drives the activity through create, start and resume; idle then runs what those
        // steps posted, so no stray task is counted later.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        looper.idle();
    }

    @After
    public void reset() {
        IabHelper.resetForTest();
    }

    /** Records Call(code) as "code" and Call(code, value) as "code:value". */
    private BillingInterface billing() {
        // The handler is on the main looper, so callbacks run on the test thread during idle() or
        // runOneTask().
        return new BillingInterface(activity, activity, new Handler(Looper.getMainLooper()), new BillingListener() {
            public void Call(String result) {
                calls.add(result);
            }

            public void Call(String result, String value) {
                calls.add(result + ":" + value);
            }
        });
    }

    /**
     * pro is registered as non-consumable, and coins and gems as consumable. Only pro is reported,
     * and the consumables are used up, which the second caller below confirms.
     */
    @Test
    public void inventoryReportsOwnedItemsAndConsumesConsumablesOneAtATime() {
        IabHelper.ownForTest("coins");
        IabHelper.ownForTest("pro");
        IabHelper.ownForTest("gems");
        BillingInterface billing = billing();
        billing.addItemType("pro", false);
        billing.addItemType("coins", true);
        billing.addItemType("gems", true);
        billing.startSetup("");
        looper.idle();
        assertEquals(Arrays.asList("SUPPORT_OK", "SUCCESS_INVENTORY:pro", "END_INVENTORY:"), calls);

        // A caller that registered nothing is told of every owned sku: only pro is left in the store.
        calls.clear();
        billing().startSetup("");
        looper.idle();
        assertEquals(Arrays.asList("SUPPORT_OK", "SUCCESS_INVENTORY:pro", "END_INVENTORY:"), calls);
    }

    @Test
    public void aConsumeThatKeepsFailingStopsAfterSevenAttempts() {
        IabHelper.ownForTest("coins");
        IabHelper.failConsumeForTest(true);
        BillingInterface billing = billing();
        billing.addItemType("coins", true);
        billing.startSetup("");
        // The stand-in posts one task per answer: setup, inventory, then one per consume attempt.
        int tasks = 0;
        // Tasks are run one at a time so they can be counted.
        for (; !looper.isIdle(); tasks++) looper.runOneTask();
        assertEquals(Arrays.asList("SUPPORT_OK", "FAILED_INVENTORY:"), calls);
        // Two answers plus seven consume attempts; any other retry count changes this number. The
        // attempts end in FAILED_INVENTORY after SUPPORT_OK.
        assertEquals(2 + 7, tasks);
    }

    /**
     * calls is cleared after setup, so only the purchase outcome is checked; gold was never owned
     * or registered.
     */
    @Test
    public void buyingAnUnownedSkuFailsWithThatSku() {
        BillingInterface billing = billing();
        billing.startSetup("");
        looper.idle();
        calls.clear();
        billing.purchase("gold");
        looper.idle();
        assertEquals(Arrays.asList("PURCHASE_FAILED:gold"), calls);
    }
}
