package com.belvatec.android.platforms;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as getSkuDetails lists them; the price is the store's localized text.
 */
public class GooglePlaySkuDetails
{
	String mSku;
	String mPrice;
	String mDescription;

	public GooglePlaySkuDetails(String jsonSkuDetails) throws JSONException
	{
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.getString("productId");
		mPrice = o.optString("price");
		mDescription = o.optString("description");
	}

	public String getPrice()
	{
		return mPrice;
	}

	public String getDescription()
	{
		return mDescription;
	}
}
