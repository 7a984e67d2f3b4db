/*
 * Amazon Appstore backend: registering AmazonPurchaseObserver starts the store's asynchronous
 * price-list chain, and purchases are requested by SKU id alone.
 */
package com.belvatec.android.platforms;

import android.app.Activity;

import com.amazon.inapp.purchasing.PurchasingManager;

public class AmazonAppstore extends AbstractBackend {

	private AmazonPurchaseObserver observer;
	
	@Override
	public String id() {
		return "amazonstore";
	}
	
	@Override
	public void init(Activity activity) {
		
	}
	
	@Override
	public void dispose() {

	}
	
	@Override
	public String applicationRateUrl() {
		return "";
	}

	@Override
	public String getInstallSourceReferrer() {
		return null;
	}
	
	@Override
	public void initializeInappPurchaseSystem() {
		observer = new AmazonPurchaseObserver();
		PurchasingManager.registerObserver(observer);
	}

	@Override
	public String pushNotificationRegID() {
		throw new UnsupportedOperationException("Not supported yet."); 
	}

	@Override
	protected String initializeInappPurchaseFlow(String inapp_item_id, String paydata) {		
		
		// The returned Amazon request id is what purchaseItem uses as the key for the payload;
		// paydata itself is not passed to the store.
		return PurchasingManager.initiatePurchaseRequest(inapp_item_id);

	}
}
