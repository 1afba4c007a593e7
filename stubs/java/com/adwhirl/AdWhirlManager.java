// Stand-in for the AdWhirl SDK's configuration manager; ad services are not rebuilt here.
package com.adwhirl;

import android.util.Log;

public class AdWhirlManager
{
	public static void setConfigExpireTimeout(long configExpireTimeout)
	{
		Log.i("AdWhirlManager", "config expires after " + configExpireTimeout + " ms");
	}
}
