// Stand-in for Amazon In-App Purchasing (a billing service; not rebuilt, no network): called members only.
package com.amazon.inapp.purchasing;

import android.content.Context;

/** Receives PurchasingManager's answers on the main thread; each does nothing unless overridden. */
public abstract class BasePurchasingObserver {
	private final Context context;

	public BasePurchasingObserver(Context context) {
		this.context = context;
	}

	Context getContext() {
		return context;
	}

	public void onSdkAvailable(boolean isSandboxMode) {
	}

	public void onGetUserIdResponse(GetUserIdResponse response) {
	}

	public void onItemDataResponse(ItemDataResponse response) {
	}

	public void onPurchaseResponse(PurchaseResponse response) {
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
	}
}
