package com.elvefen.calllog.inapputil;

/** Test side only: makes the billing stand-in own (or not own) the Pro item, as for a paying user. */
public final class PaidBilling {

	public static void setPaid(boolean paid) {
		if (paid)
			IabHelper.sOwnedSkus.add("com.elvefen.calllog.proversion");
		else
			IabHelper.sOwnedSkus.clear();
	}
}
