// Stand-in for the native game's social callbacks, which are not rebuilt here: the messages that
// reach native code are recorded instead.
package org.libsdl.nativeengine;

import org.libsdl.app.SocialManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(SocialManager.class)
public class ShadowSocialManager
{
	public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	@Implementation
	protected static void messageToNative(String message)
	{
		messages.add(message);
	}
}
