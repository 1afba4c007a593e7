// Stand-in for Google Play's in-app billing (version 2) constants; billing is not rebuilt here.
package com.android.vending.billing.sgiap;

public class Consts
{
	public enum PurchaseState { PURCHASED, CANCELED, REFUNDED }

	public enum ResponseCode
	{
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR
	}
}
