// Stand-in for the in-app billing service's helper (not served): see IabHelper.
package com.norneren.common.billing.util;

public class Purchase {
    String mSku;

    /**
     * This holds only a SKU; the library's Purchase is built from the store's JSON and signature.
     */
    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }

    @Override
    public String toString() {
        return "Purchase: " + mSku;
    }
}
