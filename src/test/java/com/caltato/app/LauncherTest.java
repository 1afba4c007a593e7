package com.caltato.app;

import static com.caltato.app.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.sgiap.BillingService;
import com.caltato.wallpaperparallax.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.IWebView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith( RobolectricTestRunner.class )
public class LauncherTest
{
    wallpaperparallaxLauncherActivity launcher;

    @Before
    public void setUp()
    {
        clearPurchase();
    }

    @After
    public void tearDown()
    {
        clearPurchase();
    }

    void open()
    {
        launcher = Robolectric.setupActivity( wallpaperparallaxLauncherActivity.class );
        idle( 0 );
    }

    int visibility( int id )
    {
        return launcher.findViewById( id ).getVisibility();
    }

    static String alert()
    {
        return shadowOf( ( AlertDialog )ShadowAlertDialog.getLatestDialog() ).getMessage().toString();
    }

    String string( int id )
    {
        return launcher.getString( id );
    }

    @Test
    public void opensWithButtonsAndBannerAndHidesBuyOncePurchased() throws Exception
    {
        open();
        for( int id : new int[] { R.id.btSelect, R.id.ButtonBuy, R.id.ButtonRestore, R.id.btSettings, R.id.btMoreWallpapers, R.id.btMoreGames, R.id.button1 } )
            assertEquals( View.VISIBLE, visibility( id ) );
        assertEquals( View.GONE, visibility( R.id.processing ) );
        ViewGroup content = ( ViewGroup )launcher.findViewById( android.R.id.content );
        assertTrue( ( ( ViewGroup )content.getChildAt( 0 ) ).getChildAt( 1 ) instanceof IWebView );

        writePurchase();
        open();
        assertEquals( View.GONE, visibility( R.id.ButtonBuy ) );
        assertEquals( View.GONE, visibility( R.id.ButtonRestore ) );
    }

    Intent clicked( int id )
    {
        launcher.findViewById( id ).performClick();
        idle( 0 );
        return shadowOf( launcher ).getNextStartedActivity();
    }

    @Test
    public void setWallpaperAsksForThisPackagesWallpaperService()
    {
        open();
        Intent intent = clicked( R.id.btSelect );
        assertEquals( WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction() );
        assertEquals( new ComponentName( launcher.getPackageName(), wallpaperparallaxActivity.class.getName() ),
                intent.getParcelableExtra( WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT ) );
    }

    @Test
    public void settingsOpensForResult()
    {
        open();
        launcher.findViewById( R.id.btSettings ).performClick();
        Intent intent = shadowOf( launcher ).getNextStartedActivityForResult().intent;
        assertEquals( wallpaperparallaxSettingsActivity.class.getName(), intent.getComponent().getClassName() );
    }

    @Test
    public void moreWallpapersAndGamesOpenTheirPagesAndAmazonsOnAmazon()
    {
        open();
        assertEquals( string( R.string.urlMoreWallpapers ), clicked( R.id.btMoreWallpapers ).getDataString() );
        assertEquals( string( R.string.urlMoreGames ), clicked( R.id.btMoreGames ).getDataString() );
        ShadowBuild.setManufacturer( "Amazon" );
        assertEquals( string( R.string.urlMoreWallpapersAmazon ), clicked( R.id.btMoreWallpapers ).getDataString() );
        assertEquals( string( R.string.urlMoreGamesAmazon ) + launcher.getPackageName(), clicked( R.id.btMoreGames ).getDataString() );
    }

    @Test
    public void buyBeforeBillingAnswersSaysNotAvailable()
    {
        launcher = Robolectric.buildActivity( wallpaperparallaxLauncherActivity.class ).create().start().get();
        launcher.findViewById( R.id.ButtonBuy ).performClick();
        assertEquals( string( R.string.iapWindowMessageNotAvailable ), alert() );
    }

    @Test
    public void buyUnpaidFailsAndPaidUnlocks()
    {
        open();
        launcher.findViewById( R.id.ButtonBuy ).performClick();
        assertEquals( View.VISIBLE, visibility( R.id.processing ) );
        idle( 0 );
        assertEquals( View.GONE, visibility( R.id.processing ) );
        assertEquals( string( R.string.iapWindowMessageFailed ), alert() );
        assertTrue( !new File( FILES, "product_" + PRODUCT ).exists() );

        BillingService.sPaidProducts.add( PRODUCT );
        clicked( R.id.ButtonBuy );
        assertTrue( new File( FILES, "product_" + PRODUCT ).exists() );
        assertEquals( View.GONE, visibility( R.id.ButtonBuy ) );
        assertEquals( View.GONE, visibility( R.id.ButtonRestore ) );
        assertEquals( string( R.string.iapWindowMessageSuccess ), alert() );
    }

    @Test
    public void restoreFindsNothingUnlessPaid()
    {
        open();
        launcher.findViewById( R.id.ButtonRestore ).performClick();
        idle( 200 );
        assertEquals( string( R.string.iapWindowMessageFailed ), alert() );

        BillingService.sPaidProducts.add( PRODUCT );
        launcher.findViewById( R.id.ButtonRestore ).performClick();
        idle( 200 );
        assertEquals( string( R.string.iapWindowMessageSuccess ), alert() );
        assertEquals( View.GONE, visibility( R.id.ButtonBuy ) );
    }

    @Test
    public void closeFinishes()
    {
        open();
        launcher.findViewById( R.id.button1 ).performClick();
        assertTrue( launcher.isFinishing() );
    }
}
