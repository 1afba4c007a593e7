// Stand-in for Google Play's in-app billing (version 3) inventory; billing is not rebuilt here.
package com.android.vending.billing.sgiap03;

import java.util.HashMap;
import java.util.Map;

public class Inventory
{
	final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();

	public SkuDetails getSkuDetails(String sku)
	{
		return mSkuMap.get(sku);
	}
}
