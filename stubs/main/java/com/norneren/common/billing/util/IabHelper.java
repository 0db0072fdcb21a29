// Stand-in for the in-app billing service (the store's billing helper is not served and no store
// runs here). It answers as a store would for a user who has paid for nothing: setup succeeds, the
// inventory holds no purchase and a purchase flow ends in a failure result. Only a test's own call
// to ownForTest puts an owned purchase in the store; failConsumeForTest makes consumes fail.
// Results arrive later on the main thread, as the store's do.
package com.norneren.common.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    private static final Map<String, Purchase> sOwned = new LinkedHashMap<String, Purchase>();
    private static boolean sFailConsume;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mSetupDone;

    /**
     * The context and key are ignored, and no purchase signature is ever checked, unlike the
     * library's helper.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** A test's own call: the store reports sku as owned by this user. */
    public static void ownForTest(String sku) {
        synchronized (sOwned) {
            sOwned.put(sku, new Purchase(sku));
        }
    }

    /** A test's own call: the store forgets what ownForTest and failConsumeForTest set. */
    public static void resetForTest() {
        synchronized (sOwned) {
            sOwned.clear();
        }
        sFailConsume = false;
    }

    /** A test's own call: consumes fail while flag is true. */
    public static void failConsumeForTest(boolean flag) {
        sFailConsume = flag;
    }

    /**
     * Nothing is logged, whatever enable is.
     */
    public void enableDebugLogging(boolean enable, String tag) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // A second startSetup succeeds again here; the library's helper throws
        // IllegalStateException when it is already set up.
        mSetupDone = true;
        mHandler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void dispose() {
        mSetupDone = false;
    }

    /**
     * querySkuDetails is ignored, so no SKU details are ever fetched.
     */
    public void queryInventoryAsync(boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up.");
        final Inventory inv = new Inventory();
        synchronized (sOwned) {
            inv.mPurchaseMap.putAll(sOwned);
        }
        mHandler.post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
            }
        });
    }

    /**
     * No store activity is started here: act and requestCode are ignored, and the result is posted
     * directly rather than through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up.");
        final Purchase owned;
        synchronized (sOwned) {
            owned = sOwned.get(sku);
        }
        mHandler.post(new Runnable() {
            public void run() {
                if (owned != null) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned."), owned);
                } else {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable."), null);
                }
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up.");
        final boolean fail = sFailConsume;
        if (!fail) {
            synchronized (sOwned) {
                sOwned.remove(purchase.getSku());
            }
        }
        mHandler.post(new Runnable() {
            public void run() {
                listener.onConsumeFinished(purchase, fail
                        ? new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error consuming sku " + purchase.getSku())
                        : new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
            }
        });
    }

    /** No purchase flow is left waiting for an activity result here. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * No asynchronous operation is tracked, so overlapping calls never throw here as they do in
     * the library's helper.
     */
    public void flagEndAsync() {
    }
}
