package com.torrora.android.sdk.googleplay.utils;

/**
 * One purchase as Google Play signs it: the item, the original JSON and its signature.
 */
public class Purchase {
	private final String sku;
	private final String originalJson;
	private final String signature;

	public Purchase(String sku, String originalJson, String signature) {
		this.sku = sku;
		this.originalJson = originalJson;
		this.signature = signature;
	}

	public String getSku() {
		return sku;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return "Purchase: " + originalJson;
	}
}
