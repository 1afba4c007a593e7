/*
 * Shows the launcher screen, where the user applies the wallpaper, opens settings or store pages,
 * and buys or restores the in-app item through IAPActivity. onStart creates the billing helper
 * once and starts it. The helper reports status through IAPMessageReceived and purchases through
 * IAPCommandReceived. A purchase is recorded as a marker file named after the product, and
 * checkPurchased, which the settings screen also uses, treats that file's existence as ownership.
 * refreshUI reflects ownership and a busy indicator, but only while the activity is started.
 */
package com.caltato.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.android.vending.billing.sgiap.IAPActivity;
import com.android.vending.billing.sgiap.IAPObserver;
import com.caltato.wallpaperparallax.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import org.libsdl.app.AdManager;

public class wallpaperparallaxLauncherActivity extends Activity implements IAPObserver
{
    /**
     * Cached product id, built on first use by getProductName.
     */
    private static              String   productname = "";
    /**
     * Static, so once true it stays true for the process; onStart resets it only when it first
     * creates the billing helper.
     */
    private static              boolean  mIAPPurchased = false;
    private                     IAPActivity mIAP;
    private FrameLayout         mLayout = null;
    /**
     * Set when the helper sends INITIALISED; until then the buy and restore buttons only show a
     * "not available" alert.
     */
    private boolean             mIAPInitialised = false;
    /**
     * True from a buy or restore click until a finishing message arrives; it controls the
     * processing view.
     */
    private boolean             mIAPProcessing = false;
    /**
     * Guards refreshUI, which looks up views, so it only runs between onStart and onStop.
     */
    private boolean             mIsActive = false;

    public void OpenBrowserUrl( String targetUrl )
    {
        Intent intent = new Intent( Intent.ACTION_VIEW );
        Uri u = Uri.parse( targetUrl );
        intent.setData( u );
        try
        {
            startActivity( intent );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    // Detects Amazon devices by their manufacturer name
    public static boolean isAmazon()
    {
        return Build.MANUFACTURER.equals( "Amazon" );
    }

    // Shows an "alert" window with the given text and caption
    private void showAlert( String windowTitle, String messageText, String buttonText )
    {
        AlertDialog alertDialog = new AlertDialog.Builder( this ).create();
        alertDialog.setTitle( windowTitle );
        alertDialog.setMessage( messageText );
        // Touches outside the dialog do not dismiss it, so the user must press the button.
        alertDialog.setCanceledOnTouchOutside( false );
        alertDialog.setButton( AlertDialog.BUTTON_POSITIVE, buttonText, new DialogInterface.OnClickListener() {
        public void onClick( DialogInterface dialog, int which )
        {
            dialog.dismiss();
            return;
        } } );
        alertDialog.show();
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // The billing helper gets first claim on results; anything it declines, such as the
        // settings screen started with request code 0, goes to default handling.
        if( !mIAP.handleActivityResult( requestCode, resultCode, data ) )
            super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        LayoutInflater li = LayoutInflater.from( this );
        View    launcher = li.inflate( R.layout.launcher, null );

        // This FrameLayout is the container handed to AdManager in onStart.
        mLayout = new FrameLayout( this );
        mLayout.addView( launcher );
        setContentView( mLayout );
    }

    public void onClickButtonSelect( View view )
    {
        Intent intent = new Intent();

        // On API 16 and later, the system dialog can open straight to this package's wallpaper
        // service; older versions only get the generic chooser.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
        {

            // Find this package's wallpaper service so it can be preselected
            String wallpapername = "";
            try
            {
                // Scans the declared services, and the last name with the app's package prefix
                // wins. If none match or the lookup throws, the component's class name stays
                // empty.
                ServiceInfo services[]  = this.getPackageManager().getPackageInfo( this.getPackageName(), PackageManager.GET_SERVICES).services;

                for( int t = 0; t < services.length; t++ )
                    // Is this class part of this wallpaper's package?
                    if( services[ t ].name.startsWith( "com.caltato.app" ) )
                        wallpapername   = services[ t ].name;

            }catch( Exception e )
            {
                e.printStackTrace();
            }

            intent.setAction( WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER );
            intent.putExtra( WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName( this.getPackageName(), wallpapername ) );
        }
        else
            intent.setAction( WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER );

        startActivity( intent );
    } 

    public void onClickButtonSettings( View view )
    {
        Intent intent = new Intent( this, wallpaperparallaxSettingsActivity.class );
        try
        {
            // Started for a result so the settings screen can see through getCallingActivity that
            // it came from here, and finish to return.
            startActivityForResult( intent, 0 );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    public void onClickButtonMoreGames( View view )
    {
        // On devices matching the manufacturer check, the store link has the package name
        // appended; elsewhere a fixed link is used.
        OpenBrowserUrl( isAmazon() ? getResources().getString( R.string.urlMoreGamesAmazon ) + getPackageName() : getResources().getString( R.string.urlMoreGames ) );
    }

    public void onClickButtonMoreWallpapers( View view )
    {
        OpenBrowserUrl( isAmazon() ? getResources().getString( R.string.urlMoreWallpapersAmazon ) : getResources().getString( R.string.urlMoreWallpapers ) );
    }

    public void onClickButtonBuy( View view )
    {
        if( !mIAPInitialised )
            showAlert( getResources().getString( R.string.iapWindowTitle ), getResources().getString( R.string.iapWindowMessageNotAvailable ),
                    getResources().getString( R.string.iapWindowButton ) );
        else
        {
            // Shows the busy indicator before the request; IAPMessageReceived clears it when the
            // flow ends.
            mIAPProcessing  = true;
            refreshUI();
            IAPActivity.IAPPurchase( getProductName( this ) );
        }
    }

    public void onClickButtonRestore( View view )
    {
        if( !mIAPInitialised )
            showAlert( getResources().getString( R.string.iapWindowTitle ), getResources().getString( R.string.iapWindowMessageNotAvailable ),
                    getResources().getString( R.string.iapWindowButton ) );
        else
        {
            mIAPProcessing  = true;
            refreshUI();
            IAPActivity.IAPRestore();
        }
    }

    public void onClickButtonClose( View view )
    {
        finish();
    }

    protected void onStart()
    {
        super.onStart();

        mIsActive   = true;

        // The billing helper is created and started only once per activity instance, and later
        // starts reuse it. The purchase cache is reset here so the marker file is checked afresh.
        if( mIAP == null )
        {
            mIAP = new IAPActivity();
            mIAP.Initialise( this, this );

            mIAPInitialised = false;
            mIAPProcessing = false;
            mIAPPurchased = false;

            IAPActivity.IAPInit();
        }

        // Ads are set up on each start and torn down in onStop.
        AdManager.initialiseFromJava( this, mLayout );
        AdManager.adSetVisibility( true );

        refreshUI();
    }

    protected void onStop()
    {
        super.onStop();
        AdManager.terminate( this );
        mIsActive   = false;
    }

    protected void onDestroy()
    {
        super.onDestroy();

        // Billing is shut down only on destroy, matching the one-time setup in onStart.
        IAPActivity.IAPTerminate();
    }

    void refreshUI()
    {
        if( !mIsActive )
            return;

        // Buy and restore are hidden once the marker file exists.
        boolean purchased   = checkPurchased( this );

        View    buttonBuy = findViewById( R.id.ButtonBuy );
        View    buttonRestore = findViewById( R.id.ButtonRestore );
        buttonBuy.setVisibility( purchased ? View.GONE : View.VISIBLE );
        buttonRestore.setVisibility( purchased ? View.GONE : View.VISIBLE );

        View    txt = findViewById( R.id.TextView02 );
        // This text is visible only below API 16, where the generic chooser opens.
        txt.setVisibility( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? View.INVISIBLE : View.VISIBLE );

        View    processing = findViewById( R.id.processing );
        processing.setVisibility( mIAPProcessing ? View.VISIBLE : View.GONE );
    }

    /**
     * Takes the part of the package name after the last dot and appends a fixed suffix, so
     * x.y.demo gives demoremovewatermark. A name with no dot is used whole, since lastIndexOf
     * returns -1.
     */
    private static String getProductName( Context context )
    {
        if( productname.length() == 0 )
        {
            productname = context.getPackageName();
            productname     = productname.substring( productname.lastIndexOf( "." ) + 1 );
            productname +=  "removewatermark";
        }

        return productname;
    }

    /**
     * Ownership means a file product_<name> exists in the app's files directory. A found file is
     * cached in mIAPPurchased; a missing one is checked again on every call.
     */
    public static boolean checkPurchased( Context context )
    {
        if( !mIAPPurchased )
        {
            String  dir     = "/data/data/" + context.getPackageName() + "/files";
            String  fname   = dir + "/product_" + getProductName( context );
            File    f       = new File( fname );

            mIAPPurchased   = f.exists();
        }

        return mIAPPurchased;
    }

    /**
     * Synchronized with IAPCommandReceived, so status handling and purchase writes do not
     * interleave. DISCONNECTED counts as a failure only during a flow after initialisation.
     * FAILED, DISMISSED and CRASHED always show the failure alert, INITIALISED enables buying, and
     * every message ends in refreshUI.
     */
    public synchronized void IAPMessageReceived( String command, String message )
    {
        boolean bMessage    = false;

        // UI Logic
        if( mIAPInitialised && mIAPProcessing )
             if( message.equals( "DISCONNECTED" ) )
                bMessage    = true;

        // A success alert needs IAPCommandReceived to have written the marker file before FINISHED
        // arrives; otherwise the flow is reported as failed.
        if( message.equals( "FINISHED" ) )
        {
            mIAPProcessing = false;

            if( checkPurchased( this ) )
                // Success
                showAlert( getResources().getString( R.string.iapWindowTitle ), getResources().getString( R.string.iapWindowMessageSuccess ),
                        getResources().getString( R.string.iapWindowButton ) );
            else
                // A finish without a purchase counts as a failure
                bMessage    = true;
        }

        // UI Logic
        if( bMessage || message.equals( "FAILED" ) || message.equals( "DISMISSED" ) || message.equals( "CRASHED" ) )
        {
            mIAPProcessing = false;

                // Failure
            showAlert( getResources().getString( R.string.iapWindowTitle ), getResources().getString( R.string.iapWindowMessageFailed ),
                    getResources().getString( R.string.iapWindowButton ) );
        }

        // Logic
        if( message.equals( "INITIALISED" ) )
            mIAPInitialised   = true;

        refreshUI();
    }


    /**
     * Acts only on PURCHASED and writes "1" to product_<productId>, making up to 4 attempts with a
     * 100 ms pause after each failure. checkPurchased looks for product_ plus getProductName, so
     * only a productId equal to that name unlocks the app.
     */
    public synchronized void IAPCommandReceived( String productId, String command )
    {
        if( command.equals( "PURCHASED" ) )
        {
            String  dirName = "/data/data/" + getPackageName() + "/files";
            String  fileName    = dirName + "/product_" + productId;
            
            File    dir = new File( dirName );
            // Creates the files directory if it is absent, because FileWriter cannot create
            // missing parent directories.
            dir.mkdirs();

            boolean fileWritten = false;
            int     i;

            // Retrying a few times should be enough
            i = 0;
            while( i < 4 && !fileWritten )
            {
                i++;
                
                try
                {
                    FileWriter      fstream     = new FileWriter( fileName );
                    BufferedWriter  out         = new BufferedWriter( fstream );
                    out.write( "1" );
                    out.close();

                    fileWritten = true;
                    // Sets the cache directly, so later checks see ownership without reading the
                    // file.
                    mIAPPurchased   = true;

                }catch( Exception e )     //Catch exception if any
                {
                    e.printStackTrace();

                    try
                    {
                        Thread.sleep( 100 );
                    }catch( InterruptedException e2 )
                    {
                        e2.printStackTrace();
                    }
                }
            }
        }
    }

}
