/*
 * Plain holder for one product's id, localized price and description.
 */
package com.belvatec.android.platforms;

public class SKU
{
	public SKU()
	{
	}

	public String id;
	public String localized_price;
	public String description;
}
