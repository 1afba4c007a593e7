/*
 * Shows banner ads and forwards analytics and content calls for an SDL app, with all state held in
 * static fields. Each public entry point, whether called from Java or from native code, turns its
 * request into a command string and queues it on commandHandler. getMessage then runs the commands
 * one at a time on that handler's thread. An AdState machine picks the ad: a WebView queries the
 * ad server or loads offline asset content, and redirects, errors or timeouts fall back to AdMob,
 * AdWhirl or offline content. The current view slides in and out with animations, and
 * initVariables must run before any command while terminate drains the queue before dropping views
 * and context.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.flurry.android.FlurryAgent;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.playhaven.src.common.PHConfig;
import com.playhaven.src.publishersdk.content.PHPublisherContentRequest;
import com.playhaven.src.publishersdk.open.PHPublisherOpenRequest;
import com.tapjoy.TapjoyConnect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the AdWhirl callback interface only so that the single instance can be handed to
 * IAdWhirlLayout.setAdWhirlInterface.
 */
public class AdManager implements AdWhirlLayout.AdWhirlInterface
{	
	// The controller for our C++ code
	public static native void initAdManagerFunctionPointers();	
	
	
	/**
	 * clearSubViews runs at the start of every request command, so at most one of these three ad
	 * views is non-null at a time.
	 */
	private static IadView adView = null;
	private static IAdWhirlLayout adwhirlView = null;
	private static IWebView webView = null;
	/**
	 * Whichever of the three ad views is current; the show and hide animations and
	 * setViewShowStatus act only on this view.
	 */
	private static View view = null;
	/**
	 * Gates every public entry point except adSetConfigParam, and is set only by the "enable"
	 * config key, so calls made before the config is loaded are dropped.
	 */
	private static boolean enabled = false;
	/**
	 * Milliseconds from issuing an ad server request to the queued "timeout" command; the default
	 * is five seconds.
	 */
	private static long timeoutDelay = 5000;
	/**
	 * Duration in milliseconds of both the slide-in and the slide-out animation.
	 */
	private static int transitionduration = 1000;
	/**
	 * Number of one-second "adwhirlcheck" polls allowed before AdWhirl is abandoned for the
	 * offline fallback.
	 */
	private static int adwhirltimeout = 20;
	private static Context context;
	private static FrameLayout mainLayout;
	/**
	 * Raw config values keyed by name; getMessage reads provider ids, banner position and fallback
	 * choices from here each time it needs them.
	 */
	private static HashMap<String,String> configmap;
	/**
	 * PlayHaven content requests preloaded by name and kept until showcontent sends and removes
	 * them.
	 */
	private static HashMap<String, PHPublisherContentRequest> playhavenrequests;
	/**
	 * Flow: UNINITIALISED leads to WAITING_FOR_ADSERVER and then WEBVIEW, or to a
	 * WAITING_FOR_ADMOB or WAITING_FOR_ADWHIRL state and then ADMOB or ADWHIRL; REQUEST_OFFLINE
	 * leads to WAITING_FOR_OFFLINE and then OFFLINE.
	 */
	private static enum AdState
	{
	    UNINITIALISED, WAITING_FOR_ADSERVER, WEBVIEW, WAITING_FOR_ADMOB, ADMOB, WAITING_FOR_ADWHIRL, ADWHIRL, REQUEST_OFFLINE, WAITING_FOR_OFFLINE, OFFLINE 
	}
	private static AdState adstate = AdState.UNINITIALISED;
	/**
	 * The visibility the caller last asked for; animation end handlers compare against it to undo
	 * a show or hide that changed while they ran.
	 */
	private static boolean showstatus = false;
	private static int adwhirlcheckcounter = 0;
	/**
	 * Never reset, including by initVariables, so the configured offline behaviour is tried at
	 * most once per process; later fallbacks just clear the views.
	 */
	private static boolean firstofflinecheck = true;
	private static boolean tapjoyconnected = false;
	private static boolean playhavenconnected = false;
	/**
	 * initVariables sets this to false; it only becomes true once "activated" starts a Flurry
	 * session.
	 */
	private static boolean flurryconnected = true;
	/**
	 * Created by initVariables and passed to AdWhirl as its callback interface.
	 */
	private static AdManager instance;
	
	/**
	 * Stored both as the message's what, which terminate's hasMessages and removeMessages match
	 * on, and as arg1, which handleMessage switches on.
	 */
	static final int COMMAND_ADMANAGER_MESSAGE = 3;			// message via handler
	
	
	@Override
	public void adWhirlGeneric() {								// this gets called asynchronously, we don't need to do anything
	}
	
    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that initialises
     * this class, and every getMessage call runs on that thread.
     */
    static Handler commandHandler = new Handler() {				// handler for queued command strings
        public void handleMessage(Message msg) {
            switch(msg.arg1) {
	            case COMMAND_ADMANAGER_MESSAGE:
	            	getMessage((String)msg.obj);
	            	break;
            }
        }
    };    
	
    
    //
    // Functions which can be called directly by the class, or via the C++ controller
    //  
    public static void adInit()
    {
        // Like the other entry points in this group, this only queues a command, so it can be
        // called from any thread, including native code.
        if (enabled == true)
            sendCommand("init",0);
    }
    
    public static void adTerminate()
    {
        if (enabled == true)
            sendCommand("terminate",0);
    }
    
    public static void adSetVisibility(boolean status)
    {
        if (enabled == true)
            sendCommand(status == true ? "show" : "hide",0);
    }
    
    public static void adLogActionStop(String actionid)
    {
        if (enabled == true)
            sendCommand("logactionstop|" + actionid,0);
    }
    
    /**
     * Mode 0 reports a Tapjoy action, mode 1 logs a Flurry event with params, and mode 2 logs a
     * timed Flurry event; any other mode queues nothing.
     */
    public static void adLogActionStart(String actionid, String params, int mode)
    {
        if (enabled == true)
        {
            switch (mode)
            {
                case 0:
                    sendCommand("reportaction|" + actionid,0);
                    break;
                case 1:
                    // params should be "key:value" pairs joined by "|", so each pair becomes its
                    // own field. For example, "score:10|lives:2" yields
                    // "logaction|id|score:10|lives:2".
                    sendCommand("logaction|" + actionid + "|" + params,0);
                    break;
                case 2:
                    sendCommand("logaction|" + actionid + "|" + params + "|starttimer:1",0);
                    break;
            }
        }
    }
    
    public static void adShowContent(String contentname)
    {
        if (enabled == true)
            sendCommand("showcontent|" + contentname,0);
    }
    
    public static void adPrepareContent(String contentname)
    {
        if (enabled == true)
            sendCommand("preloadcontent|" + contentname,0);
    }
    
    /**
     * Requires initVariables to have created configmap first. The numeric keys throw
     * NumberFormatException on text that is not an integer.
     */
    public static void adSetConfigParam(String key, String val)
    {
        configmap.put(key,val);
        if (key.equals("enable"))
            enabled = Integer.parseInt(val) != 0;
        if (key.equals("timeout"))
            timeoutDelay = Integer.parseInt(val);
        if (key.equals("transitionduration"))
            transitionduration = Integer.parseInt(val);
        if (key.equals("adwhirl_check_timeout"))
            adwhirltimeout = Integer.parseInt(val);
    }
    
    public static void adSetActiveStatus(int status)
    {
        if (enabled == true)
            if (status != 0)
                sendCommand("activated",0);
            else
                sendCommand("deactivated",0);
    }

	
	// This is called from initialise or initialiseFromJava
    public static void initVariables(Context ctx, FrameLayout layout)
    {
		// Resets the per-session state; firstofflinecheck keeps its value across sessions.
		showstatus = false;
    	adstate = AdState.UNINITIALISED;
        AdManager.context = ctx;
        AdManager.mainLayout = layout;
        AdManager.configmap = new HashMap<String, String>();
        AdManager.playhavenrequests = new HashMap<String,PHPublisherContentRequest>();
        AdManager.instance = new AdManager();

        AdManager.tapjoyconnected = false;
        AdManager.playhavenconnected = false;
        AdManager.flurryconnected = false;
    }
    
    // used when the C++ code is in control
    public static void initialise(Context ctx, FrameLayout layout)
    {
    	// this will set the static variables
    	initVariables(ctx,layout);

    	// initialise the C++ function pointers
    	initAdManagerFunctionPointers();
    }
    
    // configures the manager from the ads/ads.json asset
    public static void initialiseFromJava(Context ctx, FrameLayout layout)
    {
        // A different screen is taking over, so the previous screen's queue, views and context are
        // torn down first.
        if (AdManager.context != null && AdManager.context != ctx)
        	terminate();
        
        // this will set the static variables
        initVariables(ctx,layout);
        
        // load up the ads.json file
		try
		{		
	        // ads.json is read line by line with quote scanning, not with a JSON parser, so each
	        // key must sit on one line with its value.
	        final InputStream is = ctx.getAssets().open("ads/ads.json");
	        final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	        String line;
      
	        while ((line = reader.readLine()) != null)
	        {
	        	// The first quoted text on a line is the key; lines without two quotes, such as
	        	// braces, are skipped.
	        	int start = line.indexOf('"');
	        	int end = line.indexOf('"',start + 1);
	        	if (start >= 0 && end > 0)
	        	{
	        		String key = line.substring(start+1,end);
					String val = "";
	        		
	        		// A second quoted run is the value, so "adserver": "x" gives x. When there is
	        		// no such run, the text after the key is used, stripped to digits.
	        		int start2 = line.indexOf('"',end+1);
	        		if (start2 > 0)
	        		{
	        			int end2 = line.indexOf('"',start2+1);
	        			if (end2 > 0)
	        			{
	        				val = line.substring(start2 + 1,end2);
	        			}
	        		}
					else
					{
						val = line.substring(end+1);
						// For example, ": 3000," becomes "3000"; "true" becomes "" and the key is
						// skipped; "-5" becomes "5" because the sign is lost.
						val = val.replaceAll("\\D+","");
					}
	        		
	        		if (val.length() > 0)
	        			adSetConfigParam(key,val);
	        	}						
	        }
	        if (is != null)
	        	is.close();
		}
		
		catch (IOException e)
		{
			// A missing or unreadable file leaves the config empty, so enabled stays false and the
			// adInit call below queues nothing.
			e.printStackTrace();
		}
		
		// call for init
		adInit();
    }
    
    /**
     * Detaches each ad view from the layout before destroying it, then drops every reference so
     * the next request starts from nothing.
     */
    static void clearSubViews()
    {
    	if (adView != null)
    	{
    		removeView(adView);
    		adView.removeAllViews();
    		adView.clearAnimation();
    		adView.destroy();
    		adView = null;
    	}
    	if (webView != null)
    	{
    		removeView(webView);
    		webView.removeAllViews();
    		webView.clearAnimation();
    		webView.destroy();
    		webView = null;
    	}
    	if (adwhirlView != null)
    	{
            removeView(adwhirlView);
    		adwhirlView.removeAllViews();
    		adwhirlView.clearAnimation();
    		adwhirlView.setAdWhirlInterface(null);
    		adwhirlView.setVisibility(View.GONE);	// this method should destroy the entire ad chain
                                                    // so therefore this is not required, however setting to blank anyway
    		adwhirlView = null;
    	}
    	// With view null, the show and hide animation commands do nothing until a new ad view is
    	// created.
    	view = null;
    }
    
    // waits for queued commands to drain, then releases the views and context
    public static void terminate()
    {
        // Delayed messages count too, so this can wait as long as the longest pending delay, for
        // example the 5000 ms "timeout" or a 1000 ms "adwhirlcheck". The loop only ends once the
        // handler's thread has run or dropped them. On the handler's own thread nothing could run
        // them while this waits, so they are dropped first: after terminate they would do nothing.
        if (Looper.myLooper() == AdManager.commandHandler.getLooper())
            AdManager.commandHandler.removeMessages(COMMAND_ADMANAGER_MESSAGE);
        // Busy-waits in 1 ms sleeps until the handler's thread has run every queued command.
        while (AdManager.commandHandler.hasMessages(COMMAND_ADMANAGER_MESSAGE))
        {
            try
            {
                Thread.sleep(1);
            }
            catch(InterruptedException e)
            {
            }
        }

    	clearSubViews();
        // Clearing context makes getMessage ignore any command queued after this point.
        AdManager.context = null;
    	AdManager.mainLayout = null;
    	AdManager.instance = null;
    }
    
    // a screen's onStop: tears the ads down only while that screen still holds them
    public static void terminate(Context ctx)
    {
        // Matches by identity, so a screen that has already been replaced cannot tear down its
        // successor's ads.
        if (AdManager.context == ctx)
        	terminate();
    }
    
    static void sendCommand(String message, long delay)
    {
        // Delays are in milliseconds; a delay of zero or less posts the message at once, behind
        // commands already queued.
        Message msg = commandHandler.obtainMessage(COMMAND_ADMANAGER_MESSAGE);
        msg.arg1 = COMMAND_ADMANAGER_MESSAGE;
        msg.obj = message;
        if (delay > 0)
        	commandHandler.sendMessageDelayed(msg,delay);
        else
        	commandHandler.sendMessage(msg);
    }
    
    static void addView(View child)
    {
        // Does nothing for a view that already has a parent, so repeated show calls do not add it
        // twice.
        if (mainLayout != null && child.getParent() == null)
        {
        	// Any value other than "top", or no value, places the banner at the bottom centre.
        	String bannerpos = configmap.get("banner_pos");
        	if (bannerpos != null && bannerpos.equals("top"))
        		mainLayout.addView(child, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        	else
        		mainLayout.addView(child, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
    }
    
    static void removeView(View child)
    {
        if (mainLayout != null && child.getParent() != null)
        {
        	mainLayout.removeView(child);
        }
    }
    
    /**
     * renderstatus goes to the current view's enabledraw flag and visiblestatus to its visibility.
     * Only the AdMob view is also attached to and detached from the layout here.
     */
    static void setViewShowStatus(boolean renderstatus, boolean visiblestatus)
    {
    	if (webView != null && view == webView)
    	{
    		webView.enabledraw = renderstatus;
    		webView.setVisibility(visiblestatus == true ? View.VISIBLE : View.GONE);
    	}
    	else if (adView != null && view == adView)
    	{
    		adView.enabledraw = renderstatus;
    		adView.setVisibility(visiblestatus == true ? View.VISIBLE : View.GONE);
    		if (visiblestatus)
				addView(adView);
    		else
				removeView(adView);
    	}
    	else if (adwhirlView != null && view == adwhirlView)
    	{
    		adwhirlView.enabledraw = renderstatus;
    		adwhirlView.setVisibility(visiblestatus == true ? View.VISIBLE : View.GONE);
		}
    }

    static String getAdInfo()
    {
        // called to fill in the query string sent to the ad server
        String response = "";
        // Returns "" until both a context and a layout exist, so an ad server URL built too early
        // has an empty query.
        if (context != null && mainLayout != null)
        {
            String platformHolder = "google";
            String projectname = context.getPackageName();
            // Stays "0.0" only if the package manager cannot find the app's own package.
            String projectver = "0.0";

            try
            {
                PackageInfo  pInfo = context.getPackageManager().getPackageInfo(projectname, 0);
                projectver = pInfo.versionName;
            }
            catch (PackageManager.NameNotFoundException e)
            {
            }
            String language = Locale.getDefault().getLanguage();
            String country = Locale.getDefault().getCountry();
            String model = android.os.Build.MODEL;
            String systemVersion = android.os.Build.VERSION.RELEASE;
        	// The width and height are the layout's current size, which reads 0 before the layout
        	// has been measured.
        	int screenx = mainLayout.getWidth();
        	int screeny = mainLayout.getHeight();
            // Produces, for example,
            // "platform=google&app=pkg&ver=1.2&lang=en&loc=US&dev=…&osver=…&sw=480&sh=800".
            response = String.format("platform=%s&app=%s&ver=%s&lang=%s&loc=%s&dev=%s&osver=%s&sw=%d&sh=%d",platformHolder,projectname,projectver,language,country,model,systemVersion,screenx,screeny);
        }
        return response;
    }
    

    static String EncodeUrl(String url)
    {
      // Only spaces are escaped, so a device model "A B" is sent as "A%20B"; other characters pass
      // through unchanged.
      return url.replace(" ","%20");
    }
    
    
    // this does all the actual work in response to the queued command string
    public static void getMessage(String msg)
    {
    	// Once terminate has cleared the context, every queued command is ignored.
    	if (context == null)
    		return;
        // These tests compare string identity, which matches only because each of these commands
        // is queued as a string literal, and literals are interned. Commands built at runtime are
        // matched with startsWith instead.
        if (msg == "init")
        {
        	if (context != null)
        	{
	        	// TapJoy init
	        	String tapjoyid = configmap.get("tapjoy_id_android");
	        	String tapjoysecret = configmap.get("tapjoy_key_android");
	        	// Tapjoy connects only when both id and key are non-empty, and reportaction
	        	// commands are ignored until it has.
	        	if (tapjoyid != null && tapjoysecret != null && tapjoyid.length() > 0 && tapjoysecret.length() > 0)
	        	{
					TapjoyConnect.requestTapjoyConnect(context, tapjoyid,tapjoysecret);
					tapjoyconnected = true;	        	
	        	}
	        	
	        	// PlayHaven init
				PHConfig.token = configmap.get("playhaven_id_android");
				PHConfig.secret = configmap.get("playhaven_key_android");
				if (PHConfig.token != null && PHConfig.secret != null && PHConfig.token.length() > 0 && PHConfig.secret.length() > 0)
				{
					new PHPublisherOpenRequest(context).send();
					playhavenconnected = true;
				}
        	}
        }

        else if (msg == "terminate")
        {
        	// Runs on the handler's thread, so terminate drops the remaining queued commands
        	// instead of waiting for them.
        	terminate();
        }
        
        else if (msg == "hide")
        {
        	if (showstatus == true)
        	{
        		// Cleared before the animation is queued, so a slide-in still running sees false
        		// when it ends and queues hideanim itself.
        		showstatus = false;
        		sendCommand("hideanim",0);
        	}
        }
	
        else if (msg == "hideanim")
        {
        	// Starts only when no animation is running; an interrupted show or hide is completed
        	// through the end listeners' showstatus checks.
        	if (view != null && (view.getAnimation() == null || view.getAnimation().hasEnded()) )
        	{
				view.clearAnimation();

	            boolean top = false;
	        	String bannerpos = configmap.get("banner_pos");
	        	if (bannerpos != null && bannerpos.equals("top"))
	        		top = true;
		
	        	// The view moves by its own height, down for a bottom banner and up for a top one,
	        	// so it leaves through the nearest edge.
	        	float diffy = top ? -1.0f : 1.0f;
	
				TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, diffy);
	        	animation.setDuration(transitionduration);
	        	animation.setInterpolator(new AccelerateInterpolator());
	        	// Fill-after keeps the view at the off-screen end position until setViewShowStatus
	        	// hides it.
	        	animation.setFillAfter(true);
	        	
	         	animation.setAnimationListener(new Animation.AnimationListener() {
	     		public void	onAnimationStart(Animation animation)
     			{
             	}
                
             	public void	onAnimationEnd(Animation animation)
     			{
             		// If a show was requested during the slide-out, the view slides back in
             		// instead of being hidden.
             		if (showstatus)
             			sendCommand("showanim",0);	// re-show so it can go back up if it was interrupted
             		else
             		{
             			setViewShowStatus(false,false);
             		}
         		}
             	
             	public void	onAnimationRepeat(Animation animation)
     			{
             	}
	         	});        	
	         	
	         	view.startAnimation(animation);

        	}
        }
        
        else if (msg == "show")
        {
        	if (showstatus == false)
        	{
	        	showstatus = true;
	        	
	        	// The first show picks a provider from config; once adstate has moved on, an ad
	        	// view already exists and only needs animating.
	        	if (adstate == AdState.UNINITIALISED)
	        	{
	        		// With no "defaultprovider_android", or an unknown value, the house ad server
	        		// is used through the WebView.
	        		String command = "requestwebview";
		        	String defprov = configmap.get("defaultprovider_android");
		        	if (defprov != null)
		        	{
		        		if (defprov.equals("house"))
		        			command = "requestwebview";
		        		else if (defprov.equals("admob"))
		        			command = "requestadmob";
		        		else if (defprov.equals("adwhirl"))
		        			command = "requestadwhirl";
		        		else
		        		if (defprov.equals("offline"))
		        		{
		        			// Setting REQUEST_OFFLINE before queuing "requestwebview" makes that
		        			// command load the local asset instead of querying the ad server.
		        			adstate = AdState.REQUEST_OFFLINE;
		        			command = "requestwebview";
		        		}
		        	}
	        		
		        	sendCommand(command,0);
	        	}
	        	else
	        	{
		        	// This also runs while a provider is still loading; showanim then animates a
		        	// view whose drawing stays off until its ad arrives.
		        	sendCommand("showanim",0);	// already got an ad, skip delay
	        	}
        	}
        }
        
        else if (msg == "showanim")
        {
        	if (view != null && (view.getAnimation() == null || view.getAnimation().hasEnded()) )
        	{
	        	boolean top = false;
	        	String bannerpos = configmap.get("banner_pos");
	        	if (bannerpos != null && bannerpos.equals("top"))
	        		top = true;
	        	
	        	float diffy = top ? -1.0f : 1.0f;
	        			
	            Animation animation;
	            // Starts a full view height off-screen (diffy) and ends at the view's own
	            // position, mirroring hideanim.
	            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, diffy, Animation.RELATIVE_TO_SELF, 0.0f);
	           	animation.setDuration(transitionduration);
	           	animation.setInterpolator(new DecelerateInterpolator());

	           	animation.setFillAfter(true);
	           	animation.setFillEnabled(true);
	           	animation.setFillBefore(true);

	           	animation.setAnimationListener(new Animation.AnimationListener() {
	           	public void	onAnimationStart(Animation animation)
             	{
            	}
               
             	public void	onAnimationEnd(Animation animation)
             	{
             		// Undoes the show if a hide arrived while the view was sliding in.
             		if (showstatus == false)
             			sendCommand("hideanim",0);	// re-hide so it can get off screen if it was interrupted
             	}
            	
             	public void	onAnimationRepeat(Animation animation)
             	{
             	}
               });
               
	            view.startAnimation(animation);
	            // Drawing and visibility are switched on at the start of the slide-in, so the ad
	            // is visible while it moves.
	            setViewShowStatus(true,true);
        	}
        }
        
        else if (msg == "requestadwhirl")
        {
	    	clearSubViews();
        	// AdWhirl needs an Activity and a measured layout; without them the request stops
        	// after the old views have been cleared.
        	if (context == null || !(context instanceof Activity) || mainLayout == null)
        		return;
        	adstate = AdState.WAITING_FOR_ADWHIRL;
        	
        	// 1000 × 60 × 5 = 300000 ms, a five-minute lifetime for AdWhirl's cached config.
        	AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
        	AdWhirlTargeting.setKeywords(configmap.get("adwhirl_keywords_android"));
        	String adwhirltest = configmap.get("adwhirl_test");
        	AdWhirlTargeting.setTestMode(adwhirltest != null && adwhirltest.equals("1"));

    		adwhirlView = new IAdWhirlLayout((Activity)context,configmap.get("adwhirl_key_android"));
    		adwhirlView.setAdWhirlInterface(instance);		// must set this
    		// The caps are twice the layout width and 15% of its height, so an 800-pixel-tall
    		// layout allows banners up to 120 pixels high.
    		adwhirlView.setMaxWidth(mainLayout.getWidth() * 2);
    		adwhirlView.setMaxHeight((int)(mainLayout.getHeight() * 0.15f));
			view = adwhirlView;
            addView(view);
            // Rendering stays off because nothing is known to be shown until adwhirlcheck finds a
            // child view.
            setViewShowStatus(false,true);		// keep rendering off, this might not actually render anything
            adwhirlcheckcounter = 0;
            // Starts a one-second poll, because AdWhirl is not asked to report when an ad arrives.
            sendCommand("adwhirlcheck",1000);
        }
        
        else if (msg == "requestadmob")
        {
	    	clearSubViews();
        	if (context == null || !(context instanceof Activity) || mainLayout == null)
        		return;
        	adstate = AdState.WAITING_FOR_ADMOB;
        	
        	// The id is taken from "admob_id_android", then from "admob_id", and then falls back
        	// to an empty string.
        	String admobid = configmap.get("admob_id_android");
        	if (admobid == null)
        		admobid = configmap.get("admob_id");
        	if (admobid == null)
        		admobid = "";
        	
    		adView = new IadView((Activity)context,AdSize.BANNER,admobid);
			view = adView;
	        addView(view);
	        AdRequest adRequest = new AdRequest();
	        // Test mode is on only when "admob_test" is exactly "1".
	        if ("1".equals(configmap.get("admob_test")))
	        	adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
            // The view is added but not drawn; onReceiveAd decides whether it slides in.
            setViewShowStatus(false,true);		// keep rendering off, we will decide whether to show or not
	        
    		adView.setAdListener(new AdListener() {
    		public void onReceiveAd(Ad ad)
            {
        		// Because the listener runs on a callback, the showanim it needs is queued rather
        		// than run here.
        		adstate = AdState.ADMOB;
            	if (showstatus)
            		sendCommand("showanim",0);
            }
			public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error)
            {
            }
            public void onPresentScreen(Ad ad)
            {
            }
            public void onDismissScreen(Ad ad)
            {
            }
            public void onLeaveApplication(Ad ad)
            {
            }
    		});
    		
        	adView.loadAd(adRequest);
        }
        
        else if (msg == "requestwebview")
        {
            // Used both for the ad server query and for offline asset content; adstate decides
            // which page loads.
            clearSubViews();

            webView = new IWebView(context);
            webView.getSettings().setJavaScriptEnabled(true);
        	webView.setHorizontalScrollBarEnabled(false);
        	
	        // Touches are consumed while drawing is off, so a hidden ad cannot be tapped, and move
	        // events are always consumed, so the page never scrolls.
	        webView.setOnTouchListener(new View.OnTouchListener() {
	       	 public boolean onTouch(View v, MotionEvent event)
					{	        		 
		        		return !((IWebView)v).enabledraw || (event.getAction() == MotionEvent.ACTION_MOVE);
					}
	        });

	        // if available, switch the webview to a software layer
	        try
	        {
	            // setLayerType is looked up by reflection; where the WebView lacks it, the
	            // exceptions are swallowed and the default layer stays.
	            Method setlayertypemethod = webView.getClass().getMethod("setLayerType", int.class, Paint.class);
	            setlayertypemethod.invoke(webView, View.LAYER_TYPE_SOFTWARE, null);
	        }
	        catch (NoSuchMethodException e2)
	        {
	        }
	        catch (IllegalArgumentException e2)
	        {
	        }
	        catch (IllegalAccessException e2)
	        {
	        }
	        catch (InvocationTargetException e2)
	        {
	        }
	 
            webView.setWebViewClient(new WebViewClient() {
	    	 	 public void onPageFinished(WebView view, String url)
		         {
		    		 super.onPageFinished(view,url);
		    		 sendCommand("pagefinished",0);
		         }
	    	 	 public void onReceivedError(WebView view, int errorCode,String description, String failingUrl)
		         {
	    	 		sendCommand("pageerror",0);
		         }
		    	 // Every link the page opens is handed to an ACTION_VIEW activity, and returning
		    	 // true keeps the banner WebView on its own page.
		    	 public boolean shouldOverrideUrlLoading(WebView view, String url)
		         {
					Uri uri = Uri.parse(url);
				    context.startActivity(new Intent(Intent.ACTION_VIEW, uri));				    
				    return true;
		         }	    	 
            });
            
            // Drawing stays off until pagefinished accepts the page.
            view = webView;
            setViewShowStatus(false,true);
            // The timeout is queued on every request, but it only acts while adstate is still
            // WAITING_FOR_ADSERVER.
            sendCommand("timeout",timeoutDelay);
        
            // The URL is chosen by state: UNINITIALISED queries the ad server and REQUEST_OFFLINE
            // loads the local asset. Any other state leaves the WebView empty.
            if (adstate == AdState.UNINITIALISED)
            {
            	String url = EncodeUrl(configmap.get("adserver") + "?" + getAdInfo()); 
	            webView.loadUrl(url);
	            adstate = AdState.WAITING_FOR_ADSERVER;
            }
            else if (adstate == AdState.REQUEST_OFFLINE)
            {
            	webView.loadUrl("file:///android_asset/" + configmap.get("offlinecontent"));
            	adstate = AdState.WAITING_FOR_OFFLINE;	
            }
            // 100 means 100 percent, so the page is not auto-scaled to the view width.
            webView.setInitialScale(100);
            addView(webView);
        }
        
        else if (msg == "pagefinished")
        {
        	if (webView != null)
        	{
        		// The page title is a small protocol: a code, then optionally a space and
        		// WIDTHxHEIGHT, or a "redirect:" target.
        		String title = webView.getTitle();
        		if (title == null)
        			title = "";
        		
        		Log.v("SDL","Ad received (" + title + ")");
        		
        		// here we check the size we've been given and force-resize the webview
        		int delim = title.indexOf(' ');
        		// For example, title "ps 320x50" gives sizestr "320x50", xind 3 and sizex 320.
        		// Only the width is applied, and bad numbers are ignored.
        		if (delim >= 0)
        		{
        			String sizestr = title.substring(delim + 1);	// omit space, size is given as WIDTHxHEIGHT
        			int xind = sizestr.indexOf('x');
        			if (xind >= 0)
        			{
        				try
        				{
        					int sizex = Integer.parseInt(sizestr.substring(0, xind));
        					ViewGroup.LayoutParams params = webView.getLayoutParams();
        					if (params != null)
        						params.width = sizex;
        				}
        				catch (NumberFormatException e)
        				{
        				}
        			}
        		}

    			// Only the first ad server page, or an awaited offline page, changes state; later
    			// page loads in the WebView are ignored here.
    			if (adstate == AdState.WAITING_FOR_ADSERVER)
        		{
        			boolean handled = false;
                	// A title starting with "ps" marks a valid house ad, so the WebView becomes
                	// the shown ad.
                	if (title.startsWith("ps"))
                	{
                		handled = true;
                		adstate = AdState.WEBVIEW;
                    	if (showstatus)
                    		sendCommand("showanim",0);
                	}
                	else
                		if (title.startsWith("redirect:"))
                		{
                			// The adwhirl, ext1 and ext2 redirects all take the same AdMob path as
                			// redirect:admob.
                			if (title.startsWith("redirect:adwhirl") || title.startsWith("redirect:ext1") || title.startsWith("redirect:ext2"))
                			{
                				handled = true;
                        		sendCommand("requestadmob",0);
                			}
                			else if (title.startsWith("redirect:admob"))
                			{
                				handled = true;
                        		sendCommand("requestadmob",0);
                			}
                			else if (title.startsWith("redirect:noad"))
                			{
                				// "redirect:noad" removes the banner, and adstate stays
                				// WAITING_FOR_ADSERVER.
                				handled = true;
                				clearSubViews();
                			}
                			else if (title.startsWith("redirect:offline"))
                			{
                				handled = true;
                    			adstate = AdState.REQUEST_OFFLINE;
                        		sendCommand("requestwebview",0);
                			}
                		}
                	
                	// Any other title, such as an error page from the server, falls back as an
                	// error or timeout would.
                	if (!handled && adstate == AdState.WAITING_FOR_ADSERVER)
                		sendCommand("requestoffline",0);	// fallback condition
        		}
        		else
        		if (adstate == AdState.WAITING_FOR_OFFLINE)
        		{
        			// The offline content loaded, so it is shown if a show is pending.
        			adstate = AdState.OFFLINE;
                	if (showstatus)
                		sendCommand("showanim",0);        			
        		}
        	}
        }
        else if (msg == "pageerror" || msg == "timeout")
        {
        	// Ignored once the ad server has answered, so a late timeout does not replace an
        	// accepted ad.
        	if (adstate == AdState.WAITING_FOR_ADSERVER)
        		sendCommand("requestoffline",0);
        }
        else if (msg == "requestoffline")
        {
        	if (firstofflinecheck == true)
        	{
        		firstofflinecheck = false;
        		
	        	String offlinebehav = configmap.get("offlinebehaviour");
	        	// "offlinebehaviour" chooses between local content, AdMob and AdWhirl; any other
	        	// value or none removes the banner.
	        	if ("offline".equals(offlinebehav))
	        	{
                    adstate = AdState.REQUEST_OFFLINE;
	        		sendCommand("requestwebview",0);
	        	}
	        	else if ("admob".equals(offlinebehav))
	        	{
            		sendCommand("requestadmob",0);
	        	}
	        	else if ("adwhirl".equals(offlinebehav))
	        	{
	        		sendCommand("requestadwhirl",0);
	        	}
	        	else
	        		clearSubViews();
        	}
        	else
        		clearSubViews();
        }
        else if (msg == "adwhirlcheck")
        {
        	// Stops polling once state has left WAITING_FOR_ADWHIRL, for example after a later
        	// request replaced the view.
        	if (adstate == AdState.WAITING_FOR_ADWHIRL && adwhirlView != null)
        	{
        		// A child view appearing in the layout is taken as the sign that AdWhirl delivered
        		// an ad.
        		if (adwhirlView.getChildCount() > 0)
        		{
        			adstate = AdState.ADWHIRL;
                	if (showstatus)
                		sendCommand("showanim",0);        			
        		}
        		else
				{
        			// The counter is compared before it increments, so with a limit of 20 the
        			// check runs 21 times, about 21 seconds, before falling back.
        			if (adwhirlcheckcounter++ < adwhirltimeout)
	        			sendCommand("adwhirlcheck",1000);
        			else
                		sendCommand("requestoffline",0);
				}
        	}
        }
        else if (msg == "activated")
        {
        	// Starting a session is what enables the logaction and logactionstop commands.
        	String flurrykey = configmap.get("flurry_key_android");
            if (flurrykey != null && flurrykey.length() > 0)
        	{	
            	FlurryAgent.onStartSession(context,flurrykey);
            	// Stays true after "deactivated", so events logged later are still passed to
            	// Flurry.
            	flurryconnected = true;
        	}
        }
        else if (msg == "deactivated")
        {
        	if (flurryconnected)
        		FlurryAgent.onEndSession(context);
        }
        else if (msg.startsWith("reportaction|"))
        {
        	if (tapjoyconnected)
        	{
		        // Only the first field after "reportaction" is used, as the Tapjoy action id.
		        String[] elements = msg.split("\\|");
		        if (elements.length > 1)
		        	TapjoyConnect.getTapjoyConnectInstance().actionComplete(elements[1]);
        	}
        }
        else if (msg.startsWith("logaction|"))
        {
        	if (flurryconnected)
        	{
		        // split drops trailing empty fields, so mode 1 with empty params, "logaction|id|",
		        // logs a plain event without parameters.
		        String[] elements = msg.split("\\|");
		        if (elements.length > 1)
		        {
		        	String actionid = elements[1];
		        	if (elements.length > 2)
		        	{
		        		Map<String, String> actionParams = new HashMap<String, String>();
		        		boolean starttimer = false;
		        		int i;
		        		// Fields from the third on are either the timer marker or "key:value"
		        		// pairs.
		        		for (i=2;i<elements.length;++i)
		        		{
		        			if (elements[i].equals("starttimer:1"))
		        				starttimer = true;
		        			else
		        			{
		        				// Only the text before the second colon is kept, so "a:b:c" gives
		        				// a→b; fields with no colon are dropped.
		        				String[] params = elements[i].split(":");
		        				if (params.length > 1)
		        					actionParams.put(params[0],params[1]);
		        			}
		        		}
				        
		        		// For example, "logaction|level|score:10|starttimer:1" logs "level" with
		        		// {score=10} as a timed event, ended later by logactionstop.
		        		if (starttimer)
		        			FlurryAgent.logEvent(actionid, actionParams, true);
		        		else
		        			FlurryAgent.logEvent(actionid, actionParams);
		        	}
		        	else
		        		FlurryAgent.logEvent(actionid);
		        }
        	}
		}
        else if (msg.startsWith("logactionstop|"))
        {
        	// Ends the timed event that mode 2 of adLogActionStart started under the same id.
        	if (flurryconnected)
        	{
		        String[] elements = msg.split("\\|");
		        if (elements.length > 1)
		        	FlurryAgent.endTimedEvent(elements[1]);
        	}
        }
        else if (msg.startsWith("preloadcontent|"))
        {
            if (playhavenconnected && context != null && context instanceof Activity)
            {
            	// 15 is the length of "preloadcontent|", so the rest of the string is the
            	// placement name.
            	String contentname = msg.substring(15);
            	// A repeated preload for a name already cached is ignored.
            	if (playhavenrequests.containsKey(contentname) == false)
            	{
	            	PHPublisherContentRequest req = new PHPublisherContentRequest((Activity)context,contentname);
	            	req.preload();
            		playhavenrequests.put(contentname, req);
            	}
            }
        }
        else if (msg.startsWith("showcontent|"))
        {
            if (playhavenconnected && context != null && context instanceof Activity)
            {
            	// 12 is the length of "showcontent|".
            	String contentname = msg.substring(12);
            	if (playhavenrequests.containsKey(contentname))
            	{
            		playhavenrequests.get(contentname).send();
            		// A preloaded request is used once; the next show for the same name sends a
            		// fresh request unless it is preloaded again.
            		playhavenrequests.remove(contentname);
            	}
            	else
                	new PHPublisherContentRequest((Activity)context,contentname).send();
            }
        }
    }
}
