// Stand-in for Google Play's in-app billing (version 2) signature check; billing is not rebuilt
// here. The store's public key is not part of this project, so it starts empty.
package com.android.vending.billing.sgiap;

public class Security
{
	public static String base64EncodedPublicKey = "";
}
