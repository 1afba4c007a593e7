// Stand-in for the native game's platform callbacks, which are not rebuilt here: dialog buttons
// and transfer progress are recorded, and transferData moves real bytes to and from an in-memory
// store (an upload reads it from the start, a download appends to it, length -1 ends a transfer).
package org.libsdl.nativeengine;

import org.libsdl.app.PlatformUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(PlatformUtils.class)
public class ShadowPlatformUtils
{
	public static final List<String> buttons = Collections.synchronizedList(new ArrayList<String>());
	public static final List<String> uploadProgress = Collections.synchronizedList(new ArrayList<String>());
	public static final List<String> downloadProgress = Collections.synchronizedList(new ArrayList<String>());
	public static final ByteArrayOutputStream store = new ByteArrayOutputStream();
	static int readPosition = 0;

	@Implementation
	protected static void buttonClicked(int which, String inputvalue)
	{
		buttons.add(which + ":" + inputvalue);
	}

	@Implementation
	protected static void setUploadProgress(int progress, String serverresponse)
	{
		uploadProgress.add(progress + ":" + serverresponse);
	}

	@Implementation
	protected static void setDownloadProgress(int progress, String serverresponse)
	{
		downloadProgress.add(progress + ":" + serverresponse);
	}

	@Implementation
	protected static synchronized int transferData(byte[] buffer, int length, int upload)
	{
		if (length < 0)
		{
			readPosition = 0;
			return 0;
		}
		if (upload == 0)
		{
			store.write(buffer, 0, length);
			return length;
		}
		byte[] bytes = store.toByteArray();
		int count = Math.min(length, bytes.length - readPosition);
		System.arraycopy(bytes, readPosition, buffer, 0, count);
		readPosition += count;
		return count;
	}
}
