// Stand-in for Google Play's in-app billing (version 2) constants; billing is not rebuilt here.
package com.android.vending.billing.sgiap;

public class Consts
{
	public enum PurchaseState { PURCHASED, CANCELED }

	public enum ResponseCode { RESULT_OK, RESULT_USER_CANCELED }
}
