// Stand-in for the Facebook SDK's session; sign-in is not rebuilt here. authorize signs in on
// this device with a new token that expires in an hour; the feed dialog answers only while that
// session is valid, and logout ends it.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

/**
 * Every call answers at once on the caller's thread, with no screen, network or Facebook app
 * involved, unlike the SDK, whose sign-in and feed dialog wait on a login screen or web dialog
 * before calling the listener.
 */
public class Facebook
{
	static final long SESSION_LENGTH = 60 * 60 * 1000;

	public interface DialogListener
	{
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public interface ServiceListener
	{
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(Error e);
	}

	final String mAppId;
	String mAccessToken = null;
	long mAccessExpires = 0;
	int mPosts = 0;

	public Facebook(String appId)
	{
		mAppId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener)
	{
		mAccessToken = UUID.randomUUID().toString();
		mAccessExpires = System.currentTimeMillis() + SESSION_LENGTH;
		Log.i("Facebook", "signed in to app " + mAppId);
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		listener.onComplete(values);
	}

	/**
	 * Only logs, where the SDK would finish a pending sign-in from this activity result.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data)
	{
		Log.i("Facebook", "authorize callback " + requestCode);
	}

	public boolean isSessionValid()
	{
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public void setAccessToken(String token)
	{
		mAccessToken = token;
	}

	public String getAccessToken()
	{
		return mAccessToken;
	}

	public void setAccessExpires(long time)
	{
		mAccessExpires = time;
	}

	public long getAccessExpires()
	{
		return mAccessExpires;
	}

	public boolean extendAccessTokenIfNeeded(Context context, ServiceListener listener)
	{
		if (!isSessionValid()) return false;
		mAccessExpires = System.currentTimeMillis() + SESSION_LENGTH;
		listener.onComplete(new Bundle());
		return true;
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener)
	{
		if (!isSessionValid()) { listener.onFacebookError(new FacebookError("No valid session")); return; }
		Log.i("Facebook", "dialog " + action + " " + parameters);
		Bundle values = new Bundle();
		values.putString("post_id", newPostId());
		listener.onComplete(values);
	}

	String newPostId()
	{
		return mAppId + "_" + (++mPosts);
	}

	public void logout(Context context)
	{
		mAccessToken = null;
		mAccessExpires = 0;
	}
}
