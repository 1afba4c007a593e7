// Stand-in for the Facebook SDK's request runner; sign-in is not rebuilt here. A request answers
// at once, and only while the session is valid.
package com.facebook.android;

import android.os.Bundle;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner
{
	public interface RequestListener
	{
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	final Facebook mFacebook;

	public AsyncFacebookRunner(Facebook facebook)
	{
		mFacebook = facebook;
	}

	public void request(String graphPath, Bundle parameters, String httpMethod, RequestListener listener, Object state)
	{
		if (!mFacebook.isSessionValid()) { listener.onFacebookError(new FacebookError("No valid session"), state); return; }
		Log.i("AsyncFacebookRunner", httpMethod + " " + graphPath + " " + parameters);
		listener.onComplete("{\"id\":\"" + mFacebook.newPostId() + "\"}", state);
	}
}
