// Stand-in for the native engine and renderer libraries (libwallpaperparallax and SDL), which are
// not rebuilt here: the offsets that reach the renderer are recorded instead.
package org.libsdl.nativeengine;

import org.libsdl.app.SDLActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(SDLActivity.class)
public class ShadowSDLActivity extends ShadowActivity
{
	public static final List<float[]> offsets = Collections.synchronizedList(new ArrayList<float[]>());

	@Implementation
	protected static void onNativeOffsetsChanged(float x, float y)
	{
		offsets.add(new float[] { x, y });
	}
}
