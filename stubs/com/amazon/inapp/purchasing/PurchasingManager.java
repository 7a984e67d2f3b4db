// Stand-in for Amazon In-App Purchasing (a billing service; not rebuilt, no network): the SDK is
// available in sandbox mode, the user id request succeeds, item data comes from the catalogue that
// the host fills, and a purchase fails (unpaid) unless a test's own call to setPaid makes it pay.
// Each answer reaches the observer on the main thread.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PurchasingManager {
	private static final Map<String, Item> catalogue = new HashMap<String, Item>();
	private static boolean paid;
	private static BasePurchasingObserver observer;

	/** Puts an item into the catalogue. */
	public static synchronized void addToCatalogue(String sku, String price, String description) {
		catalogue.put(sku, new Item(sku, price, description));
	}

	/** For tests only: purchases succeed and give a receipt. */
	public static synchronized void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	/** Empties the catalogue and makes purchases unpaid. */
	public static synchronized void reset() {
		catalogue.clear();
		paid = false;
	}

	private static void answer(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private static String userId() {
		return "amzn1.account." + observer.getContext().getPackageName();
	}

	public static void registerObserver(final BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		answer(new Runnable() {
			public void run() {
				purchasingObserver.onSdkAvailable(true);
			}
		});
	}

	public static String initiateGetUserIdRequest() {
		final String requestId = UUID.randomUUID().toString();
		final BasePurchasingObserver o = observer;
		answer(new Runnable() {
			public void run() {
				o.onGetUserIdResponse(new GetUserIdResponse(requestId, GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, userId()));
			}
		});
		return requestId;
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		final String requestId = UUID.randomUUID().toString();
		final Map<String, Item> items = new HashMap<String, Item>();
		final Set<String> unavailable = new HashSet<String>();
		synchronized (PurchasingManager.class) {
			for (String sku : skus) {
				if (catalogue.containsKey(sku))
					items.put(sku, catalogue.get(sku));
				else
					unavailable.add(sku);
			}
		}
		final BasePurchasingObserver o = observer;
		answer(new Runnable() {
			public void run() {
				o.onItemDataResponse(new ItemDataResponse(requestId, unavailable.isEmpty()
						? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
						: ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS, items, unavailable));
			}
		});
		return requestId;
	}

	public static String initiatePurchaseRequest(String sku) {
		final String requestId = UUID.randomUUID().toString();
		final PurchaseResponse.PurchaseRequestStatus status;
		Receipt receipt = null;
		synchronized (PurchasingManager.class) {
			if (!catalogue.containsKey(sku))
				status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
			else if (!paid)
				status = PurchaseResponse.PurchaseRequestStatus.FAILED;
			else {
				status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
				receipt = new Receipt(sku, UUID.randomUUID().toString());
			}
		}
		final Receipt receipt_f = receipt;
		final BasePurchasingObserver o = observer;
		answer(new Runnable() {
			public void run() {
				o.onPurchaseResponse(new PurchaseResponse(requestId, userId(), status, receipt_f));
			}
		});
		return requestId;
	}
}
