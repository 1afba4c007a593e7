// Stand-in for Google Play's in-app billing (version 3) product details; billing is not rebuilt here.
package com.android.vending.billing.sgiap03;

public class SkuDetails
{
	final String mSku;
	final String mPrice;
	final String mTitle;
	final String mDescription;

	public SkuDetails(String sku, String price, String title, String description)
	{
		mSku = sku;
		mPrice = price;
		mTitle = title;
		mDescription = description;
	}

	public String getPrice() { return mPrice; }

	public String getTitle() { return mTitle; }

	public String getDescription() { return mDescription; }
}
