/*
 * Stand-in for the billing helper's purchase record: only its SKU (see IabHelper).
 */
package com.elvefen.calllog.inapputil;

public class Purchase {
	private final String mSku;

	Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}
}
