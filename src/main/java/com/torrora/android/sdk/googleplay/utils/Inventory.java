package com.torrora.android.sdk.googleplay.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The items owned and not yet consumed, by item id.
 */
public class Inventory {
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	/** The purchase of sku, or null when it is not owned. */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
