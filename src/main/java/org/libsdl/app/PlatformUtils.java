/*
 * Connects native game code to Android services: modal dialogs, the screen keep-on flag, device
 * and locale queries, browser, gallery and share intents, text rendered to pixel arrays, and HTTP
 * uploads and downloads. UI requests from native code are wrapped in a Message and run later by
 * AppcommandHandler. Results go back through the native methods buttonClicked, setUploadProgress
 * and setDownloadProgress. initialise must run before any method that reads activity. Transfers
 * run on their own threads and pass data chunks to and from native code through transferData,
 * whose last argument gives the direction.
 */
package org.libsdl.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.InputType;
import android.text.method.SingleLineTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class PlatformUtils implements MediaScannerConnection.MediaScannerConnectionClient {

	/**
	 * These hold the arguments of the latest uploadData or downloadData call, and the worker
	 * thread reads them instead of receiving them as parameters.
	 */
	static int uploaddatalength;
    static String uploadurlServer;
    static String uploadName;
    /**
     * Chunk size for both transfers: an upload asks transferData for at most this many bytes at a
     * time, and a download reads at most this many per read.
     */
    static final int maxBufferSize = 4096;
    static String downloadName;

	/**
	 * Request code given to startActivityForResult in from_native_open_gallery and matched in
	 * onActivityResult.
	 */
	final static int SELECT_PICTURE = 0x5313C707;
	private static PlatformUtils mSingleton = null;
	private static SDLActivity activity = null;
	/**
	 * Holds the dialog that is waiting for a response. Only dialogs with callbacks are stored
	 * here. DialogButtonClicked clears it, and so does a message with an empty title.
	 */
	static AlertDialog alertDialog = null;
	/**
	 * Input field of the most recently built dialog, or null if that dialog asked for no input;
	 * DialogButtonClicked reads its text.
	 */
	static TextView alertTextview = null;
	/**
	 * Values carried in Message.arg1 that choose the branch in handleMessage.
	 */
	static final int COMMAND_SHOWMESSAGE = 1;
	static final int COMMAND_SETSLEEPTIMER = 2;

	/**
	 * Bit flags for RenderText. TRF_ALIGN_CENTER is LEFT|RIGHT (0x40|0x80 = 0xC0) and
	 * TRF_VALIGN_MIDDLE is TOP|BOTTOM (0x100|0x200 = 0x300), so those two are tested against the
	 * full mask first.
	 */
	static final int TRF_NONE = 0;
    static final int TRF_BOLD = 0x01;
    static final int TRF_ITALIC = 0x02;
    static final int TRF_UNDERLINE = 0x04;
    static final int TRF_SERIF = 0x08;
    static final int TRF_FIXED = 0x10;
    static final int TRF_WORDWRAP = 0x20;
    static final int TRF_ALIGN_LEFT = 0x40;
    static final int TRF_ALIGN_RIGHT = 0x80;
    static final int TRF_ALIGN_CENTER = 0xC0;
    static final int TRF_VALIGN_TOP = 0x100;
    static final int TRF_VALIGN_BOTTOM = 0x200;
    static final int TRF_VALIGN_MIDDLE = 0x300;
    
	/**
	 * Runs the queued UI commands posted by showMessage and setSleepTimerEnabled on the handler's
	 * looper thread.
	 */
	static Handler AppcommandHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.arg1) {
			case COMMAND_SHOWMESSAGE:
				{
					String title = ((messageobject)msg.obj).mTitle;
					String message = ((messageobject)msg.obj).mMessage;
					String button1 = ((messageobject)msg.obj).mButton1;
					String button2 = ((messageobject)msg.obj).mButton2;
					String button3 = ((messageobject)msg.obj).mButton3;
					String deftext = ((messageobject)msg.obj).mDefaultText;
					// The default text "_noinput_" means no input field. Any other value,
					// including an empty string, adds an EditText filled with that text.
					boolean inputmode = deftext.equals("_noinput_")==false;
					boolean noresp = false;
					// A second button of ":noresp" marks a dialog with no callbacks that is never
					// stored in alertDialog. It only has that effect when the title is non-empty.
					// With an empty title the marker just removes the second button, and the
					// message then closes the tracked dialog if one exists.
					if(button2.equals(":noresp")) {
						noresp = title.length()!=0;
						button2 = "";
					}
					// If a tracked dialog is open, a non-empty title updates its text in place and
					// keeps its buttons. An empty title dismisses it, and the dismiss listener set
					// below then reports code 100.
					AlertDialog d = noresp ? null : alertDialog;
					if(d!=null) {
						if(title.length()!=0) {
							alertDialog.setTitle(title);
							alertDialog.setMessage(message);
						} else {
							alertDialog.dismiss();
							alertDialog = null;
						}
					} else {
						AlertDialog d1 = new AlertDialog.Builder(SDLActivity.getContext()).create();
						d1.setTitle(title);
						d1.setMessage(message);
						// Outside touches are ignored, so the dialog closes only through its
						// buttons or a cancel.
						d1.setCanceledOnTouchOutside(false);
						if(noresp) {
							// A null listener means the button only closes the dialog.
							d1.setButton(AlertDialog.BUTTON_POSITIVE, button1, (DialogInterface.OnClickListener)null);
						} else {
							d1.setButton(AlertDialog.BUTTON_POSITIVE, button1, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { DialogButtonClicked(1);} } );
						}
						// An empty second or third label leaves that button out; the first button
						// is always added.
						if(button2.length()>0) {
							if(noresp) {
								d1.setButton(AlertDialog.BUTTON_NEUTRAL, button2, (DialogInterface.OnClickListener)null);
							} else { 
								d1.setButton(AlertDialog.BUTTON_NEUTRAL, button2, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { DialogButtonClicked(2);} } );
							}
						}
						if(button3.length()>0) {
							if(noresp) {
								d1.setButton(AlertDialog.BUTTON_NEGATIVE, button3, (DialogInterface.OnClickListener)null);
							} else {
								d1.setButton(AlertDialog.BUTTON_NEGATIVE, button3, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {DialogButtonClicked(3);} } );
							}
						}
						// A button press also dismisses the dialog. Native code therefore gets the
						// button number first and then 100 from this listener.
						if(noresp==false) {
							d1.setOnDismissListener(new DialogInterface.OnDismissListener() {
								public void onDismiss(DialogInterface dialog) { DialogButtonClicked(100); }
							});
							alertDialog = d1;
						}
						// alertTextview is replaced for every new dialog, including noresp ones.
						if(inputmode) {
							alertTextview = new EditText(SDLActivity.getContext());
							alertTextview.setText(deftext);
							alertTextview.setSelectAllOnFocus(true);
							alertTextview.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);							
							d1.setView(alertTextview);
						} else
							alertTextview = null;
						d1.show();
					}					
				}
				break;

			case COMMAND_SETSLEEPTIMER:
				{
					// activity must already be set by initialise. A non-zero arg2 clears
					// FLAG_KEEP_SCREEN_ON so the screen may sleep; zero keeps it on.
					Window w = activity.getWindow();
					if (w != null) {
						if(msg.arg2 != 0) 
							w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						else
							w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);						
					}
				}
				break;
			}
		}
	};
	
	/**
	 * A SecurityException, for example when the vibrate permission is missing, is swallowed, so
	 * the call then does nothing.
	 */
	public static void vibrate(int milliseconds) {
		try {
			Vibrator vib = (Vibrator) SDLActivity.getContext().getSystemService(Context.VIBRATOR_SERVICE);
			vib.vibrate(milliseconds);
		}
		catch(SecurityException ex) {
		}
	}

    /**
     * Posts the request instead of building the dialog here, so native code on another thread can
     * call it.
     */
    public static void showMessage(String title, String message, String button1, String button2, String button3, String defaulttext) {
    	Message msg = AppcommandHandler.obtainMessage();
    	msg.arg1 = COMMAND_SHOWMESSAGE;
    	msg.obj = new messageobject(title,message,button1,button2, button3, defaulttext);
        AppcommandHandler.sendMessage(msg);    	
	}

    /**
     * Returns something like "en_US"; when no country is set the result ends in "_", as in "en_".
     */
    public static String getLocaleInfo() {
		String language = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();
		return language+"_"+country;
	}

    public static String getDeviceName() {
    	return android.os.Build.MODEL;
    }
    @SuppressWarnings("deprecation")
	public static String getDeviceID() {
    	// Needs activity, so it must run after initialise.
    	return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getBundleVersion() {
    	// Returned unchanged if the package lookup throws NameNotFoundException.
    	String s = "error_getPackageInfo";
    	try {
        	s = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
    	} catch(android.content.pm.PackageManager.NameNotFoundException ex) {
    		// nop
    	}
        return s;
	}

    public static int isTablet() {
        // The size classes are ordered values under SCREENLAYOUT_SIZE_MASK, so >= LARGE matches
        // both large and xlarge screens. The result is 1 or 0 for native callers.
        boolean istablet = (SDLActivity.getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)>=Configuration.SCREENLAYOUT_SIZE_LARGE;
    	return istablet ? 1 : 0;
    }

    public static int isAmazon() {
        // An exact, case-sensitive comparison of the manufacturer string against a fixed name.
        boolean isamazon = android.os.Build.MANUFACTURER.equals("Amazon");
    	return isamazon ? 1 : 0;
    }

    /**
     * state is passed through as arg2; non-zero lets the screen sleep.
     */
    public static void setSleepTimerEnabled(int state) {
    	Message msg = AppcommandHandler.obtainMessage();
    	msg.arg1 = COMMAND_SETSLEEPTIMER;
    	msg.arg2 = state;    	
        AppcommandHandler.sendMessage(msg);    	
    }

	/**
	 * Carries the showMessage arguments through Message.obj to the handler.
	 */
	public static class messageobject {
		public String mTitle;
		public String mMessage;
		public String mButton1;
		public String mButton2;
		public String mButton3;
		public String mDefaultText;
		public messageobject(String t, String m, String b1, String b2, String b3, String deftext) {
			mTitle = t;
			mMessage = m;
			mButton1 = b1;
			mButton2 = b2;
			mButton3 = b3;
			mDefaultText = deftext;
		}
	};

	/**
	 * Stores the activity before the native init call, since several methods here read it.
	 */
	public static void initialise(SDLActivity act) {
		activity = act;
		initPlatformUtilsPointers();
	}

	//--- Native functions that are implemented in the game code ---------------------------------------------------------------------------
	public static native void initPlatformUtilsPointers();
	public static native int transferData(byte[] buffer, int length, int upload);
	public static native void setUploadProgress(int progress, String serverresponse);
	public static native void setDownloadProgress(int progress, String serverresponse);
	public static native void buttonClicked(int which, String inputvalue);
	//--------------------------------------------------------------------------------------------------------------------------------------

	static void DialogButtonClicked(int which) {
		// Codes 1 to 3 are buttons and 100 is dismissal. The check which<10 sends the field text
		// only for button presses, so code 100 always comes with "". Clearing alertDialog makes
		// the next showMessage build a new dialog.
		buttonClicked(which, alertTextview!=null && which<10 ? alertTextview.getText().toString() : "");
		alertDialog = null;
	}

	/**
	 * Instance state on the singleton. scan_filename must be set before startScan because
	 * onMediaScannerConnected reads it.
	 */
	MediaScannerConnection conn = null;
	String scan_filename = null;
	private void startScan()
	{
	   // Any earlier connection is disconnected before it is replaced, so at most one connection
	   // is open on the singleton.
	   if (conn != null) {
	      conn.disconnect();
	   }
	   conn = new MediaScannerConnection(SDLActivity.getContext(), this);
	   conn.connect();
	}

	/**
	 * Called once connect() succeeds. The file is scanned as an image, and an
	 * IllegalStateException from scanFile is ignored.
	 */
	public void onMediaScannerConnected() {
	   try {
		   conn.scanFile(scan_filename, "image/*");
	   } catch(java.lang.IllegalStateException e)
	   {
	      // nop
	   }
	}

	/**
	 * Closes the connection once the single requested file has been scanned.
	 */
	public void onScanCompleted(String path, Uri uri) {
	   conn.disconnect();
	}	

	/**
	 * A failure such as no app being able to handle the URL is printed and ignored.
	 */
	public static void OpenBrowserUrl(String targetUrl) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri u=Uri.parse(targetUrl);
		intent.setData(u);
		try {
			SDLActivity.getContext().startActivity(intent);
		}
        catch (Exception e) {  
          e.printStackTrace();  
		}
	}

	/**
	 * Creates the singleton lazily, because the scanner callbacks need an instance.
	 */
	public static void from_native_scan_gallery(String filename) {
		if(mSingleton==null) {
			mSingleton = new PlatformUtils();
		}
		mSingleton.scan_filename = filename;
		mSingleton.startScan();
	}

	/**
	 * With share==1 a chooser picks a local image. The result comes back through onActivityResult
	 * as SELECT_PICTURE and is then shared. Any other value opens an image viewer in a new task.
	 */
	public static void from_native_open_gallery(int share) {
    	Intent intent = new Intent();
    	intent.setType("image/*");
    	if(share==1) {		// share
	        intent.setAction(Intent.ACTION_GET_CONTENT);
	        intent.addCategory(Intent.CATEGORY_OPENABLE);
	        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
	    	activity.startActivityForResult(Intent.createChooser(intent, "Share photo"), SELECT_PICTURE);
    	} else {
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	intent.setAction(Intent.ACTION_VIEW);
        	SDLActivity.getContext().startActivity(intent);
    	}
    }

	/**
	 * Sends the image URI through a chooser titled windowTitle.
	 */
	public static void sharePhoto(Uri uri, String windowTitle) {
    	Intent intent = new Intent();
    	intent.setAction(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
    	SDLActivity.getContext().startActivity(Intent.createChooser(intent, windowTitle));
    }

	public static String GetPackageName() {
		return SDLActivity.getContext().getPackageName();		
	}

	/**
	 * Lays out a TextView at exactly w by h pixels, white text on black, captures its drawing
	 * cache, and returns w*h ARGB ints row by row. The text size is 0.85 times fontheight in
	 * pixels, so a fontheight of 20 gives 17px.
	 */
	public static int[] RenderText(String text, int w, int h, int fontheight, int flags) {
		int[] buffer=new int[w*h];
		int tfflags = Typeface.NORMAL;
		// Both bits set selects BOLD_ITALIC; either one alone selects BOLD or ITALIC.
		if((flags&TRF_BOLD)!=0 && (flags&TRF_ITALIC)!=0)
			tfflags = Typeface.BOLD_ITALIC;
		else if((flags&TRF_BOLD)!=0)
			tfflags = Typeface.BOLD;
		else if((flags&TRF_ITALIC)!=0)
			tfflags = Typeface.ITALIC;
		
		// TRF_FIXED takes priority over TRF_SERIF; with neither bit the typeface is sans serif.
		Typeface btf = (flags&TRF_FIXED)!=0 ? Typeface.MONOSPACE : ((flags&TRF_SERIF)!=0 ? Typeface.SERIF : Typeface.SANS_SERIF);
		Typeface tf = Typeface.create(btf,tfflags);

		TextView t = new TextView(SDLActivity.getContext());
		t.setTypeface(tf);
		int gravityflags = 0;
		// Without the full-mask test first, 0xC0 would match the LEFT branch. When no alignment
		// bits are set, no horizontal gravity is added.
		if((flags&TRF_ALIGN_CENTER)==TRF_ALIGN_CENTER)
			gravityflags|=Gravity.CENTER_HORIZONTAL;
		else if((flags&TRF_ALIGN_LEFT)!=0)
			gravityflags|=Gravity.LEFT;
		else if((flags&TRF_ALIGN_RIGHT)!=0)
			gravityflags|=Gravity.RIGHT;
				
		if((flags&TRF_VALIGN_MIDDLE)==TRF_VALIGN_MIDDLE)
			gravityflags|=Gravity.CENTER_VERTICAL;
		else if((flags&TRF_VALIGN_TOP)!=0)
			gravityflags|=Gravity.TOP;
		else if((flags&TRF_VALIGN_BOTTOM)!=0)
			gravityflags|=Gravity.BOTTOM;

		// Without TRF_WORDWRAP the text is forced onto one line, and
		// SingleLineTransformationMethod shows newlines as spaces.
		if((flags&TRF_WORDWRAP)==0) {
			t.setTransformationMethod(new SingleLineTransformationMethod());
			t.setMaxLines(1);
		}
		t.setBackgroundColor(Color.BLACK);
		t.setTextColor(Color.WHITE);
		t.setText(text);
		t.setGravity(gravityflags);
		t.setLineSpacing(0,1.0f);
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontheight*0.85f); 
		t.setIncludeFontPadding(false);
		t.setDrawingCacheEnabled(true);
		t.measure(View.MeasureSpec.makeMeasureSpec(w,View.MeasureSpec.EXACTLY),View.MeasureSpec.makeMeasureSpec(h,View.MeasureSpec.EXACTLY));
		t.layout(0,0,w,h);
		t.buildDrawingCache();
		// The cache bitmap is copied before caching is turned off, because turning it off releases
		// the cache. getPixels with stride w fills the buffer row by row.
		Bitmap bitmap = Bitmap.createBitmap(t.getDrawingCache());
		bitmap.getPixels(buffer,0,w,0,0,w,h);
		t.setDrawingCacheEnabled(false);			

		return buffer;
	}

    /**
     * Asks for garbage collection, for use after a run of RenderText calls.
     */
    public static void RenderTextEnd() {
    	System.gc();
    }

    /**
     * The worker thread sends one multipart part named uploadedfile with uploadName as its
     * filename. The body is pulled from native code with transferData(buffer, n, 1).
     */
    public static void uploadData(String upload_url, String upload_name, int upload_datalength) {
    	uploadurlServer = upload_url;
    	uploadName = upload_name;
    	uploaddatalength = upload_datalength;
    	new Thread(new Runnable() {
    		public void run() {
    			final String lineEnd = "\r\n";
    			final String twoHyphens = "--";
    			final String boundary =  "*****";

    			HttpURLConnection connection = null;
    			try {
    				URL url = new URL(uploadurlServer);
    				connection = (HttpURLConnection) url.openConnection();
    				connection.setDoInput(true);
    				connection.setDoOutput(true);
    				connection.setUseCaches(false);
    				connection.setRequestMethod("POST");
    				connection.setRequestProperty("Connection", "Keep-Alive");
    				connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);

    				DataOutputStream outputStream = new DataOutputStream( connection.getOutputStream() );
    				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
    				outputStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + uploadName +"\"" + lineEnd);
    				outputStream.writeBytes(lineEnd);
    				
    				int bytesAvailable = uploaddatalength;
    				byte[] buffer = new byte[maxBufferSize];

    				// transfer data from native storage to output
    				while (bytesAvailable > 0) {
    					// Each chunk must be supplied in full; a short count ends the upload with
    					// progress -1.
    					int bufferSize = Math.min(bytesAvailable, maxBufferSize);
    					int numread = transferData(buffer, bufferSize, 1);
    					if(numread!=bufferSize) {
    						transferData(null,-1,1);
    						connection.disconnect();
    						setUploadProgress(-1,"Error reading file");
    						return;
    					}
    					outputStream.write(buffer, 0, bufferSize);
    					outputStream.flush();
    					connection.getOutputStream().flush();
    					bytesAvailable -= bufferSize;
    					// Progress is capped at 99 so that 100 comes only with the server
    					// response. For example, with 10000 bytes the first 4096-byte chunk leaves
    					// 5904, giving 100-59.04, reported as 40. With a length of 0 the loop is
    					// skipped and no division happens.
    					int progress = (int)Math.max(Math.min(100.0f - (bytesAvailable * 100.0f) / uploaddatalength, 99.0f),0);
    					setUploadProgress(progress, "");
    				}

    				// Ends the part and writes the closing boundary.
    				outputStream.writeBytes(lineEnd);
    				outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

    				outputStream.flush();
    				outputStream.close();

    				// Reads the whole response body into memory. It is decoded as UTF-8 and passed
    				// on with progress 100.
    				ByteArrayOutputStream response = new ByteArrayOutputStream();
    				int bsize = 1024;
    				byte[] inputbuffer = new byte[bsize];
    		        while(true) {
    		        	int numbytes = connection.getInputStream().read(inputbuffer);
	    		        if(numbytes<=0) 
	    		        	break;
	    		        response.write(inputbuffer, 0, numbytes);
    		        }

    		        connection.getInputStream().close();
    				// transferData(null, -1, 1) tells native code the upload has ended. It is
    				// called on success and on each failure path.
    				transferData(null, -1, 1);

    				setUploadProgress(100, response.toString("UTF-8"));
    				
    			} catch(Exception e) {
    				if(connection!=null)
    					connection.disconnect();
    				transferData(null, -1, 1);
    				setUploadProgress(-1,e.getMessage());
    			}
    		}
    	}).start();
    }

    public static void downloadData(String download_url) {
   		downloadName = download_url;
        new Thread(new Runnable() {
        	public void run() {
        		InputStream in = null;
        		try {
        	        // Streams the URL body to native code chunk by chunk with transferData(buffer,
        	        // n, 0), ending with transferData(null, -1, 0).
        	        URL url = new URL(downloadName);
        	        URLConnection connection = url.openConnection();
        	        in = connection.getInputStream();
        	        // Stays -1 when the server gives no length. Progress is then reported as 0 for
        	        // every chunk.
        	        int maxlength = connection.getContentLength();
        	        int bytestransferred = 0;
        	        byte[] buffer = new byte[maxBufferSize];
        	        
        	        while(true) {
        				int numread = in.read(buffer);
        				if(numread<=0) break;
        				// Native code must accept every byte read; a smaller count aborts with -1
        				// and "Error writing file".
        				int numtransferred = transferData(buffer,numread,0); 
        				if(numtransferred!=numread) {
        					in.close();
        					transferData(null,-1,0);
        					setDownloadProgress(-1, "Error writing file");
        					return;
        				}
        				bytestransferred+=numread;
        				if(maxlength>0) {
	        				// For example, 8192 of 10000 bytes gives 81.92, reported as 81. Like
	        				// upload, progress stays at most 99 until the stream ends.
	        				int progress = (int)Math.max(Math.min(bytestransferred*100.0f / maxlength, 99.0f),0);
	       					setDownloadProgress(progress, "");
        				} else
       						setDownloadProgress(0, "");
        			}
        			in.close();
        			transferData(null,-1,0);
    				setDownloadProgress(100, "");
        		} catch(Exception ex) {
        			// Closes the stream if it was opened, ignores close errors, then signals the
        			// end and reports -1 with the exception message.
        			try {
        				if(in!=null)
        					in.close();
        			} catch(IOException e) {
        			}
        			transferData(null,-1,0);
        			setDownloadProgress(-1,ex.getMessage());
        		}
        	}
           	
        }).start();
    }
            
    /**
     * Must be called from the activity's result handling. Only a RESULT_OK for SELECT_PICTURE is
     * handled, and the picked image's URI goes to sharePhoto.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (resultCode == Activity.RESULT_OK) {
    		if (requestCode == SELECT_PICTURE) {
    			if(data==null || data.getData()==null)
    				Log.e("PlatformUtils","No Data intent!");
    			else
    				sharePhoto(data.getData(),"Share photo"); 
    		}
    	}
    }

}
