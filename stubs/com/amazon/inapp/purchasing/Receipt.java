// Stand-in for Amazon In-App Purchasing (a billing service; not rebuilt, no network): called members only.
package com.amazon.inapp.purchasing;

public class Receipt {
	private final String sku;
	private final String purchaseToken;

	Receipt(String sku, String purchaseToken) {
		this.sku = sku;
		this.purchaseToken = purchaseToken;
	}

	public String getSku() {
		return sku;
	}

	public Item.ItemType getItemType() {
		return Item.ItemType.CONSUMABLE;
	}

	/** None: the catalogue holds no subscriptions. */
	public String getSubscriptionPeriod() {
		return null;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}
}
