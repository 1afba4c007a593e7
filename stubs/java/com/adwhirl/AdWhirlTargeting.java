// Stand-in for the AdWhirl SDK's targeting settings; ad services are not rebuilt here.
package com.adwhirl;

import android.util.Log;

public class AdWhirlTargeting
{
	public static void setKeywords(String keywords)
	{
		Log.i("AdWhirlTargeting", "keywords " + keywords);
	}

	public static void setTestMode(boolean testMode)
	{
		Log.i("AdWhirlTargeting", "test mode " + testMode);
	}
}
