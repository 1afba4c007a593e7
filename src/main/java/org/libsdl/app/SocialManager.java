/*
 * Bridges native code to the Facebook Android SDK. Native callers store string settings and call
 * the Soc/FB entry points, which, when enabled, post a command name to a Handler instead of acting
 * directly. The Handler passes each command to getMessage on its own thread. getMessage lazily
 * builds the shared Facebook client from the FBAppID value and then runs login, the feed dialog, a
 * direct wall post, logout or token restore. Results go back as FB:-prefixed strings through
 * messageToNative, and access tokens are kept in the same config map so later runs can restore
 * them. initialise must run before any config call, since it creates the map.
 */
package org.libsdl.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.FrameLayout;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

public class SocialManager 
{
	/**
	 * Tag put in Message.arg1 so commandHandler knows that obj holds a command string.
	 */
	static final int COMMAND_SOCMANAGER_MESSAGE = 4;

	private static SDLActivity activity;
	private static FrameLayout mainLayout;
	/**
	 * initialise sets this to true, and a later "enable" config value overrides it. While it is
	 * false, the public Soc/FB entry points post nothing.
	 */
	private static boolean enabled = false;
	public static native void initSocialFunctionPointers();
	public static native void messageToNative(String message);
	/**
	 * UI code and SDK callbacks both use this map, so access goes through the synchronized
	 * accessors.
	 */
	private static HashMap<String,String> configmap;

	private static Facebook facebook = null;  	
	private static AsyncFacebookRunner asyncRunner = null;  


	public static void SocInit()
	{
		if (enabled) sendCommand("fbinit", 0);
	}

	/**
	 * Synchronized on the class because request callbacks may write here from another thread. For
	 * key "enable", "0" disables and any other integer enables. Non-numeric text throws
	 * NumberFormatException after the value has already been stored.
	 */
	public static synchronized void SocSetConfigParam(String key, String val)
	{
		configmap.put(key, val);
		if (key.equals("enable")) enabled = (Integer.parseInt(val) != 0);
	}
	/**
	 * Missing keys read as "", never null, so callers can compare or measure the result directly.
	 */
	public static synchronized String SocGetConfigParam(String key)
	{
		String val = configmap.get(key);
		if (val == null) val = "";
		return val;
	}
	
	public static void FBPublishUser()
	{
		if (enabled) sendCommand("fbpublishuser", 0);
	}
	public static void FBPublishApp()
	{
		if (enabled) sendCommand("fbpublishapp", 0);
	}
	public static void FBLogin()
	{
		if (enabled) sendCommand("fbauth", 0);
	}
	public static void FBLogout()
	{
		if (enabled) sendCommand("fblogout", 0);
	}
	
	/**
	 * Must be called from the activity's own onActivityResult so a login started by authorize can
	 * finish. Before the first command creates the client, the result is ignored.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (facebook!=null) facebook.authorizeCallback(requestCode, resultCode, data);
	}

	public static void initialise(SDLActivity act, FrameLayout mainLay)
	{
		enabled = true;
		activity = act;
		mainLayout = mainLay;
		configmap = new HashMap<String,String>();
		initSocialFunctionPointers();
	}

	public static void terminate()
	{
	}

	/**
	 * Posting keeps SDK calls on commandHandler's thread, whatever thread the caller is on. Every
	 * shown caller passes delay 0, so the message is sent at once.
	 */
	static void sendCommand(String message, long delay) {
		Message msg = commandHandler.obtainMessage();
		msg.arg1 = COMMAND_SOCMANAGER_MESSAGE;
		msg.obj = message;
		if (delay > 0) commandHandler.sendMessageDelayed(msg, delay); else commandHandler.sendMessage(msg);
	}

    /**
     * FBAppID is read only when the client is first created, so changing it afterwards does not
     * affect the existing client.
     */
    static void createFB()
    {
    	if (facebook == null) facebook = new Facebook(SocGetConfigParam("FBAppID"));
    }

    static void createAsync()
    {
    	createFB();
    	if (asyncRunner==null) asyncRunner = new AsyncFacebookRunner(facebook);
    }
    
    /**
     * Empty values are skipped, so a token cleared by logout leaves the client untouched. The
     * expiry is parsed as a long, e.g. a stored "3600" becomes 3600L.
     */
    static void setAccessToken()
    {
    	createFB();
        String accessToken = SocGetConfigParam("FBAccessToken");
        String accessExpires = SocGetConfigParam("FBAccessExpires");
        if (accessToken!=null && accessToken.length()>0) facebook.setAccessToken(accessToken);
        if (accessExpires!=null && accessExpires.length()>0) facebook.setAccessExpires(Long.parseLong(accessExpires));
    }
    
    /**
     * Needs an existing client, and callers only reach it after createFB. The expiry is saved as a
     * decimal string so setAccessToken can parse it back.
     */
    static void storeAccessToken()
    {
        String accesstoken = facebook.getAccessToken();
        long accessexpires = facebook.getAccessExpires();
        if (accesstoken!=null)
        {
        	SocSetConfigParam("FBAccessToken", accesstoken );
        	SocSetConfigParam("FBAccessExpires", String.valueOf(accessexpires));
        }
    }

	// Handler for the messages
	public static void getMessage(String msg) 
	{
		// Dispatches on the command names posted by the public entry points; an unrecognised name
		// does nothing.
		if (msg=="fbauth")
		{
			createFB();
			
	        String s;
	        // When this is "1", authorize runs even with a valid session. Otherwise a valid
	        // session only reports FB:LoggedIn.
	        boolean forcelogin = (SocGetConfigParam("FBForeceLogin").equals("1"));
	        
	        if (forcelogin || !facebook.isSessionValid())
	        {
	        	s = SocGetConfigParam("FBPermissions");
	        	String permstring[] = {""};
	        	// Splits a comma-separated list, e.g. "a,b" yields {"a","b"}, while an unset value
	        	// yields {""}.
	        	if (s!=null) permstring = s.split(",");
	        	facebook.authorize(activity, permstring, new Facebook.DialogListener() 
	        	{
	        		@Override
	        		public void onComplete(Bundle values)
	        		{
	        			// The token is saved before native code is notified, so it can already
	        			// read FBAccessToken when it handles AuthComplete.
	        			storeAccessToken();
	        			messageToNative("FB:AuthComplete");
	        			messageToNative("FB:LoggedIn");
	        		}
	        	
	        		@Override
	        		public void onFacebookError(FacebookError error)
	        		{
	        			messageToNative("FB:AuthFBError");
	        		}
	
	        		@Override
	        		public void onError(DialogError e)
	        		{
	        			messageToNative("FB:AuthError");
	        		}
	
	        		@Override
	        		public void onCancel()
	        		{
	        			messageToNative("FB:AuthCancel");
	        		}
	        	});
	        }
	        else
	        {
	        	messageToNative("FB:LoggedIn");
	        }
		}
		else
		if (msg=="fbpublishuser")
		{
	        createFB();
	        Bundle params = new Bundle();
	
	        // Unset keys come back as "", so each of the six fields is always put into the bundle,
	        // possibly empty.
	        String v = SocGetConfigParam("FBPostLink");
	        if (v!=null) params.putString("link", v);
	        v = SocGetConfigParam("FBPostPicture");
	        if (v!=null) params.putString("picture", v);
	        v = SocGetConfigParam("FBPostCaption");
	        if (v!=null) params.putString("caption", v);
	        v = SocGetConfigParam("FBPostDescription");
	        if (v!=null) params.putString("description", v);
	        v = SocGetConfigParam("FBPostName");
	        if (v!=null) params.putString("name", v);
	        v = SocGetConfigParam("FBPostActionsAndroid");
	        if (v!=null) params.putString("actions", v);

	        facebook.dialog(activity, "feed", params, new Facebook.DialogListener() 
	        {
	        	@Override
	    		public void onComplete(Bundle values)
	        	{
	    			messageToNative("FB:PublishUserComplete");
	    		}
	        	
	        	@Override
	    		public void onFacebookError(FacebookError e)
	        	{
	    			messageToNative("FB:PublishUserFBError");
	    		}
	
	    		@Override
	    		public void onError(DialogError e)
	    		{
	    			messageToNative("FB:PublishUserError");
	    		}
	
	    		@Override
	    		public void onCancel()
	    		{
	    			messageToNative("FB:PublishUserCancel");
	    		}
	        }
	        );
		}
		else
		if (msg=="fbpublishapp")
		{
			createAsync();
		
	        Bundle params = new Bundle();
	        String v = SocGetConfigParam("FBPostLink");
	        if (v!=null) params.putString("link", v);
	        v = SocGetConfigParam("FBPostPicture");
	        if (v!=null) params.putString("picture", v);
	        v = SocGetConfigParam("FBPostCaption");
	        if (v!=null) params.putString("caption", v);
	        v = SocGetConfigParam("FBPostDescription");
	        if (v!=null) params.putString("description", v);
	        v = SocGetConfigParam("FBPostName");
	        if (v!=null) params.putString("name", v);
	        v = SocGetConfigParam("FBPostActionsAndroid");
	        if (v!=null) params.putString("actions", v);

	        AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
	        // Posts straight to the user's feed with no dialog. On success the response body is
	        // stored under FBLastError before native code is told the post completed. The three
	        // transport exceptions all map to the same FB:PublishAppError.
	        mAsyncRunner.request("me/feed", params, "POST", new AsyncFacebookRunner.RequestListener()
	        {
	        	@Override
	    		public void onComplete(String response, Object state)
	        	{
	        		SocSetConfigParam("FBLastError", response);
	        		messageToNative("FB:PublishAppComplete");
	            }
	
	        	@Override
	    		public void onIOException(IOException e, Object state)
	        	{
	        		messageToNative("FB:PublishAppError");
	            }
	
	        	@Override
	    		public void onFileNotFoundException(FileNotFoundException e, Object state)
	        	{
	        		messageToNative("FB:PublishAppError");
	            }
	
	        	@Override
	    		public void onMalformedURLException(MalformedURLException e, Object state)
	        	{
	        		messageToNative("FB:PublishAppError");
	            }
	
	        	@Override
	    		public void onFacebookError(FacebookError e, Object state)
	        	{
	        		messageToNative("FB:PublishAppFBError");
	            }
	        }
	        , new Object());		
		}
		else
		if (msg=="fblogout")
		{
			// Ends the session and forgets the stored token, so a later fbinit cannot restore it
			createFB();
			facebook.logout(activity);
			SocSetConfigParam("FBAccessToken", "");
			SocSetConfigParam("FBAccessExpires", "");
		}
		else
		if (msg=="fbinit")
		{
			// Restores the saved token, then asks the SDK to refresh it. Only a successful refresh
			// is reported, as FB:TokenExtended; errors send nothing to native code.
			createFB();
	        setAccessToken();
	        facebook.extendAccessTokenIfNeeded(activity, new Facebook.ServiceListener() 
	        {
	        	@Override
	    		public void onComplete(Bundle values)
	        	{
	        		// Function to handle complete event 
	        		// Update token 
	        		storeAccessToken();
	    			messageToNative("FB:TokenExtended");
	        	}
	
	    		@Override
	    		public void onFacebookError(FacebookError e)
	    		{
	    			// Function to handle Facebook errors 
	        	}
	
	        	@Override
	    		public void onError(Error e) 
	        	{
	        		// Function to handle Error
	        	}
	        }
	        );
		}
	}

	/**
	 * Created when the class is loaded, so it binds to that thread's Looper, and getMessage runs
	 * on that thread.
	 */
	static Handler commandHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
				case COMMAND_SOCMANAGER_MESSAGE:
					getMessage((String)msg.obj);
					break;
			}
		}
	};

}
