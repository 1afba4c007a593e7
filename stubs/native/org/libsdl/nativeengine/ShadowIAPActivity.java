// Stand-in for the native game's billing callbacks, which are not rebuilt here: the statuses that
// reach native code are recorded instead.
package org.libsdl.nativeengine;

import com.android.vending.billing.sgiap.IAPActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(IAPActivity.class)
public class ShadowIAPActivity extends ShadowSDLActivity
{
	public static final List<String> statuses = Collections.synchronizedList(new ArrayList<String>());

	@Implementation
	protected static void statusChanged(String status, String extra)
	{
		statuses.add(status + "/" + extra);
	}
}
