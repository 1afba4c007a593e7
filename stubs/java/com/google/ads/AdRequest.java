// Stand-in for the AdMob SDK's ad request; ad services are not rebuilt here.
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest
{
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	public enum ErrorCode { NO_FILL }

	final Set<String> mTestDevices = new HashSet<String>();

	public AdRequest addTestDevice(String testDevice)
	{
		mTestDevices.add(testDevice);
		return this;
	}
}
