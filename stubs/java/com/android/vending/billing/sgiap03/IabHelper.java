// Stand-in for Google Play's in-app billing (version 3) helper; billing is not rebuilt here.
// The store knows only the products that a test's own call put in sStoreProducts; setup
// succeeds, and a query answers with the details of the asked products that the store knows.
package com.android.vending.billing.sgiap03;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper
{
	public static final Map<String, SkuDetails> sStoreProducts = new HashMap<String, SkuDetails>();

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	final Handler mHandler = new Handler();

	public IabHelper(Context ctx, String base64PublicKey)
	{
	}

	public void enableDebugLogging(boolean enable)
	{
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		listener.onIabSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		final Inventory inventory = new Inventory();
		for (String sku : moreSkus)
		{
			if (sStoreProducts.containsKey(sku)) inventory.mSkuMap.put(sku, sStoreProducts.get(sku));
		}
		Log.i("IabHelper", "query " + moreSkus);
		mHandler.post(new Runnable() { public void run()
		{
			listener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
		} });
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	public void dispose()
	{
	}
}
