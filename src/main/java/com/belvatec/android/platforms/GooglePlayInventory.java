package com.belvatec.android.platforms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases and the product details that one inventory query returned.
 */
public class GooglePlayInventory
{
	Map<String, GooglePlaySkuDetails> mSkuMap = new HashMap<String, GooglePlaySkuDetails>();
	Map<String, GooglePlayPurchase> mPurchaseMap = new HashMap<String, GooglePlayPurchase>();

	/** Null where the product was not listed. */
	public GooglePlaySkuDetails getSkuDetails(String sku)
	{
		return mSkuMap.get(sku);
	}

	/** A new list, which the caller may change. */
	public List<GooglePlayPurchase> getAllPurchases()
	{
		return new ArrayList<GooglePlayPurchase>(mPurchaseMap.values());
	}

	void addSkuDetails(GooglePlaySkuDetails d)
	{
		mSkuMap.put(d.mSku, d);
	}

	void addPurchase(GooglePlayPurchase p)
	{
		mPurchaseMap.put(p.getSku(), p);
	}
}
