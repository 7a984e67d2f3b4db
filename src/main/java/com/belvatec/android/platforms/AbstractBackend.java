/*
 * Base class for store backends that holds the in-app purchase price list and the pending
 * purchases. Subclasses supply the store calls. purchaseItem records each request id returned by
 * initializeInappPurchaseFlow together with its payload in processing_transactions.
 * onPricelistArrived builds arrays indexed in the order of ProjectData.IAB_SKU_IDS, settles the
 * currency and dispatches the init-success event. Every event helper reports through
 * ExtensionContext.current.
 */
package com.belvatec.android.platforms;

import android.app.Activity;
import android.util.Log;

import com.belvatec.android.ExtensionContext;
import com.belvatec.android.ProjectData;
import com.belvatec.android.util.Currencies;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractBackend {
	
	private static final String TAG = ProjectData.LOG_TAG;
	
	/**
	 * Maps a store request id to the caller's payload; purchaseItem adds the entries and this
	 * class never removes them.
	 */
	public Map<String, String> processing_transactions = new HashMap<String, String>();

	/* In app purchase structures */
	
	public boolean inapp_initialized = false;
	
	/**
	 * Parallel to ProjectData.IAB_SKU_IDS and filled by onPricelistArrived with the values from
	 * Currencies.extractCurrencyAmount_x100.
	 */
	public int[] inapp_pricelist_x100;
	public SKU[] inapp_skulist;
	public String inapp_currency_code;
	
	public abstract void dispose();
	public abstract void init(Activity activity);
	public abstract String applicationRateUrl();
	public abstract String id();
	public abstract String getInstallSourceReferrer();
	public abstract void initializeInappPurchaseSystem();
	protected abstract String initializeInappPurchaseFlow(String inapp_item_id, String paydata);
	public abstract String pushNotificationRegID();
	
	/**
	 * Looks up the price by position in IAB_SKU_IDS and returns 0 for an id that is not listed. It
	 * must be called after onPricelistArrived has created the array.
	 */
	public int getSkuPrice_x100(String sku_id) {		
		for (int i = 0; i < ProjectData.IAB_SKU_IDS.length; i++) {
			if(ProjectData.IAB_SKU_IDS[i].equals(sku_id)) {
				return inapp_pricelist_x100[i];
			}
		}
		return 0;
	}	
	
	/**
	 * Uses the same positional lookup as getSkuPrice_x100 and returns null for an id that is not
	 * listed.
	 */
	public SKU getSku(String sku_id) {		
		for (int i = 0; i < ProjectData.IAB_SKU_IDS.length; i++) {
			if(ProjectData.IAB_SKU_IDS[i].equals(sku_id)) {
				return inapp_skulist[i];
			}
		}
		return null;
	}	
	
	public void purchaseItem (String inapp_item_id, String paydata) {		
		// The request id returned by the subclass becomes the key for the payload, so the store's
		// later purchase response can look the payload up.
		String request_id = initializeInappPurchaseFlow(inapp_item_id, paydata);
		processing_transactions.put(request_id, paydata);
	}
	
	public void onInappPurchaseSystemInitializationFailed(String error_str) {
		ExtensionContext.current.dispatchEvent(ProjectData.EVENT_IAB_INIT_ERROR, error_str);
	}
	public void onInappPurchaseFailed(String error_str) {
		ExtensionContext.current.dispatchEvent(ProjectData.EVENT_IAB_PURCHASE_ERROR, error_str);
	}
	public void onInappPurchaseSuccess(String inapp_item_id) {
		ExtensionContext.current.dispatchEvent(ProjectData.EVENT_IAB_PURCHASE_SUCCESS, inapp_item_id);
	}
	public void onPricelistArrived(Map<String, SKU> pricelist) {
		
		// The arrays are reallocated on each call, so a newer price list replaces the earlier one
		// completely.
		this.inapp_pricelist_x100 = new int[ProjectData.IAB_SKU_IDS.length];
		this.inapp_skulist = new SKU[ProjectData.IAB_SKU_IDS.length];
		
		JSONArray sku_list_json = new JSONArray();
		
		for (int i=0; i < ProjectData.IAB_SKU_IDS.length; i++) {
			String sku_id = ProjectData.IAB_SKU_IDS[i];

			SKU sku_details = pricelist.get(sku_id);
			
			// A single missing SKU aborts the whole initialization: the failure event fires,
			// inapp_initialized keeps its previous value, and the arrays stay partly filled.
			if(sku_details == null) {
				onInappPurchaseSystemInitializationFailed("onQueryInventoryFinished: failed to get sku: " + sku_id);
				return;
			}
			
			inapp_skulist[i] = sku_details;
			
			// The currency comes from the first SKU whose price text yields a code. Once set, it
			// is kept for the rest of the loop and for later calls.
			if(this.inapp_currency_code == null) {
				this.inapp_currency_code = Currencies.estimateCurrencyCode(sku_details.localized_price);
			}
			
			int price_x100 = Currencies.extractCurrencyAmount_x100(sku_details.localized_price);
			this.inapp_pricelist_x100[i] = price_x100;
			
			JSONObject sku_json = new JSONObject();
			try {
				sku_json.put("id", sku_id);
				sku_json.put("price_x100", price_x100);
				sku_json.put("display_price", sku_details.localized_price);
				sku_list_json.put(sku_json);
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
				
			}
		}	

		// If no price text produced a currency, the device currency is used, and if that is null
		// too, the project default is used.
		if (this.inapp_currency_code == null) {
			this.inapp_currency_code = Currencies.deviceCurrencyCode();
			if (this.inapp_currency_code == null) {				
				this.inapp_currency_code = ProjectData.FALLBACK_CURRENCY_CODE;
			}
		}
		
		JSONObject resp_json = new JSONObject();
		try {
			resp_json.put("currency_code", this.inapp_currency_code);
			resp_json.put("pricelist", sku_list_json);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			
		}
			
		// This is reached only after every listed SKU was found.
		this.inapp_initialized = true;
		
		Log.d(TAG, "IAB successfully initialized: " + resp_json.toString());
		ExtensionContext.current.dispatchEvent(ProjectData.EVENT_IAB_INIT_SUCCESS, resp_json.toString());
	}
}
