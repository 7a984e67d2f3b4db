// Stand-in for Amazon In-App Purchasing (a billing service; not rebuilt, no network): called members only.
package com.amazon.inapp.purchasing;

public class Item {
	public enum ItemType {
		CONSUMABLE, ENTITLED, SUBSCRIPTION
	}

	private final String sku;
	private final String price;
	private final String description;

	Item(String sku, String price, String description) {
		this.sku = sku;
		this.price = price;
		this.description = description;
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return sku;
	}

	public ItemType getItemType() {
		return ItemType.CONSUMABLE;
	}

	/** The localized price text, e.g. "$0.99". */
	public String getPrice() {
		return price;
	}

	public String getDescription() {
		return description;
	}
}
