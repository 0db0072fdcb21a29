// Stand-in for the in-app billing service's helper (not served): see IabHelper.
package com.norneren.common.billing.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    /**
     * This holds purchases only; the library's Inventory also holds SKU details.
     */
    Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }
}
