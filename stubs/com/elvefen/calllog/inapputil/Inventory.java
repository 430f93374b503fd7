/*
 * Stand-in for the billing helper's inventory: the purchases the stand-in owns, by SKU (see
 * IabHelper).
 */
package com.elvefen.calllog.inapputil;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	void addPurchase(Purchase purchase) {
		mPurchases.put(purchase.getSku(), purchase);
	}
}
