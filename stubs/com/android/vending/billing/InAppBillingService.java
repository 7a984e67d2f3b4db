// Stand-in for the Play Store's in-app billing service (a billing service; not rebuilt): it lists
// the products of its catalogue and answers every purchase as unpaid (the user cancelled), unless a
// test's own call to payWith makes it paid. Owned purchases exist only where a paid purchase or a
// test's addOwnedPurchase made them, and consuming removes them.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends Service {
	private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
			DEVELOPER_ERROR = 5, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	/** sku -> product JSON */
	private static final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
	/** purchase token -> {purchase JSON, signature, sku} */
	private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private static PrivateKey paid_with;

	/** Puts a product into the catalogue. */
	public static synchronized void addProduct(String sku, String price, String description) {
		try {
			catalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
					.put("price", price).put("title", sku).put("description", description));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** For tests only: purchases succeed and are signed with this key; null makes them unpaid again. */
	public static synchronized void payWith(PrivateKey key) {
		paid_with = key;
	}

	/** For tests only: an owned, not yet consumed purchase, signed with the payWith key. */
	public static synchronized void addOwnedPurchase(String packageName, String sku, String payload) {
		own(packageName, sku, payload);
	}

	/** Empties the catalogue and the owned purchases, and makes purchases unpaid. */
	public static synchronized void reset() {
		catalogue.clear();
		owned.clear();
		paid_with = null;
	}

	private static String[] own(String packageName, String sku, String payload) {
		try {
			String token = UUID.randomUUID().toString();
			String json = new JSONObject().put("orderId", "order." + token).put("packageName", packageName)
					.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", payload).put("purchaseToken", token).toString();
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(paid_with);
			signer.update(json.getBytes());
			String[] purchase = { json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP), sku };
			owned.put(token, purchase);
			return purchase;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
			if (skus == null)
				return response(DEVELOPER_ERROR);
			ArrayList<String> details = new ArrayList<String>();
			synchronized (InAppBillingService.class) {
				for (String sku : skus)
					if (catalogue.containsKey(sku))
						details.add(catalogue.get(sku).toString());
			}
			Bundle b = response(OK);
			b.putStringArrayList("DETAILS_LIST", details);
			return b;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			String[] purchase;
			synchronized (InAppBillingService.class) {
				if (!catalogue.containsKey(sku))
					return response(ITEM_UNAVAILABLE);
				for (String[] p : owned.values())
					if (p[2].equals(sku))
						return response(ITEM_ALREADY_OWNED);
				if (paid_with == null)
					return response(USER_CANCELED);
				purchase = own(packageName, sku, developerPayload);
			}
			// the store's buy screen answers with these extras
			Intent answer = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
					.putExtra("RESPONSE_CODE", OK)
					.putExtra("INAPP_PURCHASE_DATA", purchase[0])
					.putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
			Bundle b = response(OK);
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, answer,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
			return b;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), sigs = new ArrayList<String>();
			synchronized (InAppBillingService.class) {
				for (String[] p : owned.values()) {
					skus.add(p[2]);
					data.add(p[0]);
					sigs.add(p[1]);
				}
			}
			Bundle b = response(OK);
			b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
			b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", sigs);
			return b;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			synchronized (InAppBillingService.class) {
				return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
