/*
 * IabHelper fills both maps directly, keyed by productId. The lookups give null or false for any
 * SKU it did not return.
 */
package com.privotec.mobile.acs.services.billing.google.v3.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}
}
